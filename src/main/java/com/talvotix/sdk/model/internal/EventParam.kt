/*
 * Evaluates event filter parameters against a map of event properties. match looks up the
 * parameter's name in the input, then dispatches on its type string to a typed comparer that
 * applies the operation string. Every comparer returns false when either value has the wrong
 * runtime type or the operation is unknown. The int_counter type reuses the int and array
 * comparers. A shared yyyy-MM-dd formatter turns numeric timestamps into date strings for the date
 * comparer.
 */
package com.talvotix.sdk.model.internal

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Gson fills these fields from JSON keys. name, operation and type are lateinit, so reading one
 * the JSON left out throws. value holds a number, string, boolean or list depending on type. from
 * and to are read only by the "//" operation.
 */
class EventParam {
    @SerializedName("name") lateinit var name: String
    @SerializedName("operation") lateinit var operation: String
    @SerializedName("type") lateinit var type: String
    @SerializedName("value") var value: Any? = null
    @SerializedName("from") var valueFrom: Int? = null
    @SerializedName("to") var valueTo: Int? = null
}

/**
 * Formats in the device's default time zone, so the same epoch milliseconds can produce different
 * dates on different devices.
 */
val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)

internal fun EventParam.match(input: Map<String, Any?>): Boolean {
    // A missing key or a null value fails every operation, including "!=" and "notin".
    val actualValue = input[name] ?: return false
    return when (type) {
        "int" -> matchInt(this, actualValue)
        "int_counter" -> matchIntCounter(this, actualValue)
        "float" -> matchFloat(this, actualValue)
        "string" -> matchString(this, actualValue)
        "bool" -> matchBool(this, actualValue)
        "choice" -> matchChoice(this, actualValue)
        "date" -> matchDate(this, actualValue)
        "datetime" -> matchDateTime(this, actualValue)
        "array" -> matchArray(this, actualValue)
        else -> false
    }
}

private fun matchInt(param: EventParam, actual: Any): Boolean {
    // Both sides are truncated to Int, so 2.9 compares as 2. A non-Number on either side yields
    // false.
    val actualNum = (actual as? Number)?.toInt() ?: return false
    val expectedNum = (param.value as? Number)?.toInt() ?: return false
    return when (param.operation) {
        "=" -> actualNum == expectedNum
        "!=" -> actualNum != expectedNum
        ">" -> actualNum > expectedNum
        "<" -> actualNum < expectedNum
        ">=" -> actualNum >= expectedNum
        "<=" -> actualNum <= expectedNum
        "//" -> matchPosition(actualNum, expectedNum, param.valueFrom, param.valueTo)
        else -> false
    }
}

/**
 * Matches every N-th position, starting at from and capped at to. Example: value 3, from 2, to 10
 * matches 2, 5 and 8, rejects 6, and rejects 11 because of the cap. When from is absent the start
 * is 3, giving 3, 6, 9 and so on.
 */
private fun matchPosition(actualNum: Int, expectedNum: Int, valueFrom: Int?, valueTo: Int?): Boolean {
    // Check valueTo limit first
    if (valueTo != null && actualNum > valueTo) {
        return false
    }
    
    // Check if position matches the pattern
    val startPosition = valueFrom ?: expectedNum
    // With expectedNum 0, only an actualNum equal to the start position matches.
    return when {
        actualNum == startPosition -> true // First occurrence
        actualNum > startPosition -> {
            // Check if it's after every N-th occurrence (expectedNum)
            if (expectedNum != 0) {
                (actualNum - startPosition) % expectedNum == 0
            } else {
                false // Avoid division by zero
            }
        }
        else -> false // actualNum < startPosition
    }
}

/**
 * Comparison operators go through matchInt. "in" and "notin" go through matchArray, so value must
 * be a comma-separated string, not the list the choice type uses.
 */
private fun matchIntCounter(param: EventParam, actual: Any): Boolean {
    val operation = param.operation
    return when (operation) {
        "=", "!=", ">", "<", ">=", "<=", "//" -> matchInt(param, actual)
        "in" -> matchArray(param, actual)
        "notin" -> matchArray(param, actual)
        else -> false
    }
}

private fun matchFloat(param: EventParam, actual: Any): Boolean {
    val actualNum = (actual as? Number)?.toFloat() ?: return false
    val expectedNum = (param.value as? Number)?.toFloat() ?: return false
    // There is no "//" operation here, so position patterns on floats return false.
    return when (param.operation) {
        "=" -> actualNum == expectedNum
        "!=" -> actualNum != expectedNum
        ">" -> actualNum > expectedNum
        "<" -> actualNum < expectedNum
        ">=" -> actualNum >= expectedNum
        "<=" -> actualNum <= expectedNum
        else -> false
    }
}

private fun matchString(param: EventParam, actual: Any): Boolean {
    val actualStr = actual as? String ?: return false
    val expectedStr = param.value as? String ?: return false
    return when (param.operation) {
        "=" -> actualStr == expectedStr
        "!=" -> actualStr != expectedStr
        "match" -> {
            // The pattern is compiled on every call and only has to match part of the string. An
            // invalid pattern makes the Regex constructor throw instead of returning false.
            val regex = Regex(expectedStr)
            regex.containsMatchIn(actualStr)
        }
        else -> false
    }
}

private fun matchBool(param: EventParam, actual: Any): Boolean {
    // Only real Booleans pass, so an input string such as "true" yields false.
    val actualBool = actual as? Boolean ?: return false
    val expectedBool = param.value as? Boolean ?: return false
    return when (param.operation) {
        "is" -> actualBool == expectedBool
        "isnot" -> actualBool != expectedBool
        else -> false
    }
}

private fun matchChoice(param: EventParam, actual: Any): Boolean {
    val actualStr = actual as? String ?: return false
    // value must be a list. Its elements are compared for equality with the string, so non-string
    // elements never match.
    val expectedList = param.value as? List<*> ?: return false
    return when (param.operation) {
        "in" -> expectedList.contains(actualStr)
        "notin" -> !expectedList.contains(actualStr)
        else -> false
    }
}

/**
 * Dates are compared as yyyy-MM-dd strings, whose fixed-width, zero-padded form makes text order
 * equal date order. A string input is used as it is, so one in another format is compared by its
 * text alone.
 */
private fun matchDate(param: EventParam, actual: Any): Boolean {
    val expectedDate = param.value as? String ?: return false
    val actualDate = when (actual) {
        is Number -> dateFormatter.format(actual.toLong())
        is String -> actual
        else -> return false
    }
    return when (param.operation) {
        "=" -> actualDate == expectedDate
        "!=" -> actualDate != expectedDate
        ">" -> actualDate > expectedDate
        "<" -> actualDate < expectedDate
        ">=" -> actualDate >= expectedDate
        "<=" -> actualDate <= expectedDate
        else -> false
    }
}

private fun matchDateTime(param: EventParam, actual: Any): Boolean {
    // The expected value is in seconds and the input is in milliseconds. The division truncates,
    // so 1999 ms becomes 1 s, and "=" holds for any millisecond within that second.
    val expectedTimestamp = (param.value as? Number)?.toLong() ?: return false
    val actualTimestamp = when (actual) {
        is Number -> actual.toLong() / 1000 // Convert milliseconds to seconds
        else -> return false
    }
    return when (param.operation) {
        "=" -> actualTimestamp == expectedTimestamp
        "!=" -> actualTimestamp != expectedTimestamp
        ">" -> actualTimestamp > expectedTimestamp
        "<" -> actualTimestamp < expectedTimestamp
        ">=" -> actualTimestamp >= expectedTimestamp
        "<=" -> actualTimestamp <= expectedTimestamp
        else -> false
    }
}

private fun matchArray(param: EventParam, actual: Any): Boolean {
    val actualInt = (actual as? Number)?.toInt() ?: return false
    val expectedStr = param.value as? String ?: return false
    // Entries that don't parse as Int are dropped, so "3,5,x" gives [3, 5]. An actual 5 then
    // passes "in", and 4 passes "notin".
    val expectedList = expectedStr.split(",").mapNotNull { it.toIntOrNull() }
    return when (param.operation) {
        "in" -> expectedList.contains(actualInt)
        "notin" -> !expectedList.contains(actualInt)
        else -> false
    }
}
