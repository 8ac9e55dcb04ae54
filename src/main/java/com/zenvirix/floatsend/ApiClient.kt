/*
 * Wraps the server's HTTP API: each public method builds an OkHttp request against the base URL
 * from Prefs.server, adds the client key header, runs it synchronously and turns the JSON reply
 * into item objects. Calls made for an account first read the selected account id from Prefs and
 * stop with an error when it is blank. Every reply except the health check passes through
 * requireOk, so bad HTTP status, unreadable bodies and nonzero business codes all become a
 * RuntimeException carrying a UserMsg.friendly message. Uploads first copy the picked Uri into a
 * cache file and delete it in a finally block once the request is done. Because execute() blocks
 * the calling thread, callers have to run these methods off the Android main thread.
 */
package com.zenvirix.floatsend

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * Holds one OkHttpClient and one Gson per instance; the Context supplies prefs, string resources,
 * the content resolver and the cache directory.
 */
class ApiClient(private val context: Context) {
    private val gson = Gson()
    /**
     * Connecting gives up after 30 seconds, while reads and writes may each stall for up to 120
     * seconds before the call fails with an IOException.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Reads the key from Prefs on every call and returns the same builder, so it can sit inside a
     * builder chain; header() replaces any earlier value with that name.
     */
    private fun withClientKey(builder: Request.Builder): Request.Builder {
        builder.header("X-Client-Key", Prefs.clientKey(context))
        return builder
    }

    /** 从服务端返回中取出可读的错误提示 */
    private fun parseErrorMessage(text: String, fallback: String): String {
        // An empty or whitespace-only body yields the fallback without any parsing.
        if (text.isBlank()) return fallback
        return try {
            val obj = gson.fromJson(text, JsonObject::class.java)
            // A JSON body contributes its msg field only when that field is present and not blank;
            // otherwise the fallback is used.
            obj?.get("msg")?.asString?.takeIf { it.isNotBlank() } ?: fallback
        } catch (_: Exception) {
            // A body that is not JSON, or whose msg is not a plain string, is shown as raw text
            // cut to 200 characters, so a 5000-character HTML error page shows only its first 200.
            text.take(200).ifBlank { fallback }
        }
    }

    /** 校验 HTTP + 业务 code，失败抛 RuntimeException（msg 已翻译） */
    private fun requireOk(resp: Response, text: String, fallback: String): JsonObject {
        // The parse failure is swallowed here so that a non-JSON body can still reach the HTTP
        // status branch below.
        val obj = try {
            gson.fromJson(text, JsonObject::class.java)
        } catch (_: Exception) {
            null
        }
        // A status outside 200..299 is reported before the body is checked; the message comes from
        // the body's msg or from its raw text.
        if (!resp.isSuccessful) {
            throw RuntimeException(UserMsg.friendly(parseErrorMessage(text, fallback)))
        }
        // Gson returns null for an empty body, so a 2xx reply with no content ends up here.
        if (obj == null) {
            throw RuntimeException(UserMsg.friendly("服务器返回异常，请稍后再试"))
        }
        // A missing code reads as null, which is not 0, so it counts as a failure just like any
        // nonzero code.
        if (obj.get("code")?.asInt != 0) {
            throw RuntimeException(UserMsg.friendly(obj.get("msg")?.asString ?: fallback))
        }
        return obj
    }

    /**
     * Returns true only for a 2xx reply whose JSON has ok set to true; a bad status gives false
     * instead of an exception, but network errors still throw.
     */
    fun pingHealth(): Boolean {
        val req = withClientKey(Request.Builder().url("${Prefs.server(context)}/health")).get().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return false
            val obj = gson.fromJson(resp.body?.string(), JsonObject::class.java)
            return obj?.get("ok")?.asBoolean == true
        }
    }

    fun fetchWecomAccounts(): List<WeComAccountItem> {
        val req = withClientKey(Request.Builder().url("${Prefs.server(context)}/api/wecom-accounts")).get().build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val obj = requireOk(resp, text, "获取企业微信列表失败")
            // A reply without a data array gives an empty list rather than an error.
            val arr = obj.getAsJsonArray("data") ?: return emptyList()
            return arr.mapNotNull { el ->
                val o = el.asJsonObject
                // Entries without an id are dropped; the other fields default to empty strings or
                // false.
                val id = o.get("id")?.asString ?: return@mapNotNull null
                WeComAccountItem(
                    id = id,
                    name = o.get("name")?.asString.orEmpty(),
                    online = o.get("online")?.asBoolean == true,
                    apiReady = o.get("apiReady")?.asBoolean == true,
                    statusText = o.get("statusText")?.asString.orEmpty(),
                    hint = o.get("hint")?.asString.orEmpty()
                )
            }
        }
    }

    fun fetchContacts(): List<ContactItem> {
        val accountId = Prefs.selectedAccountId(context)
        if (accountId.isBlank()) throw RuntimeException(UserMsg.friendly("请先在首页选择一个企业微信账号"))
        // The request body always carries the selected account id and the fixed type value
        // internal.
        val bodyJson = gson.toJson(mapOf("accountId" to accountId, "type" to "internal"))
        val body = bodyJson.toRequestBody("application/json".toMediaType())
        val req = withClientKey(Request.Builder().url("${Prefs.server(context)}/api/contacts")).post(body).build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val obj = requireOk(resp, text, "获取联系人失败")
            val arr = obj.getAsJsonArray("data") ?: return emptyList()
            return arr.mapNotNull { el ->
                val o = el.asJsonObject
                // Contacts without a userId are skipped, and a missing name falls back to the
                // userId.
                val uid = o.get("userId")?.asString ?: return@mapNotNull null
                ContactItem(uid, o.get("name")?.asString ?: uid)
            }
        }
    }

    fun fetchVoicePool(): List<VoicePoolItem> {
        val req = withClientKey(Request.Builder().url("${Prefs.server(context)}/api/voice-pool")).get().build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val obj = requireOk(resp, text, "获取语音池失败")
            val arr = obj.getAsJsonArray("data") ?: return emptyList()
            // Unlike the account and contact lists, no element is dropped here; each element goes
            // straight through parseVoicePoolItem.
            return arr.map { parseVoicePoolItem(it.asJsonObject) }
        }
    }

    fun uploadVoicePool(uri: Uri, displayName: String, source: String = ""): VoicePoolItem {
        val temp = copyUriToCache(uri, displayName)
        // The display name is used only if it still contains a dot after cleaning; for "hello" the
        // cache file name, such as upload_<millis>_hello.amr, is used instead, so the part keeps
        // an extension.
        val uploadName = safeUploadName(displayName, temp.name)
        try {
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("name", displayName.trim().ifEmpty { uploadName })
                .addFormDataPart("source", source)
                .addFormDataPart(
                    "file",
                    uploadName,
                    temp.asRequestBody("application/octet-stream".toMediaType())
                )
                .build()
            val req = withClientKey(Request.Builder().url("${Prefs.server(context)}/api/voice-pool/upload"))
                .post(body)
                .build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                val obj = requireOk(resp, text, "上传失败")
                // A success code without a data object is still treated as an error.
                val item = obj.getAsJsonObject("data") ?: throw RuntimeException(UserMsg.friendly("服务器返回不完整，请稍后再试"))
                return parseVoicePoolItem(item)
            }
        } finally {
            // Runs whether the request returned, threw or failed inside requireOk, so no upload
            // copy stays in the cache.
            temp.delete()
        }
    }

    fun sendPooledVoice(voiceId: String, toId: String): String {
        val accountId = Prefs.selectedAccountId(context)
        if (accountId.isBlank()) throw RuntimeException(UserMsg.friendly("请先在首页选择一个企业微信账号"))
        val bodyJson = gson.toJson(mapOf("accountId" to accountId, "voiceId" to voiceId, "toId" to toId))
        val body = bodyJson.toRequestBody("application/json".toMediaType())
        val req = withClientKey(Request.Builder().url("${Prefs.server(context)}/api/voice-pool/send")).post(body).build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val obj = requireOk(resp, text, "发送失败")
            // The server's msg is shown when it is not blank; otherwise the app's default success
            // string is returned.
            return obj.get("msg")?.asString?.takeIf { it.isNotBlank() } ?: context.getString(R.string.send_ok_default)
        }
    }

    fun fetchChatVoices(): List<ChatVoiceItem> {
        val accountId = Prefs.selectedAccountId(context)
        if (accountId.isBlank()) throw RuntimeException(UserMsg.friendly("请先在首页选择一个企业微信账号"))
        // maxPages is sent as the fixed value 20 with every sync request.
        val bodyJson = gson.toJson(mapOf("accountId" to accountId, "maxPages" to 20))
        val body = bodyJson.toRequestBody("application/json".toMediaType())
        val req = withClientKey(Request.Builder().url("${Prefs.server(context)}/api/chat-voices")).post(body).build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val obj = requireOk(resp, text, "同步聊天语音失败")
            val arr = obj.getAsJsonArray("data") ?: return emptyList()
            return arr.map { parseChatVoiceItem(it.asJsonObject) }
        }
    }

    fun sendChatVoice(item: ChatVoiceItem, toId: String): String {
        // Both fields are checked before any network call, because the send body below cannot be
        // built without them.
        if (item.fileId.isBlank() || item.fileAesKey.isBlank()) {
            throw RuntimeException(UserMsg.friendly("这条语音信息不全，请重新点「拉取聊天语音」"))
        }
        val accountId = Prefs.selectedAccountId(context)
        if (accountId.isBlank()) throw RuntimeException(UserMsg.friendly("请先在首页选择一个企业微信账号"))
        val bodyJson = gson.toJson(
            mapOf(
                "accountId" to accountId,
                "toId" to toId,
                "fileId" to item.fileId,
                "fileAesKey" to item.fileAesKey,
                "fileSize" to item.size.coerceAtLeast(1),
                "voiceTime" to item.duration.coerceAtLeast(1)
            )
        )
        val body = bodyJson.toRequestBody("application/json".toMediaType())
        val req = withClientKey(Request.Builder().url("${Prefs.server(context)}/api/chat-voices/send")).post(body).build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val obj = requireOk(resp, text, "转发语音失败")
            return obj.get("msg")?.asString?.takeIf { it.isNotBlank() } ?: context.getString(R.string.send_ok_default)
        }
    }

    fun importChatVoice(item: ChatVoiceItem): VoicePoolItem {
        if (item.fileId.isBlank() || item.fileAesKey.isBlank()) {
            throw RuntimeException(UserMsg.friendly("这条语音信息不全，请重新点「拉取聊天语音」"))
        }
        val accountId = Prefs.selectedAccountId(context)
        if (accountId.isBlank()) throw RuntimeException(UserMsg.friendly("请先在首页选择一个企业微信账号"))
        val bodyJson = gson.toJson(
            mapOf(
                "accountId" to accountId,
                "fileId" to item.fileId,
                "fileAesKey" to item.fileAesKey,
                "fileSize" to item.size.coerceAtLeast(1),
                "voiceTime" to item.duration.coerceAtLeast(1),
                "name" to item.name,
                "source" to "企微聊天/${item.senderName}"
            )
        )
        val body = bodyJson.toRequestBody("application/json".toMediaType())
        val req = withClientKey(Request.Builder().url("${Prefs.server(context)}/api/chat-voices/import")).post(body).build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val obj = requireOk(resp, text, "存进共享库失败")
            val voice = obj.getAsJsonObject("data") ?: throw RuntimeException(UserMsg.friendly("服务器返回不完整，请稍后再试"))
            return parseVoicePoolItem(voice)
        }
    }

    /**
     * Every field has a default, so a sparse object is accepted; duration defaults to 1 and size
     * to 0.
     */
    private fun parseChatVoiceItem(o: JsonObject): ChatVoiceItem {
        return ChatVoiceItem(
            id = o.get("id")?.asString ?: "",
            name = o.get("name")?.asString ?: "语音",
            duration = o.get("duration")?.asInt ?: 1,
            size = o.get("size")?.asLong ?: 0,
            createdAt = o.get("createdAt")?.asString ?: "",
            senderName = o.get("senderName")?.asString ?: "",
            fileId = o.get("fileId")?.asString ?: "",
            fileAesKey = o.get("fileAesKey")?.asString ?: ""
        )
    }

    private fun parseVoicePoolItem(o: JsonObject): VoicePoolItem {
        return VoicePoolItem(
            id = o.get("id").asString,
            name = o.get("name")?.asString ?: o.get("id").asString,
            duration = o.get("duration")?.asInt ?: 1,
            size = o.get("size")?.asLong ?: 0,
            createdAt = o.get("createdAt")?.asString ?: "",
            source = o.get("source")?.asString ?: ""
        )
    }

    fun sendMedia(uri: Uri, toId: String, displayName: String): String {
        val accountId = Prefs.selectedAccountId(context)
        // The account check comes before the copy, so no cache file is created when no account is
        // selected.
        if (accountId.isBlank()) throw RuntimeException(UserMsg.friendly("请先在首页选择一个企业微信账号"))
        val temp = copyUriToCache(uri, displayName)
        val uploadName = safeUploadName(displayName, temp.name)
        try {
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("accountId", accountId)
                .addFormDataPart("toId", toId)
                .addFormDataPart(
                    "file",
                    uploadName,
                    temp.asRequestBody("application/octet-stream".toMediaType())
                )
                .build()
            val req = withClientKey(Request.Builder().url("${Prefs.server(context)}/api/send-media")).post(body).build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                val obj = requireOk(resp, text, "发送失败")
                return obj.get("msg")?.asString?.takeIf { it.isNotBlank() } ?: context.getString(R.string.send_ok_default)
            }
        } finally {
            temp.delete()
        }
    }

    private fun copyUriToCache(uri: Uri, name: String): File {
        val mime = context.contentResolver.getType(uri).orEmpty()
        // Characters that are not allowed in file names become underscores, e.g. "a/b.mp3" becomes
        // "a_b.mp3", giving base "a_b" and extension ".mp3".
        val safeName = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        // 扩展名优先取自文件名，否则按 MIME 推断
        val ext = extensionFor(safeName, mime)
        // A name without a dot is kept whole as the base, or "file" when it is blank, and its
        // extension then comes from the MIME type.
        val base = if (safeName.contains('.')) safeName.substringBeforeLast('.') else safeName.ifBlank { "file" }
        // The millisecond timestamp gives copies made at different moments different names, even
        // when the display names match.
        val out = File(context.cacheDir, "upload_${System.currentTimeMillis()}_$base$ext")
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(out).use { output ->
                try {
                    input.copyTo(output)
                } catch (e: Exception) {
                    // A copy that fails part-way is deleted too; the caller never receives it.
                    out.delete()
                    throw e
                }
            }
        } ?: throw RuntimeException(UserMsg.friendly("读不到这个文件，请重新选择"))
        // An empty source is deleted before throwing, so callers only ever receive a non-empty
        // file.
        if (out.length() <= 0) {
            out.delete()
            throw RuntimeException(UserMsg.friendly("文件是空的，请换一个"))
        }
        return out
    }

    private fun safeUploadName(displayName: String, fallback: String): String {
        val raw = displayName.trim().ifEmpty { fallback }
        val clean = raw.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        // Without a dot the cleaned name is dropped in favour of the fallback, which carries the
        // cache file's extension.
        return if (clean.contains('.')) clean else fallback
    }

    private fun extensionFor(name: String, mime: String): String {
        // The name's extension is used only when it is 1 to 8 characters long; "clip.m4a" gives
        // ".m4a", while an 11-character suffix falls through to the MIME table.
        val fromName = name.substringAfterLast('.', "").takeIf { it.isNotEmpty() && it.length <= 8 }
        if (fromName != null) return ".$fromName"
        // The MIME match ignores case, and unknown or empty types yield ".bin".
        return when (mime.lowercase()) {
            "audio/amr", "audio/3gpp" -> ".amr"
            "audio/aac" -> ".aac"
            "audio/mp4", "audio/m4a", "audio/x-m4a" -> ".m4a"
            "audio/mpeg", "audio/mp3" -> ".mp3"
            "audio/wav", "audio/x-wav" -> ".wav"
            "audio/slk", "audio/silk" -> ".silk"
            "audio/flac" -> ".flac"
            "video/mp4" -> ".mp4"
            "video/3gpp" -> ".3gp"
            "video/quicktime" -> ".mov"
            else -> ".bin"
        }
    }
}
