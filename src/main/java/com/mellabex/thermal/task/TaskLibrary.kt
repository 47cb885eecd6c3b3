package com.mellabex.thermal.task

data class TaskLibrary(
    val fileName: String,
    val title: String,
    val items: List<TaskItem>
) {
    /**
     * Groups the flat task list by the part of each task name before " - ",
     * or by the whole name when it has no " - ".
     */
    fun toTree(): Map<String, List<TaskItem>> {
        // The linked map keeps groups in first-seen order, and items keep their list order within
        // each group.
        val map = linkedMapOf<String, MutableList<TaskItem>>()
        items.forEach { item ->
            val deviceName = item.name.substringBefore(" - ", item.name)
            map.getOrPut(deviceName) { mutableListOf() }.add(item)
        }
        return map
    }
}
