/*
 * Keeps user preferences in one private SharedPreferences store: every getter reads its key with a
 * default, and every setter writes with apply. The palette, trace mode, enhance level, rotation
 * and flip setters also republish to ImageOrientationSettings, reading the other orientation
 * values back from the store. Setting cloudEnabled also sets CloudClient.enabled. Construction
 * pushes the stored state to both.
 */
package com.mellabex.thermal.ui.settings

import android.content.Context
import com.mellabex.thermal.cloud.CloudClient
import com.mellabex.thermal.ui.live.LiveViewModel

// 个人设置：默认伪彩、默认发射率、报警阈值、语言、图像方向等。
class AppSettings(context: Context) {
    /**
     * Stored keys differ from property names (language uses "locale", alarmTempC uses
     * "alarm_temp"). Renaming a property keeps saved values, but changing a key string leaves old
     * values unread.
     */
    private val sp = context.getSharedPreferences("mag160c_settings", Context.MODE_PRIVATE)

    /**
     * Falls back to index 2 when nothing is stored. The setter passes the new index as the fourth
     * publish argument.
     */
    var defaultPaletteIndex: Int
        get() = sp.getInt("palette", 2)
        set(v) { sp.edit().putInt("palette", v).apply(); ImageOrientationSettings.publish(imageRotateDeg, imageFlipH, imageFlipV, v) }

    /** 图像细化程度。单一来源：SharedPreferences。 */
    var traceMode: LiveViewModel.TraceMode
        get() = LiveViewModel.TraceMode.fromOrdinal(sp.getInt("traceMode", 2))
        set(v) { sp.edit().putInt("traceMode", v.ordinal).apply(); ImageOrientationSettings.publish(imageRotateDeg, imageFlipH, imageFlipV, traceMode = v) }

    /** 图像增强度（0～32）。单一来源：SharedPreferences。 */
    var enhanceLevel: Int
        get() = sp.getInt("enhanceLevel", 0)
        set(v) { val n=v.coerceIn(0,32); sp.edit().putInt("enhanceLevel", n).apply(); ImageOrientationSettings.publish(imageRotateDeg, imageFlipH, imageFlipV, enhanceLevel = n) }

    /** 默认发射率百分比 */
    var defaultEmissivityPercent: Int
        get() = sp.getInt("emissivity", 100)
        set(v) { sp.edit().putInt("emissivity", v).apply() }

    /** 报警阈值 */
    var alarmTempC: Int
        get() = sp.getInt("alarm_temp", 200)
        set(v) { sp.edit().putInt("alarm_temp", v).apply() }

    /** 语言，默认 "auto" */
    var language: String
        get() = sp.getString("locale", "auto") ?: "auto"
        set(v) { sp.edit().putString("locale", v).apply() }

    /** 是否允许云协作（默认关闭） */
    var cloudEnabled: Boolean
        get() = sp.getBoolean("cloudEnabled", false)
        set(v) { sp.edit().putBoolean("cloudEnabled", v).apply(); CloudClient.enabled = v }

    /** 输出图像旋转角度（归一化到 0～359）。单一来源：SharedPreferences。 */
    var imageRotateDeg: Int
        get() = sp.getInt("imageRotate", 0)
        set(v) { val n=((v%360)+360)%360; sp.edit().putInt("imageRotate", n).apply(); ImageOrientationSettings.publish(n, imageFlipH, imageFlipV) }

    /** 输出图像水平镜像。 */
    var imageFlipH: Boolean
        get() = sp.getBoolean("imageFlipH", false)
        set(v) { sp.edit().putBoolean("imageFlipH", v).apply(); ImageOrientationSettings.publish(imageRotateDeg, v, imageFlipV) }

    /** 输出图像垂直镜像。 */
    var imageFlipV: Boolean
        get() = sp.getBoolean("imageFlipV", false)
        set(v) { sp.edit().putBoolean("imageFlipV", v).apply(); ImageOrientationSettings.publish(imageRotateDeg, imageFlipH, v) }

    init {
        // Syncs CloudClient with the stored flag, since the cloudEnabled setter only does this on
        // later changes.
        CloudClient.enabled = cloudEnabled
        // Rotation is normalized only in its setter. For example, -90 gives ((-90 % 360) + 360) %
        // 360 = 270, so a value written through the setter is already 0 to 359 here.
        ImageOrientationSettings.publish(imageRotateDeg, imageFlipH, imageFlipV, defaultPaletteIndex, traceMode, enhanceLevel)
    }
}
