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
 * 가속도 센서의 중력 벡터(gx/gy)로 기기의 "화면 상" 방향을 0/90/180/270으로 판정한다.
 * 두 축의 크기 차이가 임계(2.5)를 넘을 때만 방향을 바꾸고, 그렇지 않으면 마지막 값을 유지한다.
 */
object DeviceOrientation : SensorEventListener {

    private val _deg = MutableStateFlow(0)
    /** 0/90/180/270 — 기기 세로 기본 = 0. 판정은 **축 우세 비교(±임계)** 방식. */
    val deg: StateFlow<Int> = _deg

    private var sm: SensorManager? = null

    /** 화면이 거의 누운 구간 — gx/gy만으로는 "상"이 어느 쪽인지 판정할 수 없어 0으로 되돌린다. */
    private const val FLAT_TILT_MS2 = 4.0f

    fun start(context: Context) {
        // sm is set only once an accelerometer exists. A device without one stays unregistered,
        // and a later start tries again.
        if (sm != null) return
        val s = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val acc = s.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        sm = s
        // UI 주기로 충분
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
            // 책상에 거의 수평으로 눕힌 상태 — 축 방향 투영이 사실상 의미 없는 구간이라 기본값 0으로 되돌린다.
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
            else -> _deg.value // 축이 비슷해 우세한 쪽이 없음 — 마지막 확정값 유지
        }
        if (degree != _deg.value) _deg.value = degree
    }

    override fun onAccuracyChanged(s: Sensor?, acc: Int) {}
}
