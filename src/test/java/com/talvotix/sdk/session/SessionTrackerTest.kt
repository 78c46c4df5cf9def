/*
 * Drives activity lifecycles with Robolectric and counts observeSessionStart emissions. A session
 * starts at launch and after a background stay longer than the interval. It does not start while
 * another activity is still shown, nor on the first trip after setHoldActiveSession(true).
 */
package com.talvotix.sdk.session

import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionTrackerTest {

    @Test
    fun newSessionOnlyAfterAStayInBackgroundLongerThanTheInterval() {
        val tracker = SessionTracker(RuntimeEnvironment.getApplication())
        var sessions = 0
        tracker.observeSessionStart().subscribe { sessions++ }
        tracker.setInterval(60_000)
        val first = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        assertEquals(1, sessions) // the app launch

        first.pause().stop()
        first.restart().resume()
        assertEquals(1, sessions) // back within the interval

        tracker.setInterval(0)
        val second = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        first.pause().stop()
        // Sleeping 20 ms makes the background stay exceed the zero interval set above.
        Thread.sleep(20)
        // Only first was stopped and second was never stopped, so the app has not left the
        // foreground.
        second.pause().resume()
        assertEquals(1, sessions) // moving between activities is no trip to background

        tracker.setHoldActiveSession(true)
        second.pause().stop()
        Thread.sleep(20)
        second.restart().resume()
        assertEquals(1, sessions) // the hold carries the session over one trip

        // The hold covered only the previous trip, so this one starts session 2.
        second.pause().stop()
        Thread.sleep(20)
        second.restart().resume()
        assertEquals(2, sessions)
    }
}
