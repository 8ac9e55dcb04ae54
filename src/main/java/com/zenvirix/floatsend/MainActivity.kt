/*
 * Drives the home screen: it checks the server's health, loads the account list, lets the user
 * keep one ready account in Prefs, and starts or stops FloatingService. Each network call runs on
 * one background thread and hands its result back with runOnUiThread, where the result is dropped
 * if the activity is already finishing or destroyed. The saved selection is checked against each
 * freshly loaded list before the adapter is built, so a removed or offline account is cleared
 * before the list shows it. Starting the ball needs both a ready saved account and the overlay
 * permission.
 */
package com.zenvirix.floatsend

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.Executors

/** 首页：服务器状态、选企业微信账号、开关悬浮球 */
class MainActivity : AppCompatActivity() {

    /**
     * One thread, so the health check and each account load run one at a time in the order they
     * were queued; pressing refresh several times queues more loads instead of running them side
     * by side.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Built on first use, which happens inside the first background task rather than on the UI
     * thread.
     */
    private val api by lazy { ApiClient(this) }

    private lateinit var tvStatus: TextView
    private lateinit var tvSelectedAccount: TextView
    private lateinit var progressAccounts: ProgressBar
    private lateinit var rvWecomAccounts: RecyclerView
    /**
     * Null until the first successful load, then replaced by a new adapter on every later load;
     * pickAccount moves the highlight through it.
     */
    private var accountAdapter: WeComAccountAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tvStatus = findViewById(R.id.tvStatus)
        tvSelectedAccount = findViewById(R.id.tvSelectedAccount)
        progressAccounts = findViewById(R.id.progressAccounts)
        rvWecomAccounts = findViewById(R.id.rvWecomAccounts)
        rvWecomAccounts.layoutManager = LinearLayoutManager(this)

        findViewById<Button>(R.id.btnRefreshAccounts).setOnClickListener { loadAccounts() }
        findViewById<Button>(R.id.btnOverlay).setOnClickListener { startBall() }
        findViewById<Button>(R.id.btnStop).setOnClickListener {
            stopService(Intent(this, FloatingService::class.java))
            FlowAudit.step("关闭悬浮球")
            Toast.makeText(this, R.string.float_stopped, Toast.LENGTH_SHORT).show()
        }

        FlowAudit.step("打开首页", Prefs.server(this))
        // Shows the saved selection at once, before any background work has answered;
        // checkSavedAccount corrects it after the list arrives.
        updateSelectedUi()
        // Queued before loadAccounts on the single thread, so the health check runs first.
        checkServer()
        loadAccounts()
    }

    private fun checkServer() {
        tvStatus.setText(R.string.status_checking)
        executor.execute {
            // Any exception counts as an unhealthy server, the same as pingHealth returning false;
            // only the message is logged.
            val ok = try {
                api.pingHealth()
            } catch (e: Exception) {
                FlowAudit.error("检查服务器失败", e.message ?: "")
                false
            }
            runOnUiThread {
                // The result may arrive after the user has left the screen, so views of a
                // finishing or destroyed activity are not touched.
                if (isFinishing || isDestroyed) return@runOnUiThread
                tvStatus.setText(if (ok) R.string.status_ok else R.string.status_fail)
            }
        }
    }

    private fun loadAccounts() {
        progressAccounts.visibility = View.VISIBLE
        FlowAudit.step("读取企业微信账号")
        executor.execute {
            try {
                val accounts = api.fetchWecomAccounts()
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    progressAccounts.visibility = View.GONE
                    // An empty list still goes on to build an adapter. Rows from an earlier load
                    // are cleared, and any saved selection is dropped as removed.
                    if (accounts.isEmpty()) {
                        Toast.makeText(this, R.string.accounts_empty, Toast.LENGTH_LONG).show()
                    }
                    // This must run before the adapter is built, because the next line reads
                    // Prefs.selectedAccountId; a selection cleared here is therefore not
                    // highlighted.
                    checkSavedAccount(accounts)
                    accountAdapter = WeComAccountAdapter(accounts, Prefs.selectedAccountId(this)) { pickAccount(it) }
                    rvWecomAccounts.adapter = accountAdapter
                    FlowAudit.step("账号已加载", "共${accounts.size}个")
                }
            } catch (e: Exception) {
                FlowAudit.error("读取企业微信账号失败", e.message ?: "")
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    progressAccounts.visibility = View.GONE
                    Toast.makeText(this, getString(R.string.load_accounts_fail, UserMsg.from(e)), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /** 之前选的账号已移除或掉线就清掉，否则按最新名字再存一次 */
    private fun checkSavedAccount(accounts: List<WeComAccountItem>) {
        val savedId = Prefs.selectedAccountId(this)
        // With nothing saved there is nothing to check, and the selected-account text is left
        // untouched as well.
        if (savedId.isBlank()) return
        val current = accounts.firstOrNull { it.id == savedId }
        if (current == null) {
            Prefs.clearSelectedAccount(this)
            Toast.makeText(this, R.string.account_removed, Toast.LENGTH_LONG).show()
        } else if (!current.apiReady) {
            Prefs.clearSelectedAccount(this)
            Toast.makeText(this, R.string.account_offline_cleared, Toast.LENGTH_LONG).show()
        } else {
            // Saving again refreshes the stored name: a selection saved as "旧名字" under id
            // acc-sales reads back with the name the list now gives.
            Prefs.saveSelectedAccount(this, current.id, current.name, true)
        }
        updateSelectedUi()
    }

    private fun pickAccount(item: WeComAccountItem) {
        // Offline rows can be tapped but not chosen. The toast shows the account's hint, or its
        // status text when the hint is blank, and the saved selection stays as it was.
        if (!item.apiReady) {
            val tip = UserMsg.friendlyAccountTip(item.hint, item.statusText)
            FlowAudit.error("账号暂不可用", tip)
            Toast.makeText(this, getString(R.string.account_unavailable, tip), Toast.LENGTH_LONG).show()
            return
        }
        Prefs.saveSelectedAccount(this, item.id, item.name, true)
        // Moves the highlight in place instead of rebuilding the list.
        accountAdapter?.setSelectedId(item.id)
        updateSelectedUi()
        FlowAudit.step("选中账号", item.name)
        Toast.makeText(this, R.string.account_picked, Toast.LENGTH_SHORT).show()
    }

    private fun updateSelectedUi() {
        tvSelectedAccount.text = if (Prefs.selectedAccountId(this).isBlank()) {
            getString(R.string.account_not_selected)
        } else {
            getString(R.string.account_selected, Prefs.selectedAccountName(this))
        }
    }

    private fun startBall() {
        // This gate comes before the permission check, so a user with no ready account is not sent
        // to the overlay settings.
        if (!Prefs.isAccountReady(this)) {
            Toast.makeText(this, R.string.refresh_accounts_first, Toast.LENGTH_LONG).show()
            return
        }
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, R.string.overlay_need, Toast.LENGTH_LONG).show()
            // Opens the overlay settings for this package and returns; the user must press the
            // button again after granting the permission.
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            return
        }
        // This is a foreground-service start, so FloatingService must move to the foreground soon
        // after it starts.
        startForegroundService(Intent(this, FloatingService::class.java))
        FlowAudit.step("开启悬浮球", Prefs.selectedAccountName(this))
        Toast.makeText(this, R.string.float_started, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        // Interrupts the running task and drops any queued ones; a result already posted to the UI
        // thread is still caught by the isFinishing/isDestroyed checks.
        executor.shutdownNow()
        super.onDestroy()
    }
}
