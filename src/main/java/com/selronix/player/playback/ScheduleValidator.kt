/*
 * Checks a media item's schedule fields against the current time, preferring the server-corrected
 * clock from ScreenSync and falling back to the device clock. Dates use the pattern "yyyy-MM-dd
 * HH:mm:ss" in the device's default time zone. Daily windows are compared as seconds since
 * midnight. Weekdays are compared as Calendar.DAY_OF_WEEK numbers. isContentScheduled passes only
 * when all five checks pass, and a blank field or one that fails to parse never filters an item
 * out.
 */
package com.selronix.player.playback

import android.util.Log
import com.selronix.player.sync.ScreenSync
import com.selronix.player.sync.api.MediaItem
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class ScheduleValidator {

    companion object {
        private const val TAG = "ScheduleValidator"
    }

    // Tempo corrigido pelo clock-sync do servidor (fallback: relógio do aparelho se ainda não
    // resolveu).
    private fun nowMs(): Long = try {
        // Any exception from ScreenSync also falls back to the device clock, so the checks never
        // throw.
        if (ScreenSync.hasClockFix())
            ScreenSync.serverNowMs()
        else
            System.currentTimeMillis()
    } catch (_: Exception) { System.currentTimeMillis() }

    /** "HH:MM[:SS]" → segundos desde meia-noite. Retorna null se unparseable. */
    private fun parseTimeToSeconds(t: String): Int? {
        // Hours are required, while missing or non-numeric minutes and seconds count as 0, so
        // "08:30" gives 30600 and "8" gives 28800.
        val parts = t.trim().split(":")
        if (parts.isEmpty()) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
        val s = parts.getOrNull(2)?.toIntOrNull() ?: 0
        return h * 3600 + m * 60 + s
    }

    fun checkDateRange(start: String?, end: String?): Boolean {
        // One bound may be blank, which leaves that side open.
        if (start.isNullOrEmpty() && end.isNullOrEmpty()) return true
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val now = Date(nowMs())

        // A parse error on start skips the end check too, and the range then counts as satisfied.
        try {
            if (!start.isNullOrEmpty()) {
                val startDate = sdf.parse(start)
                if (startDate != null && now.before(startDate)) return false
            }
            if (!end.isNullOrEmpty()) {
                val endDate = sdf.parse(end)
                if (endDate != null && now.after(endDate)) return false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing date range: $start - $end", e)
        }

        return true
    }

    fun checkTimeRange(start: String?, end: String?): Boolean {
        // Start and end are compared independently within one day, so a start later than the end
        // matches no second of the day.
        if (start.isNullOrEmpty() && end.isNullOrEmpty()) return true
        val now = Calendar.getInstance()
        now.timeInMillis = nowMs()
        // Compara em segundos desde meia-noite.
        val nowSeconds = now.get(Calendar.HOUR_OF_DAY) * 3600 +
                now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND)

        try {
            if (!start.isNullOrEmpty()) {
                val s = parseTimeToSeconds(start)
                if (s != null && nowSeconds < s) return false
            }
            if (!end.isNullOrEmpty()) {
                val parsedEnd = parseTimeToSeconds(end)
                if (parsedEnd != null) {
                    // "HH:MM" (sem segundos) = fim do minuto → até o último segundo desse minuto.
                    // "HH:MM:SS" = fim exato naquele segundo.
                    val endSeconds = if (end.trim().split(":").size <= 2) parsedEnd + 59 else parsedEnd
                    if (nowSeconds > endSeconds) return false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing time range: $start - $end", e)
        }

        return true
    }

    fun checkWeekDays(days: String?): Boolean {
        if (days.isNullOrEmpty()) return true
        val now = Calendar.getInstance()
        now.timeInMillis = nowMs()
        val currentDay = now.get(Calendar.DAY_OF_WEEK)

        // Days use Calendar numbering, Sunday = 1 through Saturday = 7, so "2,3,4" means Monday to
        // Wednesday. Non-numeric entries are dropped, and a list with no valid number matches no
        // day.
        val allowedDays = days.split(",").mapNotNull { it.trim().toIntOrNull() }
        return allowedDays.contains(currentDay)
    }

    fun isContentScheduled(item: MediaItem): Boolean {
        val mediaDate = checkDateRange(item.start, item.expires)
        val playlistDate = checkDateRange(item.playlistStart, item.playlistExpires)
        val mediaWeek = checkWeekDays(item.semana)
        val playlistWeek = checkWeekDays(item.playlistSemana)
        val timeRange = checkTimeRange(item.playlistTimeStart, item.playlistTimeEnd)

        // All five checks run before combining so the diagnostic log below can report each of
        // them.
        val result = mediaDate && playlistDate && mediaWeek && playlistWeek && timeRange

        if (!result) {
            // The logged weekday and time come from the device clock, not nowMs(), so they can
            // differ from what the checks used.
            val now = Calendar.getInstance()
            val dow = now.get(Calendar.DAY_OF_WEEK)
            val timeStr = java.lang.String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))
            Log.d(TAG, "❌ FILTERED item=${item.id} | " +
                "date=$mediaDate(${item.start}-${item.expires}) plDate=$playlistDate(${item.playlistStart}-${item.playlistExpires}) " +
                "week=$mediaWeek(${item.semana},now=$dow) plWeek=$playlistWeek(${item.playlistSemana},now=$dow) " +
                "time=$timeRange(${item.playlistTimeStart}-${item.playlistTimeEnd},now=$timeStr) " +
                "priority=${item.priority}")
        }

        return result
    }

    fun isDateExpired(date: String?): Boolean {
        // A blank date, an unparseable date, or a null parse result all count as not expired.
        if (date.isNullOrEmpty()) return false
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return try {
            sdf.parse(date)?.let { Date(nowMs()).after(it) } ?: false
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing expiry date: $date", e)
            false
        }
    }
}
