/*
 * Robolectric tests of messaging support pieces. They cover the saved topic operation queue,
 * intent completion, auto-init, notification delegation and token retrieval on both paths. They
 * also cover task exception helpers, building a scheduler from providers, several
 * DispatchRunnable2 kinds, deferred providers, and a serial queue that runs one task at a time in
 * submission order.
 */
package area.f

import android.app.*
import android.app.job.JobParameters
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.*
import android.support.v4.media.session.b_2
import app.dispatch.*
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.*
import com.google.firebase.messaging.FirebaseMessaging
import core.CoreApp
import executors.*
import inject.*
import installations.InstallationsClient
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import providers.ValueProvider
import java.io.IOException
import java.util.ArrayDeque
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class AreaFTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val exec = ScheduledThreadPoolExecutor(1)
    private val prefs = ctx.getSharedPreferences("q", 0)
    /**
     * A getter, so every read yields a new completion source.
     */
    private val tcs get() = TaskCompletionSource<Any?>()
    /**
     * Runs the kind's behavior at once on the test thread.
     */
    private fun run2(kind: Int, target: Any, payload: Any?) = DispatchRunnable2(kind, target, payload).run()

    private fun load(stored: String?): List<*> {
        // commit writes synchronously so loadQueue sees the value; storing null removes the key.
        prefs.edit().putString("topic_operation_queue", stored).commit()
        return (MessagingTaskHolder.loadQueue(prefs, exec).fourth as ArrayDeque<*>).toList()
    }

    @Test fun f1_queueSavedAndLoaded() {
        val holder = MessagingTaskHolder(prefs, exec)
        (holder.fourth as ArrayDeque<String>) += listOf("S!a", "U!b")
        // Kind 0 saves the queue as each entry followed by a comma.
        DispatchRunnable(holder, 0).run()
        assertEquals("S!a,U!b,", prefs.getString("topic_operation_queue", null))
        assertEquals(listOf("S!a", "U!b"), load("S!a,U!b,"))
        // No stored value, and a value without any comma, both load as an empty queue.
        assertEquals(listOf<Any>(), load(null) + load("a"))
        // Empty entries between commas are skipped.
        assertEquals(listOf("a", "b"), load("a,,b,"))
    }

    @Test fun f2_f3_intentDoneAndAutoInit() {
        val request = ServiceIntentRequest(Intent())
        // Kind 1 completes the request's task successfully.
        DispatchRunnable(request, 1).run()
        assertTrue(request.taskSource.task.isSuccessful)
        val autoInit = AutoInit(FirebaseMessaging(), false)
        val entry = mapOf(AutoInitSubscriber(autoInit) to 0).entries.first()
        DispatchRunnable(entry, 20).run()
        autoInit.enabled = true
        DispatchRunnable(entry, 20).run()
        // Kind 20 starts a sync only while auto-init is enabled, so two runs give one start.
        assertEquals(1, autoInit.messaging.syncStarts)
    }

    @Test fun f4_proxyDelegate() {
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        val done = tcs
        // With true, the proxy flag is stored in preferences and the completion source finishes.
        MessagingAuthTask(ctx, true, done).run()
        assertTrue(b_2.G(ctx).getBoolean("proxy_notification_initialized", false) && done.task.isComplete)
        // With calling uid -1, a false run sets the notification delegate.
        ShadowBinder.setCallingUid(-1)
        MessagingAuthTask(ctx, false, tcs).run()
        assertEquals("com.google.android.gms", nm.notificationDelegate)
        ShadowBinder.reset()
        // After the uid is reset, the same call clears the delegate.
        MessagingAuthTask(ctx, false, tcs).run()
        assertNull(nm.notificationDelegate)
    }

    /**
     * Each sender gets its own app name, so the apps do not collide.
     */
    private fun app(sender: String?) = CoreApp("f5$sender", ctx, CoreApp.Options("a", sender))

    // Holder's sender 42, RPC's rpcSender: the token shows the path.
    private fun token(rpcSender: String? = "7") = InstallationsClient(ctx).let {
        // One installations client serves both the holder and the RPC, so the token's id part
        // matches fetchId.
        Tasks.await(MessagingTaskHolder(ctx, app("42"), it, MessagingRpc(app(rpcSender), it), MessagingMetadata(ctx)).token)
    }

    @Test fun f5_tokenOnBothPaths() {
        val id = Tasks.await(InstallationsClient(ctx).fetchId())
        // By default the token comes from the RPC path, giving id:7.
        assertEquals("$id:7", token())
        // Without a sender the RPC path fails with INVALID_PARAMETERS, which Tasks.await wraps in
        // ExecutionException.
        assertEquals("INVALID_PARAMETERS", assertThrows(ExecutionException::class.java) { token(null) }.cause!!.message)
        val pm = shadowOf(ctx.packageManager)
        // The metadata flag alone leaves the RPC path in use.
        pm.getInternalMutablePackageInfo(ctx.packageName).applicationInfo!!.metaData =
            Bundle().apply { putBoolean("firebase_messaging_installation_id_enabled", true) }
        assertEquals("$id:7", token())
        // Once a services package of this version is installed, the holder's own sender 42 is
        // used.
        pm.installPackage(PackageInfo().apply { packageName = "com.google.android.gms"; longVersionCode = 261200000 })
        assertEquals("$id:42", token())
    }

    @Test fun f6_taskExceptionAndLog() {
        val e = IllegalStateException()
        // A failed task yields its own exception, while a successful one yields a new exception
        // whose cause says Unexpected Error.
        assertSame(e, MessagingTaskHolder.getTaskException(Tasks.forException<Any>(e)))
        assertEquals("Unexpected Error", MessagingTaskHolder.getTaskException(Tasks.forResult(1)).cause!!.message)
        // logError writes exactly one entry under the tag WebChromeClientImpl.
        MessagingTaskHolder.logError(e)
        assertEquals(1, ShadowLog.getLogsForTag("WebChromeClientImpl").size)
    }

    @Test fun f7_schedulerFromProviders() {
        val parts = listOf(exec, backend.BackendLookup(), work.UploadWorkScheduler(), store.EventRepository(), sync.SyncGuard())
        val p = parts.map { v -> ValueProvider { v } }
        // Each provider's value lands in the matching scheduler field, in argument order.
        val s = MessagingTaskHolder(p[0], p[1], p[2], p[3], p[4], 9).get() as scheduler.EventScheduler
        assertEquals(parts, listOf(s.executor, s.backends, s.workScheduler, s.repository, s.guard))
    }

    @Test fun f8_runnables() {
        var got: Any? = null
        // Kind 0 passes the intent to the handler.
        run2(0, IntentHandler { got = it.action }, Intent("x"))
        assertEquals("x", got)
        val (ok, bad) = listOf(tcs, tcs)
        // Kind 1 completes the source with the supplier's value, or with the exception it throws.
        run2(1, ResultSupplier { 7 }, ok)
        run2(1, ResultSupplier { throw IOException("no") }, bad)
        assertEquals(listOf(7, "no"), listOf(ok.task.result, bad.task.exception!!.message))
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        // Kind 16 marks the job finished on the service.
        run2(16, service, org.robolectric.shadow.api.Shadow.newInstanceOf(JobParameters::class.java))
        assertTrue(shadowOf(service).isJobFinished)
        // Kind 27 runs the runnable at thread priority 10.
        run2(27, ThreadConfig(10, null), Runnable { got = Process.getThreadPriority(Process.myTid()) })
        assertEquals(10, got)
        val (value, failed) = listOf(TaskFuture(), TaskFuture())
        // Kind 28 completes the future with the callable's result; a thrown exception makes get
        // throw ExecutionException.
        run2(28, Callable { 5 }, FutureCompleter(value))
        run2(28, Callable { throw IOException() }, FutureCompleter(failed))
        assertEquals(5, value.get())
        assertThrows(ExecutionException::class.java) { failed.get() }
    }

    @Test fun f8_deferredProviderSetTwiceThrows() {
        var handed: Any? = null
        val deferred = DeferredProvider { handed = it }
        val provider = ValueProvider { "v" }
        // Kind 25 sets the delegate once and hands the provider on; a second set throws.
        run2(25, deferred, provider)
        assertEquals(listOf(provider, provider), listOf(deferred.delegate, handed))
        assertThrows(IllegalStateException::class.java) { run2(25, deferred, provider) }
        val set = DeferredSet()
        // While values is unset, kind 26 keeps the provider pending; once values exists, kind 26
        // adds the provider's value instead.
        run2(26, set, provider)
        set.values = HashSet()
        run2(26, set, provider)
        assertEquals(listOf(setOf(provider), setOf("v")), listOf(set.pendingProviders, set.values))
    }

    @Test fun f9_oneAtATimeInOrder() {
        val pool = Executors.newFixedThreadPool(4)
        val queue = serial.SerialQueue(pool)
        val active = AtomicInteger()
        val order = CopyOnWriteArrayList<Int>()
        // A task records its index only when no other task is active, so order holds all 20 in
        // sequence only if the queue never overlaps tasks and keeps submission order.
        repeat(20) { i ->
            queue.execute {
                if (active.incrementAndGet() == 1) order += i
                Thread.sleep(1)
                active.decrementAndGet()
            }
        }
        // Waits at most about ten seconds for all tasks to record.
        for (t in 1..2000) if (order.size < 20) Thread.sleep(5)
        pool.shutdown()
        assertEquals((0 until 20).toList(), order)
    }
}
