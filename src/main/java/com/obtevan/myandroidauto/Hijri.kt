package com.obtevan.myandroidauto

import java.util.Calendar

/**
 * The Hijri date (year, month 1..12, day) of [c]'s own date, by the tabular (arithmetical)
 * Islamic calendar; it can differ by a day from a sighted month start.
 */
fun hijriDate(c: Calendar): Triple<Int, Int, Int> {
    val a = (14 - (c.get(Calendar.MONTH) + 1)) / 12
    val y = c.get(Calendar.YEAR) + 4800 - a
    val m = c.get(Calendar.MONTH) + 1 + 12 * a - 3
    // Julian day number of the Gregorian date.
    val jd = c.get(Calendar.DAY_OF_MONTH) + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045
    var l = jd - 1948440 + 10632
    val n = (l - 1) / 10631
    l = l - 10631 * n + 354
    val j = ((10985 - l) / 5316) * ((50 * l) / 17719) + (l / 5670) * ((43 * l) / 15238)
    l = l - ((30 - j) / 15) * ((17719 * j) / 50) - (j / 16) * ((15238 * j) / 43) + 29
    val month = (24 * l) / 709
    return Triple(30 * n + j - 30, month, l - (709 * month) / 24)
}
