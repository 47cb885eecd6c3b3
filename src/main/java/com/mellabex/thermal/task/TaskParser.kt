/*
 * Builds a TaskLibrary from an SQLite task database or from XML text, and returns an empty library
 * instead of throwing when parsing fails. The SQLite path opens the file read-only and takes the
 * title from the region table. It then creates one placeholder-named item per task row and renames
 * the items from a second, joined query. The XML path turns each target element into one item,
 * built from its id and name children.
 */
package com.mellabex.thermal.task

import android.database.sqlite.SQLiteDatabase
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.File
import java.io.StringReader

object TaskParser {
    fun parseSqlite(file: File): TaskLibrary = runCatching {
        // If opening fails, getOrElse returns an empty library titled with the file's base name.
        val db = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY, null)
        db.use {
            val fileName = file.nameWithoutExtension
            // 读取 region 表获取设备树名称
            val regionNames = mutableMapOf<Long, String>()
            try {
                it.rawQuery("SELECT id, name FROM region", null).use { c ->
                    while (c.moveToNext()) {
                        regionNames[c.getLong(0)] = c.getString(1) ?: ""
                    }
                }
            } catch (e: Exception) {
                // region 表读取失败时忽略，标题使用文件名
            }
            // The title is the first region name in query order, since mutableMapOf keeps
            // insertion order; with no region rows it is the base file name.
            val title = regionNames.values.firstOrNull() ?: fileName

            // 读取 task 表
            val items = mutableListOf<TaskItem>()
            try {
                it.rawQuery("SELECT t.id, t.capture_status FROM task t", null).use { c ->
                    var idx = 0
                    while (c.moveToNext()) {
                        // captured is true only when capture_status equals 1, and order is the row
                        // position, not the id.
                        items += TaskItem(c.getLong(0), "任务#${c.getLong(0)}", idx, c.getInt(1) == 1)
                        idx++
                    }
                }
                // 更新 task 名称
                it.rawQuery("SELECT t.id, d.name, p.name, ph.name FROM task t LEFT JOIN device d ON t.device_id = d.id LEFT JOIN part p ON t.part_id = p.id LEFT JOIN phase ph ON t.phase_id = ph.id", null).use { c ->
                    for (i in 0 until items.size) {
                        // Names are assigned by row position, not by matching ids, and at most
                        // items.size rows are read.
                        if (c.moveToNext()) {
                            val devN = c.getString(1) ?: ""
                            val partN = c.getString(2) ?: ""
                            val phaseN = c.getString(3) ?: ""
                            // For phase P, device D and an empty part, this gives P-D; a row with
                            // every name blank keeps its placeholder.
                            val displayName = listOf(phaseN, devN, partN)
                                .filter { s -> s.isNotBlank() }
                                .joinToString("-")
                            if (displayName.isNotBlank()) {
                                items[i] = items[i].copy(
                                    name = displayName
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // task 表读取失败时保留已读取的任务
            }

            TaskLibrary(file.name, title, items)
        }
    }.getOrElse { TaskLibrary(file.name, file.nameWithoutExtension, emptyList()) }

    fun parseXml(text: String): TaskLibrary = runCatching {
        val parser = XmlPullParserFactory.newInstance().newPullParser()
        parser.setInput(StringReader(text))
        var eventType = parser.eventType
        var title = ""
        var code = ""
        var name = ""
        val items = mutableListOf<TaskItem>()
        // inTarget limits reads to id and name tags that come after a target start tag.
        var inTarget = false
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "target" -> { inTarget = true; code=""; name="" }
                    "id" -> if (inTarget) { parser.next(); code = parser.text?.trim() ?: "" }
                    "name" -> if (inTarget) { parser.next(); name = parser.text ?: "" }
                }
                XmlPullParser.END_TAG -> if (parser.name == "target") {
                    // Id and order both equal the current item count; code A1 with name Pump gives
                    // the name "A1 Pump".
                    items += TaskItem(items.size.toLong(), "$code $name", items.size, false)
                    inTarget = false
                }
            }
            eventType = parser.next()
        }
        TaskLibrary(title.ifBlank { "任务" }, title, items)
    }.getOrElse { TaskLibrary("任务", "任务", emptyList()) }
}
