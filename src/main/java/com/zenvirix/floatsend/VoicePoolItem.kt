/*
 * One voice pool entry as shown by VoicePoolAdapter.
 */
package com.zenvirix.floatsend

data class VoicePoolItem(
    val id: String,
    val name: String,
    val duration: Int,
    val size: Long,
    val createdAt: String,
    val source: String
)
