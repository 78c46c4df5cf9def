/*
 * Parses a dotted version string into a list of integers and compares two such lists part by part.
 * All parsing happens once in init. Each comparison method hands both lists to
 * compareSubversionNumbers, and the String overloads first build a VersionNumber from their
 * argument.
 */
package com.talvotix.sdk.utils

import kotlin.math.max

class VersionNumber(private val versionString: String) : Comparable<VersionNumber> {

    /**
     * Holds the parsed parts with trailing zeros removed; only initVersion changes it.
     */
    private val subversionNumbers: MutableList<Int> = ArrayList()

    init {
        initVersion()
    }

    private fun initVersion() {
        // Whitespace is stripped before splitting, so " 1. 2 " gives the parts "1" and "2".
        val versionSplit = versionString.replace(Regex("\\s"), "").split(".")
        val numbersVer = ArrayList<Int>()
        for (subversion in versionSplit) {
            when {
                isNumeric(subversion) -> numbersVer.add(safeParseInt(subversion))
                else -> for (i in subversion.indices) {
                    // A mixed part keeps only its leading digits, so "2b" gives 2. A part that
                    // starts with a non-digit, such as "beta" or the empty part in "1..2", adds
                    // nothing and shifts later parts left.
                    if (!subversion[i].isDigit()) {
                        if (i > 0) {
                            val substring = subversion.substring(0, i)
                            numbersVer.add(safeParseInt(substring))
                        }
                        break
                    }
                }
            }
        }
        subversionNumbers.addAll(numbersVer)
        // Drop trailing zeros so that e.g. "1.0" and "1" compare as equal
        while (subversionNumbers.isNotEmpty() && subversionNumbers.lastIndexOf(0) == subversionNumbers.size - 1) {
            // The loop condition is true when the last element is zero, so "1.0.0" shrinks to [1]
            // and "0" ends as an empty list.
            subversionNumbers.removeAt(subversionNumbers.lastIndexOf(0))
        }
    }

    fun isEqual(otherVersion: String) = isEqual(VersionNumber(otherVersion))

    fun isEqual(otherVersion: VersionNumber) = compareSubversionNumbers(subversionNumbers, otherVersion.subversionNumbers) == 0

    fun isHigherThan(otherVersion: String) = isHigherThan(VersionNumber(otherVersion))

    fun isHigherThan(otherVersion: VersionNumber) = compareSubversionNumbers(subversionNumbers, otherVersion.subversionNumbers) > 0

    fun isLowerThan(otherVersion: String) = isLowerThan(VersionNumber(otherVersion))

    fun isLowerThan(otherVersion: VersionNumber) = compareSubversionNumbers(subversionNumbers, otherVersion.subversionNumbers) < 0

    fun isAtLeast(otherVersion: String) = isAtLeast(VersionNumber(otherVersion))

    fun isAtLeast(otherVersion: VersionNumber) = compareSubversionNumbers(subversionNumbers, otherVersion.subversionNumbers) >= 0

    fun isNotMore(otherVersion: String) = isNotMore(VersionNumber(otherVersion))

    fun isNotMore(otherVersion: VersionNumber) = compareSubversionNumbers(subversionNumbers, otherVersion.subversionNumbers) <= 0

    /**
     * Yields exactly -1, 0 or 1 by comparing the lists up to twice.
     */
    override fun compareTo(other: VersionNumber): Int = when {
        isEqual(other) -> 0
        isLowerThan(other) -> -1
        else -> 1
    }

    override fun equals(other: Any?): Boolean = when (other) {
        is VersionNumber -> if (isEqual(other)) true else super.equals(other)
        else -> super.equals(other)
    }

    /**
     * Hashes the trimmed list, so "1.0" and "1" share a hash code.
     */
    override fun hashCode(): Int = 31 + subversionNumbers.hashCode()

    /**
     * Returns the constructor argument unchanged, whitespace and suffixes included.
     */
    override fun toString() = versionString
}

fun isNumeric(cs: CharSequence): Boolean = cs.isNotEmpty() && cs.all { char -> char.isDigit() }

// Only the first 9 digits are parsed to stay within the Int range
fun safeParseInt(numbers: String) = if (numbers.length > 9) numbers.substring(0, 9).toInt() else numbers.toInt()

/**
 * Missing parts count as zero, and the first unequal part decides the result: [1, 2] against [1,
 * 2, 1] reaches index 2, compares 0 with 1 and returns -1.
 */
fun compareSubversionNumbers(subversionsA: List<Int>, subversionsB: List<Int>): Int {
    val maxIterations = max(subversionsA.size, subversionsB.size)
    for (i in 0 until maxIterations) {
        val currentA = if (i < subversionsA.size) subversionsA[i] else 0
        val currentB = if (i < subversionsB.size) subversionsB[i] else 0
        when {
            currentA > currentB -> return 1
            currentA < currentB -> return -1
        }
    }
    return 0
}
