/*
 * Gives this app installation a random UUID on the first fetchId call and stores it under "id" in
 * the "installations" preferences. Later calls return the stored id, each time as an
 * already-completed Task.
 */
package installations

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

typealias InstallationsApi = InstallationsClient

// This app installation's id: made once, then kept in preferences.
class InstallationsClient(private val context: Context) {
    /**
     * Synchronized, so two first calls on one client cannot each create and store a different id.
     */
    @Synchronized
    fun fetchId(): Task<Any?> {
        val prefs = context.getSharedPreferences("installations", 0)
        val id = prefs.getString("id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
        return Tasks.forResult(id)
    }
}
