/*
 * Bundles one started XtreamStandIn server, AppSettings on the process-wide DataStore, an optional
 * in-memory Room database and a MainViewModel, so UI tests can log in and poll with one object.
 * Property order matters: the server starts and the store is cleared before viewModel is built
 * from them. waitFor pumps the Robolectric main looper so posted work runs while a test polls, and
 * close releases the database and server.
 */
package app.zaldebex.player.ui.main

import android.os.Looper
import androidx.room.Room
import app.zaldebex.player.data.local.AppDatabase
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.local.dataStore
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import app.zaldebex.player.ui.MainViewModel
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.xtream.XtreamStandIn

/** A view model logged in to the Xtream stand-in as demo/demo, on an in-memory database. */
class StandInSession(withDatabase: Boolean = false) : AutoCloseable {
    val server = XtreamStandIn().start()
    val context = RuntimeEnvironment.getApplication()
    val settings = AppSettings(context)

    init {
        // The settings store lives as long as the process: each test starts from an empty one.
        runBlocking { context.dataStore.edit { it.clear() } }
    }
    /**
     * Room refuses queries on the main thread by default; allowMainThreadQueries lets DAO calls
     * run on the test thread. Without withDatabase the view model gets a null playlist DAO.
     */
    val database = if (withDatabase) {
        Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    } else null
    /**
     * A var, so a test can put in a view model from newViewModel; login uses it unless told
     * otherwise.
     */
    var viewModel = newViewModel()

    fun newViewModel() = MainViewModel(context, settings, database?.playlistDao())

    fun login(viewModel: MainViewModel = this.viewModel): MainViewModel {
        var done = false
        // done becomes true only on success, so a refused login ends in waitFor's "timed out"
        // after 15 s.
        viewModel.login("Stand-in", server.baseUrl, "demo", "demo", null, null) { ok, _ -> done = ok }
        waitFor { done }
        return viewModel
    }

    /**
     * Polls every 5 ms and idles the main looper between checks; throws IllegalStateException once
     * 15 000 ms have passed.
     */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    override fun close() {
        database?.close()
        server.close()
    }
}
