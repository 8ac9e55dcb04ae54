/*
 * Lets the user pick a voice clip, either from chat voices fetched from the server or from a
 * shared pool, and forward it to a contact. The same screen can also copy a chat voice into the
 * pool or upload a local audio file into it. All network calls run one at a time on a single
 * background thread, and their results come back through runOnUiThread, which first checks whether
 * the screen is finishing or destroyed. One atomic busy flag guards every action that changes the
 * list, the selection or the server: compareAndSet claims it, and setBusy(false) or clearBusySafe
 * releases it. At most one of selectedChat and selectedPool is non-null at a time.
 */
package com.zenvirix.floatsend

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** 共享语音库：拉取聊天语音、存进共享库或上传，再转发给联系人 */
class VoicePoolActivity : AppCompatActivity() {

    /**
     * Tasks run one after another in the order they were submitted. For example, onCreate queues
     * the pool fetch and then the contacts fetch, so the contacts request starts only after the
     * pool request returns.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Built on first access, which happens inside an executor task.
     */
    private val api by lazy { ApiClient(this) }
    private var poolAdapter: VoicePoolAdapter? = null
    private var chatAdapter: ChatVoiceAdapter? = null
    /**
     * Assigned in onCreate after the account check. When onCreate redirects and returns early,
     * none of these are set, and onDestroy touches only the executor.
     */
    private lateinit var rvVoices: RecyclerView
    private lateinit var rvChatVoices: RecyclerView
    private lateinit var rvContacts: RecyclerView
    private lateinit var tvAccount: TextView
    private lateinit var tvSelectedVoice: TextView
    private lateinit var progress: ProgressBar
    private lateinit var busyMask: View
    private lateinit var btnSyncChat: Button
    private lateinit var btnImportPool: Button
    private lateinit var btnUpload: Button
    private lateinit var btnRefresh: Button
    private lateinit var btnClose: Button
    /** 防止重复触发拉取/转发 */
    private val busy = AtomicBoolean(false)
    /**
     * Every tap handler, sync, import and upload sets one of these two and clears the other, so
     * updateSelectedVoiceUi never sees both set.
     */
    private var selectedPool: VoicePoolItem? = null
    private var selectedChat: ChatVoiceItem? = null
    /**
     * Replaced only after a successful fetch. A failed fetch leaves the previous list and adapter
     * in place.
     */
    private var poolVoices: List<VoicePoolItem> = emptyList()
    private var chatVoices: List<ChatVoiceItem> = emptyList()
    /** A file picked while busy, e.g. during a recreated screen's first pool load */
    private var pendingUpload: Pair<Uri, String>? = null

    /**
     * Registered as a field initializer because an activity-result launcher must be registered
     * before the activity starts.
     */
    private val pickUpload: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri == null) return@registerForActivityResult
            try {
                // Some providers cannot grant persistable access. The SecurityException is
                // ignored, and the upload goes ahead with the temporary read grant from the
                // picker.
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: SecurityException) {}
            // If another task holds the busy flag, uploadVoice stores this pick in pendingUpload
            // instead of dropping it.
            uploadVoice(uri, queryName(uri))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before setContentView, so no view field is initialised on this path.
        if (!Prefs.isAccountReady(this)) {
            FlowAudit.error("打开共享语音库失败", "还没选企业微信账号")
            Toast.makeText(this, getString(R.string.send_need_account), Toast.LENGTH_LONG).show()
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
            return
        }
        setContentView(R.layout.activity_voice_pool)

        rvVoices = findViewById(R.id.rvVoices)
        rvChatVoices = findViewById(R.id.rvChatVoices)
        rvContacts = findViewById(R.id.rvContacts)
        tvAccount = findViewById(R.id.tvAccount)
        tvSelectedVoice = findViewById(R.id.tvSelectedVoice)
        progress = findViewById(R.id.progress)
        busyMask = findViewById(R.id.busyMask)
        btnSyncChat = findViewById(R.id.btnSyncChat)
        btnImportPool = findViewById(R.id.btnImportPool)
        btnUpload = findViewById(R.id.btnUpload)
        btnRefresh = findViewById(R.id.btnRefresh)
        btnClose = findViewById(R.id.btnClose)

        tvAccount.text = getString(R.string.sending_as, Prefs.selectedAccountName(this))
        FlowAudit.step("打开共享语音库", Prefs.selectedAccountName(this))
        rvVoices.layoutManager = LinearLayoutManager(this)
        rvChatVoices.layoutManager = LinearLayoutManager(this)
        rvContacts.layoutManager = LinearLayoutManager(this)
        // Binds both lists while they are still empty, so each adapter exists before any tap
        // handler calls setSelectedId on it.
        bindChatList()
        bindPoolList()

        btnSyncChat.setOnClickListener { syncChatVoices() }
        btnImportPool.setOnClickListener { importSelectedChat() }
        btnUpload.setOnClickListener {
            // This check refuses to open the picker while busy. If a task starts while the picker
            // is already open, uploadVoice queues the chosen file instead.
            if (busy.get()) return@setOnClickListener
            pickUpload.launch(arrayOf("audio/*", "*/*"))
        }
        // Refresh reloads only the pool. Contacts are fetched once, from onCreate.
        btnRefresh.setOnClickListener { loadPoolVoices() }
        btnClose.setOnClickListener { finish() }

        // The pool load claims the busy flag and the contacts load does not. Both run on the same
        // executor, so they never overlap.
        loadPoolVoices()
        loadContacts()
    }

    private var contacts: List<ContactItem> = emptyList()

    /**
     * This is the only place the buttons are re-enabled. Every path that claims the flag must end
     * here or in clearBusySafe. Releasing the flag starts a pending upload.
     */
    private fun setBusy(value: Boolean) {
        // The flag is cleared before the pending check. That lets the pending uploadVoice claim it
        // again with compareAndSet, and the buttons are then disabled once more inside that call.
        busy.set(value)
        progress.visibility = if (value) View.VISIBLE else View.GONE
        busyMask.visibility = if (value) View.VISIBLE else View.GONE
        btnSyncChat.isEnabled = !value
        btnImportPool.isEnabled = !value
        btnUpload.isEnabled = !value
        btnRefresh.isEnabled = !value
        btnClose.isEnabled = !value
        // pendingUpload is cleared before the call. If uploadVoice cannot claim the flag, it
        // stores the pick again rather than losing it.
        if (!value) pendingUpload?.let { pendingUpload = null; uploadVoice(it.first, it.second) }
    }

    private fun clearBusySafe() {
        // Once the screen is going away, only the flag is reset. The views are left alone and any
        // pending upload is not started.
        if (isFinishing || isDestroyed) {
            busy.set(false)
            return
        }
        setBusy(false)
    }

    private fun syncChatVoices() {
        if (!busy.compareAndSet(false, true)) return
        // compareAndSet has already claimed the flag, so a second tap that lands before the
        // buttons are disabled returns there. setBusy(true) sets the flag again and locks the UI.
        setBusy(true)
        FlowAudit.step("开始拉取聊天语音")
        // The outer try catches execute throwing, which happens once the executor has been shut
        // down. The flag is then released here because no task will release it.
        try {
        executor.execute {
            try {
                chatVoices = api.fetchChatVoices()
            } catch (e: Exception) {
                FlowAudit.error("拉取聊天语音失败", e.message ?: "")
                runOnUiThread {
                    if (isFinishing || isDestroyed) {
                        busy.set(false)
                        return@runOnUiThread
                    }
                    setBusy(false)
                    Toast.makeText(this, getString(R.string.voice_pool_sync_fail, UserMsg.from(e)), Toast.LENGTH_LONG).show()
                }
                return@execute
            }
            runOnUiThread {
                if (isFinishing || isDestroyed) {
                    busy.set(false)
                    return@runOnUiThread
                }
                // A sync always drops the chat selection. A pool refresh, by contrast, keeps its
                // selection when the id is still present.
                selectedChat = null
                bindChatList()
                updateSelectedVoiceUi()
                // The flag is released after the chat list is rebound, so a pending upload starts
                // with the new chat list already in place.
                setBusy(false)
                if (chatVoices.isEmpty()) {
                    Toast.makeText(this, R.string.voice_pool_chat_empty, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, getString(R.string.voice_pool_sync_ok, chatVoices.size), Toast.LENGTH_SHORT).show()
                }
                FlowAudit.step("聊天语音已拉取", "共${chatVoices.size}条")
            }
        }
        } catch (e: Exception) {
            setBusy(false)
            Toast.makeText(this, getString(R.string.err_sync_start), Toast.LENGTH_SHORT).show()
        }
    }

    private fun loadPoolVoices() {
        if (!busy.compareAndSet(false, true)) return
        setBusy(true)
        FlowAudit.step("刷新共享库")
        try {
        executor.execute {
            try {
                poolVoices = api.fetchVoicePool()
            } catch (e: Exception) {
                FlowAudit.error("读取共享库失败", e.message ?: "")
                runOnUiThread {
                    if (isFinishing || isDestroyed) {
                        busy.set(false)
                        return@runOnUiThread
                    }
                    setBusy(false)
                    Toast.makeText(this, getString(R.string.voice_pool_load_fail, UserMsg.from(e)), Toast.LENGTH_LONG).show()
                }
                return@execute
            }
            runOnUiThread {
                if (isFinishing || isDestroyed) {
                    busy.set(false)
                    return@runOnUiThread
                }
                // Example: with id 7 selected, a new list with ids {3, 7} keeps the selection and
                // a list with {3, 5} drops it. The old selectedPool object is kept rather than
                // replaced by the one from the new list.
                val selectedId = selectedPool?.id
                if (selectedId != null && poolVoices.none { it.id == selectedId }) selectedPool = null
                bindPoolList()
                updateSelectedVoiceUi()
                setBusy(false)
                FlowAudit.step("共享库已加载", "共${poolVoices.size}条")
            }
        }
        } catch (e: Exception) {
            setBusy(false)
            Toast.makeText(this, getString(R.string.err_load_pool), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs without the busy flag. Contact taps go to forwardTo, which checks the flag itself. On
     * failure rvContacts gets no adapter and shows nothing.
     */
    private fun loadContacts() {
        FlowAudit.step("读取联系人", Prefs.selectedAccountName(this))
        executor.execute {
            try {
                contacts = api.fetchContacts()
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    rvContacts.adapter = ContactAdapter(contacts, null) { contact -> forwardTo(contact) }
                    FlowAudit.step("联系人已加载", "共${contacts.size}人")
                }
            } catch (e: Exception) {
                FlowAudit.error("读取联系人失败", e.message ?: "")
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    Toast.makeText(
                        this,
                        getString(R.string.load_contacts_fail, UserMsg.from(e)),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun bindChatList() {
        // Passing the current selected id keeps the highlight after a rebind. Taps are ignored
        // while a task holds the busy flag.
        chatAdapter = ChatVoiceAdapter(chatVoices, selectedChat?.id) { item ->
            if (busy.get()) return@ChatVoiceAdapter
            selectedChat = item
            selectedPool = null
            // Updates the highlight in place on both adapters instead of rebinding either list.
            chatAdapter?.setSelectedId(item.id)
            poolAdapter?.setSelectedId(null)
            updateSelectedVoiceUi()
            FlowAudit.step("选中聊天语音", item.name)
            Toast.makeText(this, getString(R.string.voice_pool_picked, item.name), Toast.LENGTH_SHORT).show()
        }
        rvChatVoices.adapter = chatAdapter
    }

    private fun bindPoolList() {
        poolAdapter = VoicePoolAdapter(poolVoices, selectedPool?.id) { item ->
            if (busy.get()) return@VoicePoolAdapter
            selectedPool = item
            selectedChat = null
            poolAdapter?.setSelectedId(item.id)
            chatAdapter?.setSelectedId(null)
            updateSelectedVoiceUi()
            FlowAudit.step("选中共享库语音", item.name)
            Toast.makeText(this, getString(R.string.voice_pool_picked, item.name), Toast.LENGTH_SHORT).show()
        }
        rvVoices.adapter = poolAdapter
    }

    /**
     * Clears only the chat side. Callers set selectedPool themselves.
     */
    private fun clearChatSelectionVisual() {
        selectedChat = null
        chatAdapter?.setSelectedId(null)
    }

    internal fun forwardTo(contact: ContactItem) {
        if (busy.get()) return
        // Captured into locals, so the background task uses the selection as it was at tap time
        // and Kotlin can smart-cast the values.
        val chat = selectedChat
        val pool = selectedPool
        if (chat == null && pool == null) {
            Toast.makeText(this, R.string.voice_pool_pick_first, Toast.LENGTH_SHORT).show()
            return
        }
        // A chat voice needs both a non-blank fileId and a non-blank fileAesKey. A pool voice only
        // needs to be selected.
        if (chat != null && (chat.fileId.isBlank() || chat.fileAesKey.isBlank())) {
            Toast.makeText(this, R.string.voice_pool_voice_invalid, Toast.LENGTH_SHORT).show()
            return
        }
        // These toasts appear without claiming the flag. Only a request that passes validation
        // locks the UI.
        if (!busy.compareAndSet(false, true)) return
        setBusy(true)
        if (chat != null) {
            FlowAudit.step("开始转发语音", "聊天语音「${chat.name}」→ ${contact.name}")
        } else {
            // pool is non-null here because the earlier check returned when both chat and pool
            // were null.
            FlowAudit.step("开始转发语音", "共享库「${pool!!.name}」→ ${contact.name}")
        }
        try {
        executor.execute {
            try {
                val result = if (chat != null) {
                    api.sendChatVoice(chat, contact.userId)
                } else {
                    api.sendPooledVoice(pool!!.id, contact.userId)
                }
                FlowAudit.step("语音转发成功", UserMsg.friendly(result))
                runOnUiThread {
                    // The flag is released before the isFinishing check, so it is reset even when
                    // the toast is skipped.
                    clearBusySafe()
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    Toast.makeText(this, getString(R.string.voice_pool_sent, contact.name), Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                FlowAudit.error("语音转发失败", e.message ?: "")
                runOnUiThread {
                    clearBusySafe()
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    Toast.makeText(this, getString(R.string.send_fail, UserMsg.from(e)), Toast.LENGTH_LONG).show()
                }
            }
        }
        } catch (e: Exception) {
            setBusy(false)
            Toast.makeText(this, getString(R.string.err_send), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * No busy.get() check comes before the toasts. The compareAndSet below is what blocks a
     * second run.
     */
    private fun importSelectedChat() {
        // Applies the same chat-voice validity rule as forwardTo before any network work.
        val chat = selectedChat
        if (chat == null) {
            Toast.makeText(this, R.string.voice_pool_import_need_chat, Toast.LENGTH_SHORT).show()
            return
        }
        if (chat.fileId.isBlank() || chat.fileAesKey.isBlank()) {
            Toast.makeText(this, R.string.voice_pool_voice_invalid, Toast.LENGTH_SHORT).show()
            return
        }
        if (!busy.compareAndSet(false, true)) return
        setBusy(true)
        FlowAudit.step("开始存进共享库", chat.name)
        try {
        executor.execute {
            try {
                // The import and the follow-up pool fetch are separate calls. A failed fetch does
                // not turn a successful import into an error.
                val item = api.importChatVoice(chat)
                FlowAudit.step("已存进共享库", item.name)
                // 刷新失败时只展示刚存入的这一条
                val refreshed = try {
                    api.fetchVoicePool()
                } catch (_: Exception) {
                    listOf(item)
                }
                runOnUiThread {
                    // Releasing the flag here may start a pending upload. That upload's network
                    // work is queued behind this task, so its list update always comes after this
                    // one.
                    clearBusySafe()
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    // Example: refreshed ids {1, 2} and new item 9 give {9, 1, 2}. The fallback
                    // list already contains the item, so it is used as it is.
                    poolVoices = if (refreshed.any { it.id == item.id }) refreshed else listOf(item) + refreshed
                    // The newly imported voice becomes the selection, and any chat selection is
                    // cleared.
                    selectedPool = item
                    clearChatSelectionVisual()
                    bindPoolList()
                    updateSelectedVoiceUi()
                    Toast.makeText(this, getString(R.string.voice_pool_import_ok, item.name), Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                FlowAudit.error("存进共享库失败", e.message ?: "")
                runOnUiThread {
                    clearBusySafe()
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    Toast.makeText(this, getString(R.string.voice_pool_import_fail, UserMsg.from(e)), Toast.LENGTH_LONG).show()
                }
            }
        }
        } catch (e: Exception) {
            setBusy(false)
            Toast.makeText(this, getString(R.string.err_import), Toast.LENGTH_SHORT).show()
        }
    }

    private fun uploadVoice(uri: Uri, fileName: String) {
        // Only one pending pick is held, and a newer pick made while busy replaces it.
        if (!busy.compareAndSet(false, true)) {
            pendingUpload = uri to fileName
            return
        }
        setBusy(true)
        FlowAudit.step("开始上传语音", fileName)
        try {
        executor.execute {
            try {
                // The upload returns the new pool item, which is then merged into a fresh pool
                // fetch the same way as after an import.
                val item = api.uploadVoicePool(uri, fileName)
                FlowAudit.step("上传语音成功", item.name)
                // 刷新失败时只展示刚上传的这一条
                val refreshed = try {
                    api.fetchVoicePool()
                } catch (_: Exception) {
                    listOf(item)
                }
                runOnUiThread {
                    clearBusySafe()
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    // The new item is placed first when the refreshed list lacks it. For example,
                    // refreshed ids {4} and new item 6 give {6, 4}.
                    poolVoices = if (refreshed.any { it.id == item.id }) refreshed else listOf(item) + refreshed
                    selectedPool = item
                    clearChatSelectionVisual()
                    bindPoolList()
                    updateSelectedVoiceUi()
                    Toast.makeText(this, getString(R.string.voice_pool_upload_ok, item.name), Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                FlowAudit.error("上传语音失败", e.message ?: "")
                runOnUiThread {
                    clearBusySafe()
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    Toast.makeText(this, getString(R.string.voice_pool_upload_fail, UserMsg.from(e)), Toast.LENGTH_LONG).show()
                }
            }
        }
        } catch (e: Exception) {
            setBusy(false)
            Toast.makeText(this, getString(R.string.err_upload), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Checks chat first, then pool. Because at most one is set, the order only decides which name
     * and duration fill the shared template.
     */
    private fun updateSelectedVoiceUi() {
        val chat = selectedChat
        val pool = selectedPool
        if (chat != null) {
            tvSelectedVoice.visibility = View.VISIBLE
            tvSelectedVoice.text = getString(R.string.voice_pool_selected, chat.name, chat.duration)
        } else if (pool != null) {
            tvSelectedVoice.visibility = View.VISIBLE
            tvSelectedVoice.text = getString(R.string.voice_pool_selected, pool.name, pool.duration)
        } else {
            tvSelectedVoice.visibility = View.GONE
        }
    }

    /**
     * Falls back to "voice" when the query returns no cursor, no row, no display-name column, or a
     * blank name.
     */
    private fun queryName(uri: Uri): String {
        var name = "voice"
        // use closes the cursor on every path, including when it has no rows.
        contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (idx >= 0) {
                    val n = c.getString(idx)
                    if (!n.isNullOrBlank()) name = n
                }
            }
        }
        return name
    }

    override fun onDestroy() {
        // shutdownNow interrupts the running task and discards queued ones. Callbacks already
        // posted to the UI thread still check isDestroyed before touching views.
        executor.shutdownNow()
        super.onDestroy()
    }
}
