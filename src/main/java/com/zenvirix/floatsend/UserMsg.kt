/*
 * Turns raw error text or exceptions into short Chinese messages for ordinary staff. friendly
 * removes HTTP status prefixes and trailing JSON bodies, then checks an ordered keyword table and
 * returns the message for the first key found. With no match, it drops technical field names and
 * returns what is left, cut to 120 characters. from and friendlyAccountTip both pass their text
 * through friendly.
 */
package com.zenvirix.floatsend

/** 统一：接口/服务器/代码 等技术原文 → 给普通员工看的中文 */
object UserMsg {

    /**
     * A null throwable and a null message both end up as the generic fallback message.
     */
    fun from(err: Throwable?): String = friendly(err?.message)

    fun friendly(raw: String?): String {
        var m = raw?.trim() ?: ""
        if (m.isEmpty()) return "出了点问题，请稍后再试"

        // 去掉 HTTP 状态码、JSON 体、技术词
        m = m.replace(Regex("HTTP\\s*\\d+[:：]?\\s*"), "")
        // Everything from the first {"code" onward is dropped, so "HTTP 500: 请求失败 {"code":1}"
        // becomes "请求失败 " after both replaces.
        m = m.replace(Regex("\\{\"code\".*"), "")
        // Field names are removed from the text shown; the rule keys below are compared against
        // the text that still holds them.
        val named = m.trim()
        m = m.replace(Regex("accountId|voiceId|fileId|fileAesKey|toId|guid|GUID|TOKEN|API|syncMsg",
            RegexOption.IGNORE_CASE), "")
        m = m.trim()

        // The first key contained in the text wins, so the longer "缺少 accountId/toId" must stay
        // ahead of "缺少 accountId"; keys match without regard to case.
        val rules = listOf(
            "账号环境异常" to "这个企业微信需要在管理后台重新扫码登录，请联系管理员处理",
            "登录状态离线" to "企业微信已掉线，请在管理后台重新登录",
            "登录态已过期" to "登录已过期，请在管理后台重新登录",
            "登录状态异常" to "企业微信登录异常，请在管理后台重新登录",
            "风控" to "账号被限制，请在企业微信完成实名认证后重试",
            "会话未同步" to "企业微信还没连上，请在管理后台同步会话或重新登录",
            "服务器未配置" to "服务器还没设置企业微信账号，请联系管理员",
            "accounts.json" to "服务器配置",
            "请先选择企业微信账号" to "请先在首页选择一个企业微信账号",
            "缺少 file" to "请先选择要发送的文件",
            "缺少 accountId/toId" to "请先选账号、选文件、选联系人",
            "缺少 accountId/voiceId/toId" to "请先选语音和联系人",
            "缺少 accountId" to "请先在首页选择一个企业微信账号",
            "语音不存在" to "这条语音已经不存在了，请刷新列表",
            "语音数据不完整" to "这条语音信息不全，请重新点「拉取聊天语音」",
            "下载接口未返回" to "暂时取不到这条语音文件，请直接转发聊天语音，不要加入共享库",
            "下载语音失败" to "取语音文件失败，请稍后再试或直接转发",
            "上传文件为空" to "选中的文件是空的，请换一个文件",
            "无法读取文件" to "读不到这个文件，请重新选择",
            "文件为空" to "文件是空的，请换一个",
            "服务器响应格式错误" to "服务器返回异常，请稍后再试",
            "服务器响应缺少" to "服务器返回不完整，请稍后再试",
            "请求失败" to "请求失败，请检查网络",
            "网络" to "网络",
            "超时" to "连接超时，请检查网络后重试",
            "Connection" to "网络连接失败",
            "UnknownHost" to "找不到服务器，请检查网络"
        )

        for ((key, friendly) in rules) {
            if (named.contains(key, ignoreCase = true)) return friendly
        }

        // 最后兜底：取一句人话，过长截断
        if (m.length > 120) m = m.take(120) + "…"
        return if (m.isEmpty()) "出了点问题，请稍后再试" else m
    }

    /**
     * hint wins over statusText, and a default is used when both are blank.
     */
    fun friendlyAccountTip(hint: String, statusText: String): String {
        val raw = when {
            hint.isNotBlank() -> hint
            statusText.isNotBlank() -> statusText
            else -> "暂时不能用"
        }
        return friendly(raw)
    }
}
