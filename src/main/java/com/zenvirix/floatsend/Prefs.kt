/*
 * Keeps the server address, the selected account and the device identity in one private
 * SharedPreferences file, falling back to string resources for the server default. Every reader
 * trims the stored value and returns an empty string when the key is absent. server() seeds the
 * server and device id itself, so callers need no separate setup call. Writes use apply(), which
 * updates memory at once and saves to disk in the background.
 */
package com.zenvirix.floatsend

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

object Prefs {
    private const val NAME = "wecom_float"
    private const val KEY_SERVER      = "server"
    private const val KEY_ACCOUNT_ID   = "account_id"
    private const val KEY_ACCOUNT_NAME = "account_name"
    private const val KEY_ACCOUNT_READY = "account_api_ready"
    private const val KEY_DEVICE_ID    = "device_id"
    private const val KEY_DEVICE_SECRET = "device_secret"

    private fun sp(context: Context): SharedPreferences =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun defaultServer(ctx: Context): String =
        ctx.getString(R.string.default_server).trim()

    fun clientKey(ctx: Context): String =
        ctx.getString(R.string.client_key).trim()

    /**
     * Writes the default only when the stored server is missing or blank, so a saved server is
     * kept.
     */
    fun ensureServerDefault(context: Context) {
        val p = sp(context)
        val cur = p.getString(KEY_SERVER, null)
        if (cur.isNullOrBlank()) {
            p.edit().putString(KEY_SERVER, defaultServer(context)).apply()
        }
        ensureDeviceId(context)
    }

    fun ensureDeviceId(context: Context) {
        if (deviceId(context).isBlank()) {
            // A UUID without hyphens is 32 hex characters, and take(16) keeps the first 16 of
            // them.
            val newId = UUID.randomUUID().toString().replace("-", "").take(16)
            saveDeviceId(context, newId)
        }
    }

    fun server(ctx: Context): String {
        ensureServerDefault(ctx)
        val value = sp(ctx).getString(KEY_SERVER, null)
        // Falls back again when the stored value is still blank, which happens if the default
        // resource is itself blank.
        return if (value.isNullOrBlank()) defaultServer(ctx) else value.trim()
    }

    fun selectedAccountId(ctx: Context): String = sp(ctx).getString(KEY_ACCOUNT_ID, "")?.trim().orEmpty()

    fun selectedAccountName(ctx: Context): String = sp(ctx).getString(KEY_ACCOUNT_NAME, "")?.trim().orEmpty()

    /**
     * A true flag alone is not enough: a blank stored id makes this false.
     */
    fun isAccountReady(ctx: Context): Boolean =
        selectedAccountId(ctx).isNotBlank() && sp(ctx).getBoolean(KEY_ACCOUNT_READY, false)

    fun saveSelectedAccount(ctx: Context, id: String, name: String, apiReady: Boolean) {
        // All three keys go through one editor, so they are applied together.
        sp(ctx).edit()
            .putString(KEY_ACCOUNT_ID, id.trim())
            .putString(KEY_ACCOUNT_NAME, name.trim())
            .putBoolean(KEY_ACCOUNT_READY, apiReady)
            .apply()
    }

    fun clearSelectedAccount(ctx: Context) {
        sp(ctx).edit()
            .remove(KEY_ACCOUNT_ID)
            .remove(KEY_ACCOUNT_NAME)
            .remove(KEY_ACCOUNT_READY)
            .apply()
    }

    fun deviceId(ctx: Context): String = sp(ctx).getString(KEY_DEVICE_ID, "")?.trim().orEmpty()

    fun saveDeviceId(ctx: Context, id: String) {
        sp(ctx).edit().putString(KEY_DEVICE_ID, id.trim()).apply()
    }

    fun deviceSecret(ctx: Context): String = sp(ctx).getString(KEY_DEVICE_SECRET, "")?.trim().orEmpty()

    /**
     * Stored trimmed; deviceSecret returns an empty string until this has been called.
     */
    fun saveDeviceSecret(ctx: Context, secret: String) {
        sp(ctx).edit().putString(KEY_DEVICE_SECRET, secret.trim()).apply()
    }
}
