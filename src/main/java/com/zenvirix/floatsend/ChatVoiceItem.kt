/*
 * One voice message from a chat, bound to a row by ChatVoiceAdapter.
 */
package com.zenvirix.floatsend

data class ChatVoiceItem(
    val id: String,
    val name: String,
    val duration: Int,
    val size: Long,
    val createdAt: String,
    val senderName: String,
    val fileId: String,
    val fileAesKey: String,
)
