package com.brarolix.xin.util

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 拦截统计：读取 Prefs 中保存的累计数与今日数 */
object BlockStats {
    fun getTotal(context: Context): Long = Prefs.getTotalBlocked(context)

    /** Today's date as Prefs stores it beside the day's count, e.g. "20261213". */
    fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())

    /**
     * Reads the count stored under today's date, so after midnight a new key applies.
     */
    fun getToday(context: Context): Long = Prefs.getTodayBlocked(context, today())
}
