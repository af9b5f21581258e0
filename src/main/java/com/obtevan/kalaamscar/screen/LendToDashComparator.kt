/*
 * Orders Triple items by their nullable Int second element, nulls first, then ascending; the other
 * elements are ignored.
 */
package com.obtevan.kalaamscar.screen

class LendToDashComparator : Comparator<Any> {
    override fun compare(
        o1: Any?,
        o2: Any?
    ): Int {
        val a = (o1 as Triple<*, Int?, *>).second
        val b = (o2 as Triple<*, Int?, *>).second
        return if (a == b) 0 else if (a == null) -1 else if (b == null) 1 else a.compareTo(b)
    }
}
