/*
 * Sorts Triple values by their first component as a String, compared case-insensitively in the
 * default locale.
 */
package com.example.prizmwg

import java.util.Locale

class LaunchableAppComparator : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        // Any argument that is not a Triple with a String first component throws
        // ClassCastException.
        val labelA = (a as Triple<*, *, *>).first as String
        val labelB = (b as Triple<*, *, *>).first as String
        return compareValues(labelA.lowercase(Locale.getDefault()), labelB.lowercase(Locale.getDefault()))
    }
}
