/*
 * Checks ApiClient against a MockWebServer: how error replies become one plain message, how lists
 * skip bad entries and need a picked account, and that an empty upload stops before any request is
 * made. The server's URL is written to the "server" preference while that field is initialised,
 * ahead of the api field, so the client is built with the mock address already saved.
 */
package com.zenvirix.floatsend

import android.content.Context
import android.net.Uri
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = MockWebServer().apply {
        start()
        app.getSharedPreferences("wecom_float", Context.MODE_PRIVATE).edit()
            .putString("server", url("/").toString().trimEnd('/')).commit()
    }
    private val api = ApiClient(app)

    @After
    fun stop() = server.shutdown()

    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * Returns the message of a RuntimeException thrown by call, or "no failure" when call returns
     * normally; any other exception type fails the test.
     */
    private fun failure(call: () -> Unit): String = try {
        call()
        "no failure"
    } catch (e: RuntimeException) {
        e.message.orEmpty()
    }

    @Test
    fun failuresBecomePlainMessages() {
        // Error JSON with code 1 on a 500 must give the friendly offline text, not the raw msg or
        // the status code.
        reply(500, """{"code":1,"msg":"登录状态离线"}""")
        assertEquals("企业微信已掉线，请在管理后台重新登录", failure { api.fetchWecomAccounts() })
        reply(502, "Bad Gateway")
        assertEquals("Bad Gateway", failure { api.fetchWecomAccounts() })
        reply(200, """{"msg":"没有 code"}""")
        assertEquals("没有 code", failure { api.fetchVoicePool() })
        reply(200, "<html>")
        assertEquals("服务器返回异常，请稍后再试", failure { api.fetchVoicePool() })
        reply(503, """{"ok":true}""")
        assertFalse(api.pingHealth())
        // takeRequest returns the oldest recorded request, which is the first account fetch, so
        // the key is checked on that call.
        assertEquals("floatsend-local-key", server.takeRequest().getHeader("X-Client-Key"))
    }

    @Test
    fun listsSkipEntriesWithoutIdAndNeedAnAccount() {
        reply(200, """{"code":0,"data":[{"name":"无 id"},{"id":"a1","name":"甲","apiReady":true}]}""")
        // Only the entry that has an id is kept.
        assertEquals(listOf(WeComAccountItem("a1", "甲", false, true, "")), api.fetchWecomAccounts())
        // No account has been picked yet in this test, so the contact request is refused with a
        // message.
        assertEquals("请先在首页选择一个企业微信账号", failure { api.fetchContacts() })
        pickSalesAccount()
        reply(200, """{"code":0,"data":[{"userId":"u1"}]}""")
        // A contact without a name takes its userId as its name.
        assertEquals(listOf(ContactItem("u1", "u1")), api.fetchContacts())
    }

    @Test
    fun emptyUploadIsRefusedAndLeavesNoCopy() {
        val uri = Uri.parse("content://floatsend.test/空.amr")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(0)))
        assertEquals("文件是空的，请换一个", failure { api.uploadVoicePool(uri, "空.amr") })
        assertEquals(0, server.requestCount)
        // No temporary upload_ file is left in the cache directory after the refusal.
        assertTrue(app.cacheDir.listFiles().orEmpty().none { it.name.startsWith("upload_") })
    }
}
