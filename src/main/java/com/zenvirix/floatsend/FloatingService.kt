/*
 * Runs a foreground service that draws a draggable overlay ball over other apps and turns touches
 * on it into navigation. onCreate posts the ongoing notification and adds the ball, onStartCommand
 * only refreshes the notification, and onDestroy removes the ball. The touch listener shares drag
 * state between DOWN, MOVE and UP events: dragging moves the window, a short tap opens the send
 * screen, and a hold of 500 ms or more opens the shared voice pool. Both targets first check the
 * account in Prefs and send the user to MainActivity when it is not ready.
 */
package com.zenvirix.floatsend

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.core.app.NotificationCompat

import kotlin.math.abs

class FloatingService : Service() {

    private var windowManager: WindowManager? = null
    /**
     * A non-null ballView marks the overlay as attached; showBall and removeBall use it as the
     * guard.
     */
    private var ballView: View? = null
    private var params: WindowManager.LayoutParams? = null

    /**
     * The overlay position at ACTION_DOWN. MOVE adds finger offsets to these, not to the live
     * position, so the offsets never accumulate.
     */
    private var startX = 0
    private var startY = 0
    private var downX = 0f
    private var downY = 0f
    /**
     * Set once the finger travels more than 8 px on either axis. A moved gesture opens nothing on
     * release.
     */
    private var moved = false
    private var downAt = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        FlowAudit.step("悬浮球服务已启动")
        startFloatingForeground()
        showBall()
    }

    /** API 29+ 启动前台服务时带上服务类型 */
    private fun startFloatingForeground() {
        val notice = buildNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Id 1 is also used by onStartCommand, so both calls target the same notification.
            startForeground(1, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            @Suppress("DEPRECATION")
            startForeground(1, notice)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 每次拉起都刷新通知
        val nm = getSystemService(NotificationManager::class.java)
        // This replaces the foreground notification, for example to show a newly selected account
        // name.
        nm.notify(1, buildNotification())
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and showBall again.
        return START_STICKY
    }

    override fun onDestroy() {
        removeBall()
        FlowAudit.step("悬浮球服务已关闭")
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val channelId = "float_ball"
        // Creating a channel with an id that already exists keeps that single channel, so building
        // it on every call is allowed.
        val ch = NotificationChannel(
            channelId,
            getString(R.string.float_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(ch)

        val accountName = Prefs.selectedAccountName(this).ifEmpty {
            getString(R.string.float_notification_no_account)
        }

        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE stops the receiver of the
        // PendingIntent from altering the wrapped intent.
        val pi = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )

        return NotificationCompat.Builder(this, channelId)
            .setContentTitle(getString(R.string.float_notification_title))
            .setContentText(getString(R.string.float_notification_text, accountName))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
    }

    private fun showBall() {
        // Prevents adding a second overlay when the ball is already on screen.
        if (ballView != null) return

        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        ballView = LayoutInflater.from(this).inflate(R.layout.floating_ball, null)

        // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission. FLAG_NOT_FOCUSABLE
        // leaves key input with the app underneath.
        params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            // With TOP|START gravity, x and y are offsets from the top-left corner, so the ball
            // starts 50 px right and 200 px down.
            gravity = Gravity.TOP or Gravity.START
            x = 50
            y = 200
        }

        ballView?.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    startX = params!!.x
                    startY = params!!.y
                    moved = false
                    downAt = System.currentTimeMillis()
                }
                MotionEvent.ACTION_MOVE -> {
                    // Example: DOWN at rawX 100 and MOVE at rawX 105 gives dx 5. That is under the
                    // 8 px threshold, so the gesture still counts as a tap, although the window
                    // follows by 5 px.
                    val dx = (event.rawX - downX).toInt()
                    val dy = (event.rawY - downY).toInt()
                    if (abs(dx) > 8 || abs(dy) > 8) moved = true
                    params!!.x = startX + dx
                    params!!.y = startY + dy
                    try {
                        windowManager?.updateViewLayout(ballView, params)
                    } catch (_: Exception) {
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // 长按打开共享语音库，轻点打开发送页
                    if (!moved) {
                        // Example: a release 600 ms after DOWN opens the voice pool, while one
                        // after 300 ms opens the send panel.
                        if (System.currentTimeMillis() - downAt >= 500L) {
                            openVoicePool()
                        } else {
                            openSendPanel()
                        }
                    }
                }
            }
            // Consuming every event keeps DOWN, MOVE and UP all arriving at this listener.
            true
        }

        windowManager?.addView(ballView, params)
    }

    private fun openVoicePool() {
        if (!Prefs.isAccountReady(this)) {
            FlowAudit.error("打开共享语音库失败", "还没选企业微信账号")
            Toast.makeText(this, getString(R.string.send_need_account), Toast.LENGTH_LONG).show()
            val i = Intent(this, MainActivity::class.java)
            // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(i)
            return
        }
        FlowAudit.step("从悬浮球打开共享语音库", Prefs.selectedAccountName(this))
        val intent = Intent(this, VoicePoolActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    private fun openSendPanel() {
        if (!Prefs.isAccountReady(this)) {
            FlowAudit.error("打开发送页失败", "还没选企业微信账号")
            Toast.makeText(this, getString(R.string.send_need_account), Toast.LENGTH_LONG).show()
            val i = Intent(this, MainActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(i)
            return
        }
        FlowAudit.step("从悬浮球打开发送页", Prefs.selectedAccountName(this))
        val intent = Intent(this, SendActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    private fun removeBall() {
        try {
            ballView?.let { windowManager?.removeView(it) }
        } catch (_: Exception) {
        }
        // Clearing the reference lets a later showBall attach a fresh overlay.
        ballView = null
    }
}
