@file:JvmName("VersionNumberKt")

package com.obnenor.gandalf.utils

/**
 * A missing part counts as 0: [1, 2] against [1, 2, 0] gives 0, and [1] against [1, 1] gives -1.
 */
fun compareSubversionNumbers(subversionsA: List<Int>, subversionsB: List<Int>): Int {
    val maxNumberOfSubversions = subversionsA.size.coerceAtLeast(subversionsB.size)
    for(i in 0 until maxNumberOfSubversions) {
        val partOfA = if (i < subversionsA.size) subversionsA[i] else 0
        val partOfB = if (i < subversionsB.size) subversionsB[i] else 0

        when {
            partOfA > partOfB -> return 1
            partOfA < partOfB -> return -1
        }
    }
    return 0
}

/**
 * An empty sequence is not numeric.
 */
fun isNumeric(cs: CharSequence): Boolean {
    val length = cs.length
    if (length > 0) {
        for (j in 0 until length) {
            if (!cs[j].isDigit()) {
                return false
            }
        }
        return true
    }
    return false
}

fun safeParseInt(numbers: String): Int {
    // Keeps the first nine digits to stay within Int: "1234567890" parses as 123456789.
    return if(numbers.length > 9)
        numbers.substring(0, 9).toInt()
    else
        numbers.toInt()
}
