// Example: an app calling a few jobs through the real classes, under Robolectric (the Android host).
// Run: mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
import android.net.Uri
import app.adapters.TypedAdapter
import app.dispatch.DispatchRunnable
import app.dispatch.MessagingTaskHolder
import com.google.android.gms.internal.firebase_auth_api.W0_2
import com.google.android.gms.internal.firebase_auth_api.b2_2
import com.google.android.gms.internal.firebase_auth_api.k2_2
import credentials.playservices.CredentialAvailabilityClient
import datasource.DataRequest
import datasource.StatsSource
import java.io.File
import java.util.ArrayDeque
import java.util.concurrent.ScheduledThreadPoolExecutor
import manifest.DashManifest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies the Android framework classes, so Uri, SharedPreferences and the
 * application context work in a plain JVM test.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test fun run() {
        val ctx = RuntimeEnvironment.getApplication()
        // Each character's code goes through TypedAdapter.isDtmfKey, and only the characters it
        // accepts are printed.
        println("DTMF keys among 0..9#*AB: " + "0123456789#*AB".filter { TypedAdapter.isDtmfKey(it.code) })

        val mpd = File.createTempFile("example", ".mpd")
        // A dynamic manifest with two periods, one starting at zero and one at thirty seconds.
        mpd.writeText("<MPD type=\"dynamic\" publishTime=\"2026-12-18T00:00:00Z\"><Period start=\"PT0S\"/><Period start=\"PT30S\"/></MPD>")
        val uri = Uri.fromFile(mpd)
        // StatsSource opens the file URI as a byte-counting stream, and the parser reads from it;
        // the cast throws ClassCastException if parse returns any other type.
        val manifest = TypedAdapter(1).parse(uri, StatsSource().open(DataRequest(uri))) as DashManifest
        println("manifest: dynamic=${manifest.dynamic} publishTimeMs=${manifest.publishTimeMs} periodStarts=${manifest.periods.map { it.startMs }}")

        val prefs = ctx.getSharedPreferences("example", 0)
        // A single worker thread backs the holder.
        val executor = ScheduledThreadPoolExecutor(1)
        val queue = MessagingTaskHolder(prefs, executor)
        (queue.fourth as ArrayDeque<String>).addAll(listOf("S!news", "U!sports"))
        // run() is called directly, so the runnable runs on the test thread and not on the
        // executor.
        DispatchRunnable(queue, 0).run()
        // Prints the string stored under topic_operation_queue next to a holder reloaded from the
        // same preferences, so the two can be compared.
        println("saved queue: " + prefs.getString("topic_operation_queue", null) +
            " -> loaded " + MessagingTaskHolder.loadQueue(prefs, executor).fourth)

        // The exception is caught and its message printed, so the test goes on to the next step.
        try {
            MessagingTaskHolder.createWithIdRequirement("type.example/key", W0_2(), b2_2(), k2_2.e, 5)
        } catch (e: Exception) {
            println("RAW key with an id requirement: " + e.message)
        }

        val client = CredentialAvailabilityClient(ctx, null, api.ApiDefinition("credentials"), null, null)
        println("availability with no Play services installed: " + client.availability)
    }
}
