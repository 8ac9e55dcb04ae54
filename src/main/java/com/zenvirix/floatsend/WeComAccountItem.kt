/*
 * Immutable account record with online and API-ready flags plus display text; hint defaults to an
 * empty string.
 */
package com.zenvirix.floatsend

data class WeComAccountItem(
    val id:String,
    val name:String,
    val online:Boolean,
    val apiReady:Boolean,
    val statusText:String,
    val hint:String = ""
)
