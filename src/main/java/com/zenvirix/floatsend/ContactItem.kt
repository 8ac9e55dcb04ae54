package com.zenvirix.floatsend

/**
 * One contact of the chosen account. ContactAdapter matches the selection by userId.
 */
data class ContactItem(
    val userId: String,
    val name: String
)
