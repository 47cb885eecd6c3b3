/*
 * Checks TaskParser on a SQLite task file built in the test, on an unreadable file, and on
 * well-formed and cut-off XML.
 */
package com.mellabex.thermal.task

import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskParserTest {
    private val dir = Files.createTempDirectory("tasks").toFile()

    @Test
    fun sqliteTaskFileGivesTitleAndNamedTasks() {
        val file = File(dir, "站点A.db")
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            listOf(
                "CREATE TABLE region (id INTEGER, name TEXT)", "INSERT INTO region VALUES (1, '一号变电站')",
                "CREATE TABLE device (id INTEGER, name TEXT)", "INSERT INTO device VALUES (1, '主变')",
                "CREATE TABLE part (id INTEGER, name TEXT)", "INSERT INTO part VALUES (1, '套管')",
                "CREATE TABLE phase (id INTEGER, name TEXT)", "INSERT INTO phase VALUES (1, 'A相')",
                "CREATE TABLE task (id INTEGER, capture_status INTEGER, device_id INTEGER, part_id INTEGER, phase_id INTEGER)",
                "INSERT INTO task VALUES (7, 1, 1, 1, 1)", "INSERT INTO task VALUES (8, 0, 1, NULL, NULL)",
            ).forEach { db.execSQL(it) }
        }
        // The title comes from the region table.
        val lib = TaskParser.parseSqlite(file)
        assertEquals("一号变电站", lib.title)
        // Task 7 is named phase-device-part, has order 0 and is captured (status 1); task 8, with
        // no part or phase, takes only the device name, order 1, not captured.
        assertEquals(listOf(TaskItem(7, "A相-主变-套管", 0, true), TaskItem(8, "主变", 1, false)), lib.items)
    }

    @Test
    fun unreadableTaskFileGivesAnEmptyLibrary() {
        val file = File(dir, "broken.db").apply { writeText("not a database") }
        // A file SQLite cannot open still gives a library with the file name, the name without
        // ".db" and no items.
        assertEquals(TaskLibrary("broken.db", "broken", emptyList()), TaskParser.parseSqlite(file))
    }

    @Test
    fun xmlTargetsBecomeTasksGroupedByDevice() {
        val lib = TaskParser.parseXml("<task><target><id>T1</id><name>主变 - 高压侧</name></target>" +
            "<target><id>T1</id><name>主变 - 低压侧</name></target><target><id>C1</id><name>电容器</name></target></task>")
        // Each target is named "id name", and duplicate ids are kept as separate items in document
        // order.
        assertEquals(listOf("T1 主变 - 高压侧", "T1 主变 - 低压侧", "C1 电容器"), lib.items.map { it.name })
        assertEquals(listOf(0, 1, 2), lib.items.map { it.order })
        // `toTree` groups items under the id plus the name text before " - ".
        assertEquals(mapOf("T1 主变" to lib.items.take(2), "C1 电容器" to lib.items.drop(2)), lib.toTree())
    }

    @Test
    fun malformedXmlGivesAnEmptyLibrary() {
        // An unclosed document gives no items.
        assertEquals(emptyList<TaskItem>(), TaskParser.parseXml("<task><target><id>A1</id>").items)
    }
}
