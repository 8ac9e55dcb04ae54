package com.zenvirix.floatsend

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer
import stubs.idleUntil
import java.io.ByteArrayInputStream

val app: Application get() = RuntimeEnvironment.getApplication()

/** A stand-in server for one test, with the app pointed at it. */
fun standIn(): StandInServer {
    val server = StandInServer().start()
    app.getSharedPreferences("wecom_float", Context.MODE_PRIVATE).edit().putString("server", server.url).commit()
    return server
}

fun pickSalesAccount() = Prefs.saveSelectedAccount(app, "acc-sales", "销售部-小王", true)

/** Row [index] of a list once its adapter is set, as the user would tap it. */
fun Activity.row(listId: Int, index: Int): android.view.View {
    val list = findViewById<RecyclerView>(listId)
    idleUntil { (list.adapter?.itemCount ?: 0) > index }
    list.scrollToPosition(index)
    idleUntil { list.findViewHolderForAdapterPosition(index) != null }
    return list.findViewHolderForAdapterPosition(index)!!.itemView
}

/** Answers the document picker that [activity] opened with a file named [name]. */
fun pickFile(activity: Activity, name: String, bytes: ByteArray) {
    val uri = Uri.parse("content://floatsend.test/$name")
    Robolectric.setupContentProvider(TestFiles::class.java, "floatsend.test")
    shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
    val request = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/** The document provider behind [pickFile]: names each document by its last path segment. */
class TestFiles : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
