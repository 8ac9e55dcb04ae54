/*
 * Runs FloatingService under Robolectric and works its floating view through raw touch events. A
 * drag moves the window, while a short press and a press held for 600 ms open different screens;
 * both presses open MainActivity when no ready account is saved. Each started activity is read
 * from the application's queue, which also confirms that a drag starts nothing.
 */
package com.zenvirix.floatsend

import android.app.Notification
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatingServiceTest {

    /**
     * single() fails the test unless the service added exactly one view to the window manager.
     */
    private fun ball(service: FloatingService): View =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views.single()

    private fun touch(ball: View, action: Int, x: Float, y: Float) {
        ball.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
    }

    private fun press(ball: View, holdMs: Long) {
        touch(ball, MotionEvent.ACTION_DOWN, 10f, 10f)
        Thread.sleep(holdMs)
        touch(ball, MotionEvent.ACTION_UP, 10f, 10f)
    }

    /**
     * Takes the next started activity off the queue, so each check sees only what the latest
     * gesture opened.
     */
    private fun nextActivity() = shadowOf(app).nextStartedActivity?.component?.className

    @Test
    fun showsNoticeAndBallThatDragsTapsAndHolds() {
        // Picked before create, so the foreground notice and the ball's targets see a ready
        // account.
        pickSalesAccount()
        val service = Robolectric.buildService(FloatingService::class.java).create().get()
        val notice = shadowOf(service).lastForegroundNotification
        assertEquals("当前账号：销售部-小王", notice.extras.getString(Notification.EXTRA_TEXT))
        val ball = ball(service)

        touch(ball, MotionEvent.ACTION_DOWN, 10f, 10f)
        // The finger moves 60 right and 100 down. Afterwards the window is expected at (110, 300),
        // and the release should start no activity.
        touch(ball, MotionEvent.ACTION_MOVE, 70f, 110f)
        touch(ball, MotionEvent.ACTION_UP, 70f, 110f)
        val params = ball.layoutParams as WindowManager.LayoutParams
        assertEquals(110, params.x)
        assertEquals(300, params.y)
        assertNull(nextActivity())

        press(ball, 0)
        assertEquals(SendActivity::class.java.name, nextActivity())
        // A 600 ms hold counts as a long press here and opens the voice pool instead of the send
        // screen.
        press(ball, 600)
        assertEquals(VoicePoolActivity::class.java.name, nextActivity())
    }

    @Test
    fun withoutReadyAccountBothOpenMain() {
        val ball = ball(Robolectric.buildService(FloatingService::class.java).create().startCommand(0, 1).get())
        press(ball, 0)
        assertEquals(MainActivity::class.java.name, nextActivity())
        press(ball, 600)
        assertEquals(MainActivity::class.java.name, nextActivity())
    }
}
