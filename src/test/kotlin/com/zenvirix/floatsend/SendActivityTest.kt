/*
 * Checks SendActivity against the server from standIn(). A file picked through the document picker
 * and a tapped contact are sent as one media upload, which the server logs in its sends list. A
 * missing file or contact stops the send with a toast, and a failed send keeps the screen and the
 * choices. Without a ready account, both send screens close and open MainActivity.
 */
package com.zenvirix.floatsend

import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.idleUntil

@RunWith(RobolectricTestRunner::class)
class SendActivityTest {
    private val server = standIn()

    @After
    fun stop() = server.stop()

    private fun open(): SendActivity {
        // Saved before the activity is built, because without a ready account the activity
        // finishes at once, as the last test shows.
        pickSalesAccount()
        return Robolectric.buildActivity(SendActivity::class.java).setup().get()
    }

    private fun click(activity: SendActivity, id: Int) = activity.findViewById<View>(id).performClick()

    @Test
    fun sendsPickedFileToPickedContact() {
        val activity = open()
        activity.row(R.id.rvContacts, 0).performClick()
        click(activity, R.id.btnPickLocal)
        // 300 bytes, so the server's log line ends with that size, (300字节).
        pickFile(activity, "报价单.pdf", ByteArray(300) { 7 })
        assertEquals("已选文件：报价单.pdf", activity.findViewById<TextView>(R.id.tvFile).text)

        click(activity, R.id.btnSend)
        // The activity finishes itself after a successful send, and the toast names the contact.
        idleUntil { activity.isFinishing }
        assertEquals("已发给李经理", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("销售部-小王 把文件「报价单.pdf」（300字节） 发给了李经理"), server.sends)
    }

    @Test
    fun sendNeedsFileAndContact() {
        val activity = open()
        // The row is fetched without a tap, only to wait for the contact list; no contact is
        // picked.
        activity.row(R.id.rvContacts, 0)
        click(activity, R.id.btnSend)
        // With neither a file nor a contact chosen, the missing file is reported first.
        assertEquals(app.getString(R.string.pick_file_first), ShadowToast.getTextOfLatestToast())
        click(activity, R.id.btnPickRecent)
        pickFile(activity, "录音.amr", byteArrayOf(1, 2, 3))
        click(activity, R.id.btnSend)
        assertEquals(app.getString(R.string.pick_contact_first), ShadowToast.getTextOfLatestToast())
        assertTrue(server.sends.isEmpty())
    }

    @Test
    fun failedSendKeepsChoices() {
        val activity = open()
        activity.row(R.id.rvContacts, 1).performClick()
        click(activity, R.id.btnPickLocal)
        pickFile(activity, "合同.docx", byteArrayOf(1))
        // The server is stopped after both choices are made, so only the send request fails.
        server.stop()
        click(activity, R.id.btnSend)
        idleUntil { ShadowToast.getTextOfLatestToast().startsWith("发送失败：") }
        assertFalse(activity.isFinishing)
        assertEquals("已选文件：合同.docx", activity.findViewById<TextView>(R.id.tvFile).text)
        // The send button is enabled again after the failure, so the user can retry.
        assertTrue(activity.findViewById<View>(R.id.btnSend).isEnabled)
    }

    @Test
    fun voicePoolButtonOpensPool() {
        val activity = open()
        activity.row(R.id.rvContacts, 0)
        click(activity, R.id.btnVoicePool)
        assertEquals(VoicePoolActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutReadyAccountBothScreensSendToMain() {
        for (screen in listOf(SendActivity::class.java, VoicePoolActivity::class.java)) {
            val activity = Robolectric.buildActivity(screen).setup().get()
            assertTrue(activity.isFinishing)
            assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }
}
