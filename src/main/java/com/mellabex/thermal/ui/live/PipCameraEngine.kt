/*
 * Shows a live camera preview, preferring a back-facing lens, inside a TextureView. Once the
 * texture exists, the setup runs as a chain of steps: start a background HandlerThread, wrap the
 * texture in a Surface, open the camera, create a capture session on that Surface, then issue a
 * repeating preview request. Camera and session callbacks run on that thread's handler, so
 * previewing and released are volatile for readers on other threads. A failure at any step, a
 * disconnect, a camera error or the texture being destroyed calls release. Release closes the
 * session, the camera and the surface, in that order, and then stops the thread.
 */
package com.mellabex.thermal.ui.live

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import android.view.TextureView

import com.mellabex.thermal.media.DebugLog

class PipCameraEngine(private val context: Context) : TextureView.SurfaceTextureListener {

    /**
     * Becomes true only after the repeating request is accepted, and release sets it back to
     * false.
     */
    @Volatile var previewing = false; private set

    private var textureView: TextureView? = null
    private var surface: Surface? = null
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    /**
     * Once set, release's early-return check also needs every resource field to be null before it
     * skips work.
     */
    @Volatile private var released = false

    fun attach(view: TextureView) {
        try {
            textureView = view
            view.surfaceTextureListener = this
            // A texture that is already available gets no listener callback, so setup is started
            // here directly.
            if (view.isAvailable) onSurfaceTextureAvailable(view.surfaceTexture!!, view.width, view.height)
        } catch (e: Exception) { DebugLog.log("pip", "attach failed: $e") }
    }

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
        try {
            // The handler must exist before openCamera, because the open, session and
            // repeating-request calls all post their callbacks to it.
            startThread()
            surface = Surface(st)
            openCamera()
        } catch (e: Exception) {
            DebugLog.log("pip", "surface available handling failed: $e")
            // Undoes whatever part of the setup succeeded before the exception.
            release()
        }
    }
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {}
    /**
     * Returning true lets the TextureView release the SurfaceTexture itself after the camera and
     * surface are let go.
     */
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean { release(); return true }
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}

    private fun startThread() {
        // Does nothing if a thread is still running, so repeated calls do not leak threads.
        if (thread == null) {
            val t = HandlerThread("pip-camera"); t.start()
            thread = t; handler = Handler(t.looper)
        }
    }

    private fun openCamera() {
        val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // 优先后置摄像头，否则取第一个
        val id = try {
            // For example, ids "0" (front) and "1" (back) give "1". With no back lens the first id
            // is used, and an empty list gives null.
            cm.cameraIdList.firstOrNull { cm.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK }
                ?: cm.cameraIdList.firstOrNull()
        } catch (e: Exception) { DebugLog.log("pip", "no camera listed: $e"); null }
        if (id == null) { DebugLog.log("pip", "no camera available"); return }
        // Returns without opening the camera; the thread and surface stay until release is called.
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            DebugLog.log("pip", "camera permission not granted"); return
        }
        try {
            cm.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) { camera = device; DebugLog.log("pip", "camera opened id=$id"); createSession(device) }
                override fun onDisconnected(device: CameraDevice) { DebugLog.log("pip", "camera disconnected"); release() }
                // Closes the device passed in, because the camera field is not set yet if the
                // error comes before onOpened.
                override fun onError(device: CameraDevice, error: Int) { DebugLog.log("pip", "camera error=$error"); device.close(); release() }
            }, handler)
        } catch (e: Exception) { DebugLog.log("pip", "openCamera failed: $e"); release() }
    }

    private fun createSession(device: CameraDevice) {
        // If release() cleared the surface before onOpened, no session is created and the camera
        // opened after it is closed.
        val target = surface ?: run { DebugLog.log("pip", "no surface for session"); device.close(); camera = null; return }
        try {
            device.createCaptureSession(listOf(target), object : CameraCaptureSession.StateCallback() {
                // Keeps the session so that release can close it, and starts the preview on the
                // same Surface the session was configured with.
                override fun onConfigured(s: CameraCaptureSession) { session = s; startPreview(device, s, target) }
                override fun onConfigureFailed(s: CameraCaptureSession) { DebugLog.log("pip", "capture session configure failed"); release() }
            }, handler)
        } catch (e: Exception) { DebugLog.log("pip", "createCaptureSession failed: $e"); release() }
    }

    private fun startPreview(device: CameraDevice, s: CameraCaptureSession, target: Surface) {
        try {
            val b = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(target)
                set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
            }
            // With a null listener there are no per-frame callbacks, and the request repeats until
            // the session is closed.
            s.setRepeatingRequest(b.build(), null, handler)
            previewing = true; DebugLog.log("pip", "repeating preview started")
        } catch (e: Exception) { DebugLog.log("pip", "startPreview failed: $e"); release() }
    }

    fun release() {
        // Returns early only when already released and camera, session, surface and thread are
        // gone. A camera, surface or thread made after an earlier release is still let go.
        if (released && camera == null && session == null && surface == null && thread == null) return
        released = true
        previewing = false
        // The session is closed before its camera, and both before the Surface it renders into;
        // each step catches its own exception so the later steps still run.
        try { session?.close() } catch (e: Exception) { DebugLog.log("pip", "session close failed: $e") }
        session = null
        try { camera?.close() } catch (e: Exception) { DebugLog.log("pip", "camera close failed: $e") }
        camera = null
        try { surface?.release() } catch (e: Exception) {}
        surface = null
        // quitSafely lets callbacks already queued finish; clearing handler lets a later
        // startThread build a fresh thread.
        thread?.quitSafely(); thread = null; handler = null
        DebugLog.log("pip", "released")
    }
}
