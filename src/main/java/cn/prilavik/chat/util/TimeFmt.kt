/*
 * Turns millisecond timestamps into display strings at three levels of detail, and byte counts
 * into 1024-based size labels. listTime and momentTime build one Calendar for now and one for the
 * timestamp, then test same day, yesterday and same year in that order, so the first match wins.
 * momentTime puts relative minutes and hours ahead of those tests. Dates use the device's default
 * locale and time zone, while sizes use a fixed locale.
 */
package cn.prilavik.chat.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 时间与文件大小的展示格式。时间参数均为毫秒时间戳（服务端返回的 createdAt 等）；
 * 0 或负数视为未知，返回空串。按设备当前时区显示。
 */
object TimeFmt {

    private const val MINUTE = 60_000L
    private const val HOUR = 60 * MINUTE

    /** 完整时间：`2024-05-01 13:05`。 */
    fun fullTime(ms: Long): String {
        if (ms <= 0L) return ""
        return format("yyyy-MM-dd HH:mm", ms)
    }

    /**
     * 列表时间：今天 `13:05`，昨天 `昨天 13:05`，今年 `05-01 13:05`，更早 `2023-05-01`。
     */
    fun listTime(ms: Long): String {
        if (ms <= 0L) return ""
        val now = Calendar.getInstance()
        val then = Calendar.getInstance().apply { timeInMillis = ms }
        return when {
            sameDay(now, then) -> format("HH:mm", ms)
            isYesterday(now, then) -> "昨天 " + format("HH:mm", ms)
            now.get(Calendar.YEAR) == then.get(Calendar.YEAR) -> format("MM-dd HH:mm", ms)
            else -> format("yyyy-MM-dd", ms)
        }
    }

    /**
     * 动态时间：1 分钟内 `刚刚`，1 小时内 `N分钟前`，今天 `N小时前`，
     * 昨天 `昨天 13:05`，其余同 [listTime] 的日期格式。
     */
    fun momentTime(ms: Long): String {
        if (ms <= 0L) return ""
        // At 00:30, a message from 23:10 the day before is 80 minutes old. It skips both relative
        // branches, fails sameDay and reads 昨天 23:10.
        val diff = System.currentTimeMillis() - ms
        val now = Calendar.getInstance()
        val then = Calendar.getInstance().apply { timeInMillis = ms }
        return when {
            // 设备时间略慢于服务端时 diff 可能为负，同样算"刚刚"。
            diff < MINUTE -> "刚刚"
            diff < HOUR -> "${diff / MINUTE}分钟前"
            // This is reached only when diff is at least an hour and both times fall today. A diff
            // of 3 h 20 min gives 3小时前 by integer division.
            sameDay(now, then) -> "${diff / HOUR}小时前"
            isYesterday(now, then) -> "昨天 " + format("HH:mm", ms)
            now.get(Calendar.YEAR) == then.get(Calendar.YEAR) -> format("MM-dd HH:mm", ms)
            else -> format("yyyy-MM-dd", ms)
        }
    }

    /** 文件大小：`512 B`、`1.5 KB`、`12.3 MB`、`1.02 GB`（1024 进制）。 */
    fun formatFileSize(bytes: Long): String {
        // Negative sizes are clamped, so -5 reads 0 B.
        if (bytes < 1024L) return "${maxOf(bytes, 0L)} B"
        val kb = bytes / 1024.0
        // Locale.US keeps a dot as the decimal separator. For example, 1536 bytes reads 1.5 KB.
        if (kb < 1024.0) return String.format(Locale.US, "%.1f KB", kb)
        val mb = kb / 1024.0
        if (mb < 1024.0) return String.format(Locale.US, "%.1f MB", mb)
        return String.format(Locale.US, "%.2f GB", mb / 1024.0)
    }

    /**
     * A new SimpleDateFormat is made per call, since one instance holds mutable state and must not
     * be shared across threads.
     */
    private fun format(pattern: String, ms: Long): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(ms))

    private fun sameDay(a: Calendar, b: Calendar): Boolean =
        a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)

    private fun isYesterday(now: Calendar, then: Calendar): Boolean {
        // The clone keeps now unchanged for the year check that follows. Adding to DAY_OF_YEAR
        // carries into the prior year, so on 1 January this gives 31 December.
        val yesterday = (now.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }
        return sameDay(yesterday, then)
    }
}
