package com.mellabex.thermal.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.absoluteValue
import kotlin.math.hypot

/**
 * Works out which way is "up" on the screen, as 0/90/180/270, from the accelerometer's gravity
 * vector (gx/gy). The angle changes only when one axis beats the other by the threshold (2.5);
 * otherwise the last value is kept.
 */
object DeviceOrientation : SensorEventListener {

    private val _deg = MutableStateFlow(0)
    /** 0/90/180/270; the device upright is 0. Decided by which axis dominates (± threshold). */
    val deg: StateFlow<Int> = _deg

    private var sm: SensorManager? = null

    /** Below this the screen lies almost flat: gx/gy cannot tell which way is up, so the angle returns to 0. */
    private const val FLAT_TILT_MS2 = 4.0f

    fun start(context: Context) {
        // sm is set only once an accelerometer exists. A device without one stays unregistered,
        // and a later start tries again.
        if (sm != null) return
        val s = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val acc = s.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        sm = s
        // The UI rate is enough
        s.registerListener(this, acc, SensorManager.SENSOR_DELAY_UI)
    }

    fun stop() {
        sm?.unregisterListener(this)
        sm = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        val gx = event.values[0]
        val gy = event.values[1]
        val mag = hypot(gx, gy)
        // Both in-plane components are small here, so gravity points mostly along z.
        if (mag < FLAT_TILT_MS2) {
            // Lying almost flat on a desk: the in-plane axes mean nothing here, so fall back to 0.
            if (_deg.value != 0) _deg.value = 0
            return
        }
        val degree = when {
            // An axis must beat the other by 2.5 m/s² to decide the angle. For example, gx=-8 and
            // gy=3 gives 8 > 5.5, so 90. Near-diagonal tilts keep the last value, so the angle
            // does not flicker.
            gx.absoluteValue > gy.absoluteValue + 2.5f ->
                if (gx < 0f) 90 else 270
            gy.absoluteValue > gx.absoluteValue + 2.5f ->
                if (gy > 0f) 0 else 180
            else -> _deg.value // Neither axis dominates: keep the last decided value
        }
        if (degree != _deg.value) _deg.value = degree
    }

    override fun onAccuracyChanged(s: Sensor?, acc: Int) {}
}
