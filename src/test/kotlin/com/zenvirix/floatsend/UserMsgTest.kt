/*
 * Checks that UserMsg replaces raw error text with short messages and cuts long text to 120
 * characters plus an ellipsis. It also checks that an account tip prefers the hint over the status
 * text, with a fixed fallback when both are blank.
 */
package com.zenvirix.floatsend

import org.junit.Assert.assertEquals
import org.junit.Test

class UserMsgTest {
    @Test
    fun technicalTextBecomesPlainChinese() {
        assertEquals("出了点问题，请稍后再试", UserMsg.friendly("HTTP 500: {\"code\":1}"))
        assertEquals("出了点问题，请稍后再试", UserMsg.from(RuntimeException()))
        assertEquals("请求失败，请检查网络", UserMsg.friendly("请求失败：超时"))
        assertEquals("连接超时，请检查网络后重试", UserMsg.friendly("java.net.SocketTimeoutException: 超时"))
        assertEquals("这条语音已经不存在了，请刷新列表", UserMsg.friendly("voiceId 对应的语音不存在"))
        assertEquals("长".repeat(120) + "…", UserMsg.friendly("长".repeat(130)))
    }

    @Test
    fun accountTipPrefersHint() {
        assertEquals("请扫码", UserMsg.friendlyAccountTip("请扫码", "登录状态离线"))
        assertEquals("企业微信已掉线，请在管理后台重新登录", UserMsg.friendlyAccountTip("", "登录状态离线"))
        assertEquals("暂时不能用", UserMsg.friendlyAccountTip(" ", ""))
    }
}
