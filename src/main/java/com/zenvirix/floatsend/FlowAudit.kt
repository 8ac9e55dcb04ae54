/*
 * Writes flow steps at info level and failures at error level under one shared Logcat tag. Error
 * details are passed through UserMsg.friendly first.
 */
package com.zenvirix.floatsend

import android.util.Log

/**
 * 转发链路审计日志：Logcat 过滤「企微转发」可查看每步结果。
 */
object FlowAudit {
    private const val TAG = "企微转发"

    fun step(what: String, detail: String = "") {
        val msg = if (detail.isEmpty()) what else "$what · $detail"
        Log.i(TAG, msg)
    }

    fun error(what: String, detail: String) {
        Log.e(TAG, "$what · ${UserMsg.friendly(detail)}")
    }
}
