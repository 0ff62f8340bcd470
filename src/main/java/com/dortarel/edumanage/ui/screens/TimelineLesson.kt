/*
 * Models one lesson slot and derives integer start and end minutes from its time strings, so
 * lessons can be ordered and placed on a day timeline; a missing or non-later end falls back to
 * start plus 50, and lessons without a start sort after 1440 by number.
 */
package com.dortarel.edumanage.ui.screens

data class TimelineLesson(
    val day: String,
    val number: Int,
    val start: String,
    val end: String,
    val title: String,
    val place: String = "",
    val group: String = "",
    val teacher: String = "",
) {
    /** Boshlanish vaqti daqiqalarda; bo‘sh/yaroqsiz bo‘lsa null. */
    val startOrNull: Int?
        get() = hm(start)

    /** Tugash vaqti daqiqalarda; yo‘q yoki boshlanishdan keyin bo‘lmasa boshlanish + 50 daqiqa;
     *  boshlanish yo‘q bo‘lsa null. */
    val endOrNull: Int?
        get() {
            val s = startOrNull ?: return null
            val e = hm(end)
            // Example: start 600 and end 580 gives 650, because the end must be strictly later
            // than the start.
            return if (e != null && e > s) e else s + 50
        }

    /** Boshlanish vaqti 05:00 va 23:00 oralig‘ida bo‘lsa true. */
    val timed: Boolean get() = startOrNull?.let { it in 300..1380 } == true

    /** Tartiblash uchun: vaqtli paralar boshlanish daqiqasi bo‘yicha, vaqtsizlari esa
     *  kun oxiridan (1440) keyin raqam bo‘yicha joylashadi. */
    val startMin: Int get() {
        val st = startOrNull
        // Example: an untimed lesson numbered 3 gets 1443; a negative number is clamped, giving
        // 1440.
        return st ?: (1440 + number.coerceAtLeast(0))
    }
    val endMin: Int get() {
        val e = endOrNull
        // endOrNull is null only when start is null, so untimed lessons end at 1440 + number + 50.
        return e ?: (startMin + 50)
    }
}

/** "08:30" or "8:30:00" in minutes since midnight (510); null when blank or unreadable. */
private fun hm(text: String): Int? {
    val parts = text.trim().split(':')
    val h = parts[0].toIntOrNull() ?: return null
    val m = parts.getOrNull(1)?.toIntOrNull() ?: return null
    return h * 60 + m
}
