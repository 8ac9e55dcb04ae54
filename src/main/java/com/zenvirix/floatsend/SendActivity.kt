/*
 * Lets the user pick a file through the system document picker, pick one contact from a list
 * fetched through ApiClient, and send that file to the contact. Network work runs on one
 * background thread, and results come back to the UI thread through runOnUiThread. A shared
 * AtomicBoolean busy gate is claimed with compareAndSet before each background job and released
 * when it ends, and it blocks taps on the buttons and the list while a load or send runs. Sending
 * needs both pickedUri and selected to be set, and a successful send closes the screen.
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
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** 一个页面里发消息：选文件、选联系人、发送。 */
class SendActivity : AppCompatActivity() {

    /**
     * A single worker thread, so contact loading and sending never run at the same time; onDestroy
     * shuts it down.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val api by lazy { ApiClient(this) }
    /**
     * True while a background job is in flight. Every click handler checks it first, and
     * loadContacts and doSend claim it atomically so only one job can start.
     */
    private val busy = AtomicBoolean(false)

    private lateinit var rv: RecyclerView
    private lateinit var tvFile: TextView
    private lateinit var tvAccount: TextView
    private lateinit var progress: ProgressBar
    private lateinit var busyMask: View
    private lateinit var btnPickLocal: Button
    private lateinit var btnPickRecent: Button
    private lateinit var btnSend: Button
    private lateinit var btnVoicePool: Button
    private lateinit var btnClose: Button

    private var contacts: List<ContactItem> = emptyList()
    private var selected: ContactItem? = null
    private var pickedUri: Uri? = null
    private var pickedName = ""
    private var contactAdapter: ContactAdapter? = null

    /**
     * Receives the OpenDocument result. A null uri means the user cancelled, and the previous pick
     * is kept.
     */
    private val pickFile: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        // Persisting read access keeps the URI readable beyond the temporary grant. A provider
        // that refuses throws SecurityException, which is ignored so the pick still goes through.
        try {
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: SecurityException) {
        }
        pickedUri = uri
        pickedName = queryName(uri)
        tvFile.text = getString(R.string.file_picked, pickedName)
        FlowAudit.step("已选文件", pickedName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked before setContentView, so on this path no lateinit view is assigned; finish plus
        // return stops the rest of onCreate from touching them.
        if (!Prefs.isAccountReady(this)) {
            FlowAudit.error("打开发送页失败", "还没选企业微信账号")
            Toast.makeText(this, getString(R.string.send_need_account), Toast.LENGTH_LONG).show()
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
            return
        }
        setContentView(R.layout.activity_send)

        rv = findViewById(R.id.rvContacts)
        tvFile = findViewById(R.id.tvFile)
        tvAccount = findViewById(R.id.tvAccount)
        progress = findViewById(R.id.progress)
        busyMask = findViewById(R.id.busyMask)
        btnPickLocal = findViewById(R.id.btnPickLocal)
        btnPickRecent = findViewById(R.id.btnPickRecent)
        btnSend = findViewById(R.id.btnSend)
        btnVoicePool = findViewById(R.id.btnVoicePool)
        btnClose = findViewById(R.id.btnClose)

        tvAccount.text = getString(R.string.sending_as, Prefs.selectedAccountName(this))

        FlowAudit.step("打开发送页", Prefs.selectedAccountName(this))

        rv.layoutManager = LinearLayoutManager(this)
        loadContacts()

        btnPickLocal.setOnClickListener {
            if (busy.get()) return@setOnClickListener
            pickFile.launch(arrayOf("audio/*", "video/*", "application/*", "*/*"))
        }
        // 最近录音：只在音频和视频文件里选
        btnPickRecent.setOnClickListener {
            if (busy.get()) return@setOnClickListener
            pickFile.launch(arrayOf("audio/*", "video/*"))
        }
        btnSend.setOnClickListener { doSend() }
        btnVoicePool.setOnClickListener {
            if (busy.get()) return@setOnClickListener
            startActivity(Intent(this, VoicePoolActivity::class.java))
        }
        btnClose.setOnClickListener {
            if (busy.get()) return@setOnClickListener
            finish()
        }
    }

    /**
     * setBusy(false) is what releases the gate that callers claimed with compareAndSet. It touches
     * views, so it must run on the UI thread.
     */
    private fun setBusy(value: Boolean) {
        busy.set(value)
        progress.visibility = if (value) View.VISIBLE else View.GONE
        busyMask.visibility = if (value) View.VISIBLE else View.GONE
        btnPickLocal.isEnabled = !value
        btnPickRecent.isEnabled = !value
        btnSend.isEnabled = !value
        btnVoicePool.isEnabled = !value
        btnClose.isEnabled = !value
    }

    private fun loadContacts() {
        // If another job already holds the gate, this returns without loading.
        if (!busy.compareAndSet(false, true)) return
        setBusy(true)
        FlowAudit.step("读取联系人", Prefs.selectedAccountName(this))
        try {
            executor.execute {
            try {
                contacts = api.fetchContacts()
                runOnUiThread {
                    // When the screen is going away, only the flag is cleared and views are left
                    // alone.
                    if (isFinishing || isDestroyed) { busy.set(false); return@runOnUiThread }
                    setBusy(false)
                    if (contacts.isEmpty()) {
                        Toast.makeText(this, R.string.contacts_empty, Toast.LENGTH_LONG).show()
                    }
                    // The adapter is rebuilt with the current selection's userId, so a reload
                    // keeps the highlight. Taps are ignored while busy.
                    contactAdapter = ContactAdapter(contacts, selected?.userId) { c ->
                        if (busy.get()) return@ContactAdapter
                        selected = c
                        contactAdapter?.setSelectedId(c.userId)
                        FlowAudit.step("选中联系人", c.name)
                        Toast.makeText(this, getString(R.string.target_picked, c.name), Toast.LENGTH_SHORT).show()
                    }
                    rv.adapter = contactAdapter
                    FlowAudit.step("联系人已加载", "共" + contacts.size + "人")
                }
            } catch (e: Exception) {
                FlowAudit.error("读取联系人失败", e.message ?: "")
                runOnUiThread {
                    if (isFinishing || isDestroyed) { busy.set(false); return@runOnUiThread }
                    setBusy(false)
                    Toast.makeText(
                        this,
                        getString(R.string.load_contacts_fail, UserMsg.from(e)),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            }
        } catch (e: Exception) {
            // Reached when execute itself throws, for example RejectedExecutionException after
            // shutdownNow. No background block will run to release the gate, so it is released
            // here.
            setBusy(false)
            Toast.makeText(this, getString(R.string.err_load_contacts), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Checks the file first, then the contact, then uploads on the worker thread. On success it
     * shows the friendly message and closes the screen. On failure it re-enables the controls so
     * the user can retry with the same picks.
     */
    private fun doSend() {
        // Copied to locals so the background block sends the uri and contact chosen at tap time,
        // even if the fields change later.
        val uri = pickedUri
        val target = selected
        if (uri == null) { Toast.makeText(this, R.string.pick_file_first, Toast.LENGTH_SHORT).show(); return }
        if (target == null) { Toast.makeText(this, R.string.pick_contact_first, Toast.LENGTH_SHORT).show(); return }
        if (!busy.compareAndSet(false, true)) return
        setBusy(true)
        FlowAudit.step("开始发送", "发给" + target.name + " · 文件=" + pickedName)

        try {
            executor.execute {
            try {
                val raw = api.sendMedia(uri, target.userId, pickedName)
                // Turns the raw server reply into the text shown in the success toast.
                val ok = UserMsg.friendly(raw)
                FlowAudit.step("发送成功", ok)
                runOnUiThread {
                    if (isFinishing || isDestroyed) { busy.set(false); return@runOnUiThread }
                    setBusy(false)
                    Toast.makeText(this, ok, Toast.LENGTH_LONG).show()
                    finish()
                }
            } catch (e: Exception) {
                FlowAudit.error("发送失败", e.message ?: "")
                runOnUiThread {
                    if (isFinishing || isDestroyed) { busy.set(false); return@runOnUiThread }
                    setBusy(false)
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
     * Reads OpenableColumns.DISPLAY_NAME from the first row of the provider's cursor. It falls
     * back to "file" when the query returns null, the cursor is empty, the column is missing, or
     * the name is null or blank; use closes the cursor.
     */
    private fun queryName(uri: Uri): String {
        var nameVal = "file"
        contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (idx >= 0) c.getString(idx)?.let { if (it.isNotBlank()) nameVal = it }
            }
        }
        return nameVal
    }

    override fun onDestroy() {
        // Interrupts a running fetch or send. A runOnUiThread callback that still arrives sees
        // isDestroyed and only clears busy.
        executor.shutdownNow()
        super.onDestroy()
    }
}
