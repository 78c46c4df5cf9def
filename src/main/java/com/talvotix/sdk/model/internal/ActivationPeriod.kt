/*
 * Turns a weekly activation window, given as start and end weekdays with "HH:mm:ss" times, into
 * epoch milliseconds measured from the current moment. periodDays expands the window into the
 * weekdays it covers, wrapping past the end of the week. startTimeMillis and endTimeMillis each
 * move a copy of the current calendar onto the wanted weekday and shift it by a week where needed.
 * They then overwrite its time of day through adjustDateTime, so the week shifts are decided while
 * the calendar still holds the current clock time.
 */
package com.talvotix.sdk.model.internal

import android.annotation.SuppressLint
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

/**
 * Uses Calendar's numbering, where Sunday is 1 and Saturday is 7, so every day comparison in this
 * file treats Sunday as the lowest day.
 */
internal fun getDayIndex(weekDay: WeekDay): Int {
    return when (weekDay) {
        WeekDay.MONDAY -> Calendar.MONDAY
        WeekDay.TUESDAY -> Calendar.TUESDAY
        WeekDay.WEDNESDAY -> Calendar.WEDNESDAY
        WeekDay.THURSDAY -> Calendar.THURSDAY
        WeekDay.FRIDAY -> Calendar.FRIDAY
        WeekDay.SATURDAY -> Calendar.SATURDAY
        WeekDay.SUNDAY -> Calendar.SUNDAY
    }
}

/**
 * Today's week day in the device time zone; the inverse of getDayIndex.
 */
internal fun getCurrentDayOfWeek(): WeekDay {
    val dayIndex = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
    return WeekDay.entries.first { getDayIndex(it) == dayIndex }
}

data class ActivationPeriod(
    @SerializedName("start_weekday")
    var startDay: WeekDay,
    @SerializedName("start_time")
    var startTime: String,
    @SerializedName("end_weekday")
    var endDay: WeekDay,
    @SerializedName("end_time")
    var endTime: String,
    @SerializedName("is_force_stop")
    var forceStop: Boolean? = false,
    @SerializedName("activation_period_limit")
    var activationLimit: Int? = null,
) {
    // Days covered by the period; wraps around the week when the end day comes before the start day
    internal val periodDays: Set<WeekDay>
        get() =
            WeekDay.entries.filter {
                // For start SATURDAY (7) and end MONDAY (2) the wrap branch is taken and keeps
                // Saturday, Sunday (1) and Monday (2).
                if (getDayIndex(endDay) >= getDayIndex(startDay)) {
                    getDayIndex(it) >= getDayIndex(startDay) && getDayIndex(it) <= getDayIndex(endDay)
                } else {
                    getDayIndex(it) >= getDayIndex(startDay) || getDayIndex(it) <= getDayIndex(endDay)
                }
            }.toSet()

    val startTimeMillis: Long
        get() {
            val currentCalendar = Calendar.getInstance()

            val periodStartDate = currentCalendar.clone() as Calendar

            periodStartDate.set(Calendar.DAY_OF_WEEK, getDayIndex(startDay))

            // Inside the period the start must lie in the past, so a start later this week moves
            // back 7 days; outside the period the start must lie ahead, so a start already passed
            // moves forward 7 days.
            if (periodDays.contains(getCurrentDayOfWeek())) {
                if (periodStartDate.timeInMillis > currentCalendar.timeInMillis) {
                    periodStartDate.add(Calendar.DAY_OF_WEEK, -7)
                }
            } else if (periodStartDate.timeInMillis < currentCalendar.timeInMillis) {
                periodStartDate.add(Calendar.DAY_OF_WEEK, 7)
            }

            val calendar = adjustDateTime(periodStartDate, startTime)
            return calendar.timeInMillis
        }

    val endTimeMillis: Long
        get() {
            val currentCalendar = Calendar.getInstance()

            val periodEndDate = currentCalendar.clone() as Calendar

            periodEndDate.set(Calendar.DAY_OF_WEEK, getDayIndex(endDay))


            // An end weekday that has already passed this week is taken from next week.
            if (periodEndDate.timeInMillis < currentCalendar.timeInMillis) {
                periodEndDate.add(Calendar.DAY_OF_WEEK, 7)
            }

            val calendar = adjustDateTime(periodEndDate, endTime)
            return calendar.timeInMillis
        }
    @SuppressLint("SimpleDateFormat")
    private fun adjustDateTime(calendar: Calendar, time: String): Calendar {
        val sdf = SimpleDateFormat("HH:mm:ss")
        // Parsing in UTC makes the epoch milliseconds equal the time since midnight, so "13:30:15"
        // gives 48615 seconds, split below into 13, 30 and 15.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val secondsOfDay = (sdf
            .parse(time)
            .time / 1000)
            .toInt()
        val hours = secondsOfDay / 3600
        val minutes = secondsOfDay % 3600 / 60
        val seconds = secondsOfDay % 60

        calendar[Calendar.HOUR_OF_DAY] = hours
        calendar[Calendar.MINUTE] = minutes
        calendar[Calendar.SECOND] = seconds

        return calendar
    }
}
