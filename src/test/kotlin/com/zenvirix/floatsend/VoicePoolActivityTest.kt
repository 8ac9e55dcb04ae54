/*
 * Runs VoicePoolActivity against the server from standIn(). Chat voices are synced, and one is
 * selected and imported into the shared pool, or a picked file is uploaded; tapping a contact then
 * forwards the current selection at once. The helpers wait for the contact list before a test
 * starts and for the busy mask to hide after each button, because those actions run in the
 * background.
 */
package com.zenvirix.floatsend

import android.os.Bundle
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.idleUntil

@RunWith(RobolectricTestRunner::class)
class VoicePoolActivityTest {
    private val server = standIn()

    @After
    fun stop() = server.stop()

    private fun open(): VoicePoolActivity {
        pickSalesAccount()
        val activity = Robolectric.buildActivity(VoicePoolActivity::class.java).setup().get()
        // Only waits for the contact list to load; the row is not tapped.
        activity.row(R.id.rvContacts, 0)
        return activity
    }

    private fun click(activity: VoicePoolActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        // Returns once the busy mask is hidden, meaning the action started by the click has ended.
        idleUntil { activity.findViewById<View>(R.id.busyMask).visibility == View.GONE }
    }

    private fun selected(activity: VoicePoolActivity) = activity.findViewById<TextView>(R.id.tvSelectedVoice).text.toString()

    private fun poolSize(activity: VoicePoolActivity) =
        activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvVoices).adapter!!.itemCount

    @Test
    fun syncImportAndForwardPoolVoice() {
        val activity = open()
        click(activity, R.id.btnSyncChat)
        assertEquals("拉取到 2 条聊天语音", ShadowToast.getTextOfLatestToast())
        // Row 1 of the synced chat voices; the label shows its name and duration.
        activity.row(R.id.rvChatVoices, 1).performClick()
        assertEquals("已选：赵会计的语音（3秒）", selected(activity))

        click(activity, R.id.btnImportPool)
        assertEquals("已存进共享库：赵会计的语音", ShadowToast.getTextOfLatestToast())
        // After the import, the pool holds one voice and the selection is kept, now pointing at
        // the pool copy. The forward below is logged as a pool voice, not a chat voice.
        assertEquals(1, poolSize(activity))
        assertEquals("已选：赵会计的语音（3秒）", selected(activity))

        // Tapping a contact sends straight away; there is no separate send step.
        activity.row(R.id.rvContacts, 1).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "已转发给 赵会计" }
        assertEquals(listOf("销售部-小王 把共享库语音「赵会计的语音」 发给了赵会计"), server.sends)
    }

    @Test
    fun forwardsSelectedChatVoice() {
        val activity = open()
        click(activity, R.id.btnSyncChat)
        activity.row(R.id.rvChatVoices, 0).performClick()
        activity.row(R.id.rvContacts, 0).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "已转发给 李经理" }
        assertEquals(listOf("销售部-小王 把聊天语音「李经理的语音」 发给了李经理"), server.sends)
    }

    @Test
    fun uploadsPickedAudioIntoPool() {
        val activity = open()
        activity.findViewById<View>(R.id.btnUpload).performClick()
        // 1600 bytes; the selection label is expected to read 1 second for this file.
        pickFile(activity, "周会.amr", ByteArray(1600) { 1 })
        idleUntil { ShadowToast.getTextOfLatestToast() == "已上传：周会.amr" }
        assertEquals(1, poolSize(activity))
        assertEquals("已选：周会.amr（1秒）", selected(activity))
    }

    @Test
    fun uploadsFilePickedBeforeRecreate() {
        pickSalesAccount()
        val first = Robolectric.buildActivity(VoicePoolActivity::class.java).setup()
        first.get().row(R.id.rvContacts, 0)
        first.get().findViewById<View>(R.id.btnUpload).performClick()
        val state = Bundle()
        // The state is saved after the picker was opened, so the new instance must still take the
        // picker's result.
        first.pause().stop().saveInstanceState(state).destroy()
        // As on a device, the new instance gets the picker's result before its pool load returns.
        val next = Robolectric.buildActivity(VoicePoolActivity::class.java).create(state)
        pickFile(next.get(), "周会.amr", ByteArray(1600) { 1 })
        next.start().postCreate(state).resume().visible()
        idleUntil { ShadowToast.getTextOfLatestToast() == "已上传：周会.amr" }
        // The upload ran and its file was selected, even though the result arrived before the new
        // instance was started.
        assertEquals("已选：周会.amr（1秒）", selected(next.get()))
    }

    @Test
    fun nothingSelected() {
        val activity = open()
        activity.row(R.id.rvContacts, 0).performClick()
        // Tapping a contact with nothing selected only shows voice_pool_pick_first, and nothing is
        // sent.
        assertEquals(app.getString(R.string.voice_pool_pick_first), ShadowToast.getTextOfLatestToast())
        click(activity, R.id.btnImportPool)
        // Importing needs a selected chat voice; with none selected, only the
        // voice_pool_import_need_chat toast appears.
        assertEquals(app.getString(R.string.voice_pool_import_need_chat), ShadowToast.getTextOfLatestToast())
        assertTrue(server.sends.isEmpty())
    }
}
