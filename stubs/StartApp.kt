/*
 * Host-side launcher (Robolectric is the app's Android host on these machines): starts the
 * stand-in server on the port of default_server, opens the app's LAUNCHER activity and prints
 * what the main screen shows. Run by the README's start command; the test run leaves it out.
 */
package stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds: the app loads on its own threads and posts back. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "the app did not finish in time" }
        Thread.sleep(10)
    }
}

/** The text of each TextView in [view], in layout order. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = StandInServer().start(8765)
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        val status = activity.findViewById<TextView>(com.zenvirix.floatsend.R.id.tvStatus)
        val accounts = activity.findViewById<RecyclerView>(com.zenvirix.floatsend.R.id.rvWecomAccounts)
        idleUntil { accounts.adapter != null && status.text.toString() != app.getString(com.zenvirix.floatsend.R.string.status_checking) }
        println("== ${app.getString(com.zenvirix.floatsend.R.string.app_name)} (${launch.component!!.shortClassName}) ==")
        texts(activity.window.decorView.findViewById(android.R.id.content)).filter { it.isNotBlank() }.forEach { println(it) }
        server.stop()
    }
}
