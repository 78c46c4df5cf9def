/*
 * Parses a dotted version string into a list of integers and compares versions component by
 * component. Whitespace is stripped, each part contributes its leading digits or is dropped, and
 * trailing zeros are removed, so "1.0" and "1" are equal and share a hash code. Every comparison,
 * compareTo included, goes through compareSubversionNumbers, which pads the shorter list with
 * zeros.
 */
package com.obnenor.gandalf.utils

class VersionNumber(private val versionString: String) : Comparable<VersionNumber> {
    private val subversionNumbers = mutableListOf<Int>()

    init {
        initVersion()
    }

    private fun initVersion() {
        val versionParts = versionString
                .replace(Regex("\\s"), "")
                .split(".")

        subversionNumbers += versionParts
                .mapNotNull { versionPart ->
                    if (isNumeric(versionPart)) {
                        safeParseInt(versionPart)
                    } else {
                        // A part like "2rc" yields 2 from its leading digits, while "rc2" starts
                        // with a non-digit and is dropped, so "1.rc.3" becomes [1, 3].
                        val lastIndex = versionPart.length - 1
                        if (lastIndex >= 0)
                            for (j in 0..lastIndex) {
                                if (!versionPart[j].isDigit()) {
                                    return@mapNotNull if (j > 0) {
                                        safeParseInt(versionPart.substring(0, j))
                                    } else {
                                        null
                                    }
                                }
                            }
                        // Reached only for an empty part, as in "1..2", because any non-empty
                        // non-numeric part returns inside the loop.
                        null
                    }
                }

        // Drop trailing zero components so that e.g. "1.0" and "1" compare as equal
        while (subversionNumbers.isNotEmpty() && subversionNumbers.lastIndexOf(0) == subversionNumbers.size - 1) {
            // The last element is 0 here, so "1.0.0" ends as [1] and "0" as an empty list.
            subversionNumbers.removeAt(subversionNumbers.lastIndexOf(0))
        }
    }

    fun isEqual(otherVersion: String): Boolean {
        return isEqual(VersionNumber(otherVersion))
    }

    fun isEqual(otherVersion: VersionNumber): Boolean {
        return compareSubversionNumbers(subversionNumbers, otherVersion.subversionNumbers) == 0
    }

    fun isHigherThan(otherVersion: String): Boolean {
        return this.isHigherThan(VersionNumber(otherVersion))
    }

    fun isHigherThan(otherVersion: VersionNumber): Boolean {
        return compareSubversionNumbers(subversionNumbers, otherVersion.subversionNumbers) > 0
    }

    fun isLowerThan(otherVersion: String): Boolean {
        return this.isLowerThan(VersionNumber(otherVersion))
    }

    fun isLowerThan(otherVersion: VersionNumber): Boolean {
        return compareSubversionNumbers(subversionNumbers, otherVersion.subversionNumbers) < 0
    }

    fun isAtLeast(otherVersion: String): Boolean {
        return this.isAtLeast(VersionNumber(otherVersion))
    }

    fun isAtLeast(otherVersion: VersionNumber): Boolean {
        return compareSubversionNumbers(subversionNumbers, otherVersion.subversionNumbers) >= 0
    }

    fun isNotMore(otherVersion: String): Boolean {
        return this.isNotMore(VersionNumber(otherVersion))
    }

    fun isNotMore(otherVersion: VersionNumber): Boolean {
        return compareSubversionNumbers(subversionNumbers, otherVersion.subversionNumbers) <= 0
    }

    /**
     * Returns exactly -1, 0 or 1; "1.2" against "1.10" gives -1 because 2 < 10 numerically.
     */
    override fun compareTo(other: VersionNumber): Int {
        return when {
            this.isEqual(other) -> 0
            this.isLowerThan(other) -> -1
            else -> 1
        }
    }

    override fun equals(other: Any?): Boolean {
        return (other is VersionNumber && isEqual(other)) || super.equals(other)
    }

    override fun hashCode(): Int {
        // Built from the normalized list, so versions that isEqual treats as equal hash alike.
        return 31 + subversionNumbers.hashCode()
    }

    override fun toString(): String {
        // Returns the string as given, whitespace included.
        return versionString
    }
}

/**
 * Missing positions count as 0: [1, 2] against [1, 2, 1] reaches i = 2 with 0 < 1 and returns -1.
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
    // Keeps only the first 9 digits, so "1234567890" parses as 123456789; nine digits always fit
    // in an Int.
    return if(numbers.length > 9)
        numbers.substring(0, 9).toInt()
    else
        numbers.toInt()
}
