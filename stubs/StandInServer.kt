/*
 * Stand-in for the app's HTTP server. The real server drives enterprise-WeChat accounts on other
 * machines and is not rebuilt here: this one answers the endpoints that ApiClient calls, on
 * 127.0.0.1, from the client key, accounts, contacts and chat voices in stubs/server-data.json.
 * The shared voice pool and the sends are kept in memory while it runs; each send is printed.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.net.InetAddress
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class StandInServer(dataFile: File = File("stubs/server-data.json")) : Dispatcher() {
    private class Refused(msg: String) : Exception(msg)
    private class Part(val fileName: String?, val bytes: ByteArray) {
        val text get() = String(bytes, Charsets.UTF_8)
    }

    private val gson = Gson()
    private val data = gson.fromJson(dataFile.readText(), JsonObject::class.java)
    private val clientKey = data.get("clientKey").asString
    private val accounts = data.getAsJsonArray("accounts").map { it.asJsonObject }
    private val pool = JsonArray()
    private val poolFiles = mutableMapOf<String, ByteArray>()
    private val server = MockWebServer().also { it.dispatcher = this }

    /** One line for each send carried out, oldest first. */
    val sends = mutableListOf<String>()

    val url: String get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int = 0): StandInServer {
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun stop() = server.shutdown()

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.getHeader("X-Client-Key") != clientKey) return reply(401, fail("客户端密钥不对"))
        return try {
            route(request)
        } catch (e: Refused) {
            reply(200, fail(e.message.orEmpty()))
        }
    }

    private fun route(req: RecordedRequest): MockResponse {
        val body = when (req.requestUrl?.encodedPath) {
            "/health" -> JsonObject().apply { addProperty("ok", true) }
            "/api/wecom-accounts" -> ok(JsonArray().apply {
                accounts.forEach { a ->
                    add(JsonObject().apply {
                        listOf("id", "name", "online", "apiReady", "statusText", "hint").forEach { add(it, a.get(it)) }
                    })
                }
            })
            "/api/contacts" -> ok(account(json(req).str("accountId")).get("contacts"))
            "/api/voice-pool" -> ok(pool)
            "/api/voice-pool/upload" -> upload(parts(req))
            "/api/voice-pool/send" -> sendPooled(json(req))
            "/api/chat-voices" -> ok(readyAccount(json(req).str("accountId")).get("chatVoices"))
            "/api/chat-voices/send" -> sendChat(json(req))
            "/api/chat-voices/import" -> importChat(json(req))
            "/api/send-media" -> sendMedia(parts(req))
            else -> return reply(404, fail("接口不存在"))
        }
        return reply(200, body)
    }

    private fun upload(parts: Map<String, Part>): JsonObject {
        val file = parts["file"] ?: throw Refused("缺少 file")
        if (file.bytes.isEmpty()) throw Refused("上传文件为空")
        val name = parts["name"]?.text?.ifBlank { null } ?: file.fileName ?: "语音"
        val item = addToPool(name, null, file.bytes.size.toLong(), parts["source"]?.text.orEmpty())
        poolFiles[item.str("id")] = file.bytes
        return ok(item)
    }

    private fun sendPooled(req: JsonObject): JsonObject {
        val acc = readyAccount(req.str("accountId"))
        val to = contact(acc, req.str("toId"))
        val voice = pool.map { it.asJsonObject }.firstOrNull { it.str("id") == req.str("voiceId") }
            ?: throw Refused("语音不存在")
        return ok(msg = record(acc, to, "共享库语音「${voice.str("name")}」"))
    }

    private fun sendChat(req: JsonObject): JsonObject {
        val acc = readyAccount(req.str("accountId"))
        val to = contact(acc, req.str("toId"))
        val voice = chatVoice(acc, req)
        return ok(msg = record(acc, to, "聊天语音「${voice.str("name")}」"))
    }

    private fun importChat(req: JsonObject): JsonObject {
        val acc = readyAccount(req.str("accountId"))
        val voice = chatVoice(acc, req)
        val name = req.str("name").ifBlank { voice.str("name") }
        return ok(addToPool(name, req.get("voiceTime").asInt, req.get("fileSize").asLong, req.str("source")))
    }

    private fun sendMedia(parts: Map<String, Part>): JsonObject {
        val acc = readyAccount(parts["accountId"]?.text.orEmpty())
        val to = contact(acc, parts["toId"]?.text.orEmpty())
        val file = parts["file"] ?: throw Refused("缺少 file")
        if (file.bytes.isEmpty()) throw Refused("上传文件为空")
        return ok(msg = record(acc, to, "文件「${file.fileName}」（${file.bytes.size}字节）"))
    }

    private fun addToPool(name: String, duration: Int?, size: Long, source: String): JsonObject {
        val item = JsonObject().apply {
            addProperty("id", "voice-${pool.size() + 1}")
            addProperty("name", name)
            duration?.let { addProperty("duration", it) }
            addProperty("size", size)
            addProperty("createdAt", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")))
            addProperty("source", source)
        }
        pool.add(item)
        return item
    }

    private fun record(acc: JsonObject, to: JsonObject, what: String): String {
        val line = "${acc.str("name")} 把$what 发给了${to.str("name")}"
        sends.add(line)
        println("[stand-in] $line")
        return "已发给${to.str("name")}"
    }

    private fun account(id: String): JsonObject =
        accounts.firstOrNull { it.str("id") == id } ?: throw Refused("请先选择企业微信账号")

    private fun readyAccount(id: String): JsonObject {
        val acc = account(id)
        if (!acc.get("apiReady").asBoolean) throw Refused(acc.str("statusText"))
        return acc
    }

    private fun contact(acc: JsonObject, toId: String): JsonObject =
        acc.getAsJsonArray("contacts").map { it.asJsonObject }.firstOrNull { it.str("userId") == toId }
            ?: throw Refused("联系人不存在")

    private fun chatVoice(acc: JsonObject, req: JsonObject): JsonObject =
        acc.getAsJsonArray("chatVoices").map { it.asJsonObject }
            .firstOrNull { it.str("fileId") == req.str("fileId") && it.str("fileAesKey") == req.str("fileAesKey") }
            ?: throw Refused("语音不存在")

    private fun json(req: RecordedRequest): JsonObject =
        gson.fromJson(req.body.readUtf8(), JsonObject::class.java) ?: throw Refused("请求失败")

    private fun parts(req: RecordedRequest): Map<String, Part> {
        val boundary = req.getHeader("Content-Type")?.toMediaType()?.parameter("boundary") ?: throw Refused("请求失败")
        val out = mutableMapOf<String, Part>()
        MultipartReader(req.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                val fileName = Regex("\\bfilename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                out[name] = Part(fileName, part.body.readByteArray())
            }
        }
        return out
    }

    private fun JsonObject.str(key: String): String = get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    private fun ok(data: JsonElement? = null, msg: String = "") = JsonObject().apply {
        addProperty("code", 0)
        addProperty("msg", msg)
        data?.let { add("data", it) }
    }

    private fun fail(msg: String) = JsonObject().apply {
        addProperty("code", 1)
        addProperty("msg", msg)
    }

    private fun reply(status: Int, body: JsonObject) = MockResponse()
        .setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(body.toString())
}

/** Starts the stand-in alone, on the port of default_server unless another is given. */
fun main(args: Array<String>) {
    val server = StandInServer().start(args.firstOrNull()?.toInt() ?: 8765)
    println("[stand-in] listening on ${server.url}")
}
