// Stand-in for com.google.firebase.Timestamp (part of Cloud Firestore, not served here):
// a point in time as whole seconds plus nanoseconds, ordered by time.
package com.google.firebase

import java.util.Date

/**
 * Unlike Firestore's Timestamp, nothing keeps nanoseconds within 0..999999999 here.
 */
class Timestamp(val seconds: Long, val nanoseconds: Int) : Comparable<Timestamp> {

    constructor(date: Date) : this(Math.floorDiv(date.time, 1000L), (Math.floorMod(date.time, 1000L) * 1_000_000).toInt())

    fun toDate(): Date = Date(seconds * 1000 + nanoseconds / 1_000_000)

    override fun compareTo(other: Timestamp): Int =
        compareValuesBy(this, other, Timestamp::seconds, Timestamp::nanoseconds)

    override fun equals(other: Any?) = other is Timestamp && compareTo(other) == 0

    override fun hashCode() = seconds.hashCode() * 31 + nanoseconds

    override fun toString() = "Timestamp(seconds=$seconds, nanoseconds=$nanoseconds)"

    companion object {
        @JvmStatic
        fun now() = Timestamp(Date())
    }
}
