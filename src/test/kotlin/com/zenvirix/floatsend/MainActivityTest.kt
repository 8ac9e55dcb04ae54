/*
 * Runs MainActivity against the server from standIn(). In that server's account list, row 0 is the
 * ready account acc-sales and row 1 is the offline acc-support. Each test opens the screen and
 * waits for the account load to finish. It then checks the status line, the toasts, the saved
 * selection in Prefs, and any services or activities that were started.
 */
package com.zenvirix.floatsend

import android.provider.Settings
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import stubs.idleUntil

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = standIn()

    @After
    fun stop() = server.stop()

    private fun open(): MainActivity {
        // setup() runs onCreate through to resume, which queues the health check and the account
        // load.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val progress = activity.findViewById<View>(R.id.progressAccounts)
        // The progress bar is hidden on both success and failure of the load, so this also returns
        // when the server is down.
        idleUntil { progress.visibility == View.GONE }
        return activity
    }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun showsServerStatusAndAccounts() {
        val activity = open()
        assertEquals(app.getString(R.string.status_ok), text(activity, R.id.tvStatus))
        // Row 1 is the offline account; its subtitle joins a fixed prefix with the friendly tip
        // for its status.
        val offline = activity.row(R.id.rvWecomAccounts, 1)
        assertEquals("客服部-小陈", offline.findViewById<TextView>(R.id.tvTitle).text)
        assertEquals("暂不可用：企业微信已掉线，请在管理后台重新登录", offline.findViewById<TextView>(R.id.tvSubtitle).text)
    }

    @Test
    fun serverDownShowsFailure() {
        // Stopped before opening, so both the health check and the account load fail.
        server.stop()
        val activity = open()
        assertEquals(app.getString(R.string.status_fail), text(activity, R.id.tvStatus))
        // The toast is built from load_accounts_fail and from UserMsg.from applied to the
        // exception.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("读取账号失败："))
    }

    @Test
    fun savedAccountIsCheckedAfterLoad() {
        // Three passes cover checkSavedAccount's branches: an id missing from the list, an account
        // that is listed but not ready, and a ready account saved under an old name. Each open()
        // builds a fresh activity over the Prefs left behind by the previous pass.
        Prefs.saveSelectedAccount(app, "acc-gone", "旧账号", true)
        open()
        assertEquals("", Prefs.selectedAccountId(app))
        assertEquals(app.getString(R.string.account_removed), ShadowToast.getTextOfLatestToast())

        Prefs.saveSelectedAccount(app, "acc-support", "客服部-小陈", true)
        open()
        assertEquals("", Prefs.selectedAccountId(app))
        assertEquals(app.getString(R.string.account_offline_cleared), ShadowToast.getTextOfLatestToast())

        Prefs.saveSelectedAccount(app, "acc-sales", "旧名字", true)
        val activity = open()
        assertEquals("销售部-小王", Prefs.selectedAccountName(app))
        assertEquals("当前账号：销售部-小王", text(activity, R.id.tvSelectedAccount))
    }

    @Test
    fun pickingAccounts() {
        val activity = open()
        activity.row(R.id.rvWecomAccounts, 1).performClick()
        assertEquals("", Prefs.selectedAccountId(app))
        // Tapping an unavailable row leaves the selection empty and shows the account_unavailable
        // text with the tip.
        assertEquals("这个账号现在用不了：企业微信已掉线，请在管理后台重新登录", ShadowToast.getTextOfLatestToast())

        activity.row(R.id.rvWecomAccounts, 0).performClick()
        assertTrue(Prefs.isAccountReady(app))
        assertEquals("acc-sales", Prefs.selectedAccountId(app))
        assertEquals(app.getString(R.string.account_picked), ShadowToast.getTextOfLatestToast())
        assertEquals("当前账号：销售部-小王", text(activity, R.id.tvSelectedAccount))
    }

    @Test
    fun startsAndStopsTheBall() {
        val activity = open()
        // Nothing has been picked yet, so the first press stops at the account gate and no service
        // starts.
        activity.findViewById<View>(R.id.btnOverlay).performClick()
        assertEquals(app.getString(R.string.refresh_accounts_first), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(activity).nextStartedService)

        // Picking row 0 passes the account gate, but the overlay permission is still missing, so
        // the settings screen opens instead.
        activity.row(R.id.rvWecomAccounts, 0).performClick()
        activity.findViewById<View>(R.id.btnOverlay).performClick()
        assertEquals(app.getString(R.string.overlay_need), ShadowToast.getTextOfLatestToast())
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        assertEquals("package:com.zenvirix.floatsend", settings.dataString)

        // With the permission granted, the same press now starts FloatingService.
        ShadowSettings.setCanDrawOverlays(true)
        activity.findViewById<View>(R.id.btnOverlay).performClick()
        assertEquals(FloatingService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        assertEquals(app.getString(R.string.float_started), ShadowToast.getTextOfLatestToast())

        // The stop button asks to stop FloatingService and shows float_stopped.
        activity.findViewById<View>(R.id.btnStop).performClick()
        assertEquals(FloatingService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
        assertEquals(app.getString(R.string.float_stopped), ShadowToast.getTextOfLatestToast())
    }
}
