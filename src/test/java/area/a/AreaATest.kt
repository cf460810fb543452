/*
 * Robolectric tests driving auth and messaging helpers through their entry points. They cover
 * ID-token maps, account lookup and update answers applied to a user, and provider unlinking. They
 * also cover registrar output, outgoing request headers with heartbeats, TOTP enrollment results,
 * service requests and the cached availability check. Each test names its own app so per-app
 * instances stay apart. Sink stands in for listeners and records the token and error messages it
 * is given.
 */
package area.a

import android.content.pm.*
import android.os.*
import android.util.Base64
import app.adapters.TypedAdapter
import app.dispatch.*
import authbridge.*
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.internal.PlayServicesService
import com.google.android.gms.internal.firebase_auth_api.*
import com.google.android.gms.tasks.*
import com.google.firebase.auth.*
import core.CoreApp
import deps.RequestDependencies
import credentials.playservices.CredentialAvailabilityClient as Client
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import remote.*
import request.AccountUpdate
import java.net.*
import java.util.zip.GZIPInputStream

@RunWith(RobolectricTestRunner::class)
class AreaATest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * The first option value is what a6 expects back as the X-Firebase-GMPID header; c injects
     * components by class.
     */
    private fun app(n: String, c: Map<Class<*>, Any> = emptyMap()) = CoreApp(n, ctx, CoreApp.Options("1:2:android:3", null), c)
    /**
     * Runs the task for the named app with tenant t1 and returns what its callback received; got!!
     * needs the callback to have run before run returns.
     */
    private fun token(n: String, user: FirebaseUser?): Result<Any?> {
        var got: Result<Any?>? = null
        FirebaseAuth.getInstance(app(n)).f = user
        return MessagingAuthTask(AuthAppRef(n, "t1"), { got = it }, false).run().let { got!! }
    }

    /**
     * Keeps the token passed to o and every message passed to a or zza, in arrival order.
     */
    class Sink : j_2(e4_2), A {
        var token: q0_2? = null
        val errors = ArrayList<String?>()
        override fun a(status: Status) { errors += status.message }
        override fun o(token: q0_2?, user: n0_2) { this.token = token }
        override fun p(result: I_2) {}
        override fun zza(errorMsg: String) { errors += errorMsg }
    }
    /**
     * JUnit makes a new instance per test, so tok, u and s start fresh even though some tests
     * change u.
     */
    private val s = Sink(); private val tok = q0_2("r1", "i1", 60, "Bearer")
    private val u = n0_2("a@x", "Al", "p.png", m0_2("password", "google.com"), listOf("pk"))

    @Test fun a1_currentUsersTokenAsMap() {
        // A three-part token whose middle part is the encoded claims with exp 20 and a sign-in
        // provider.
        val jwt = "e30." + Base64.encodeToString("""{"exp":20,"firebase":{"sign_in_provider":"password"}}""".toByteArray(), 10) + ".s"
        val m = token("a1", FirebaseUser("a1", jwt)).getOrThrow() as Map<*, *>
        // exp 20 seconds must come back as 20000 ms, and the provider must be read from the nested
        // firebase claim.
        assertEquals(listOf(jwt, 20000L, "password"), listOf(m["token"], m["expirationTimestamp"], m["signInProvider"]))
        // The tenant given in AuthAppRef is also applied to the app's auth instance.
        assertEquals("t1", FirebaseAuth.getInstance(app("a1")).tenantId)
    }

    /**
     * With no user the result is a failure whose AuthError code is NO_CURRENT_USER.
     */
    @Test fun a1_noUser() = assertEquals("NO_CURRENT_USER", (token("a1n", null).exceptionOrNull() as AuthError).code)

    @Test fun a2_lookupThenUpdate() {
        MessagingTaskHolder(AccountUpdate().apply { displayName = "Bo" }, s, s, tok, e4_2).p(l0_2(m0_2(u)))
        // After the lookup answer, u.b keeps a@x, u.d takes the requested Bo, and the sink
        // receives tok.
        assertEquals(listOf("a@x", "Bo", tok), listOf(u.b, u.d, s.token))
    }

    @Test fun a3_answerAppliedToUser() {
        val up = AccountUpdate().apply { email = "b@x"; deleteAttributes.a.addAll(listOf("PHOTO_URL", "delete_passkey")) }
        MessagingTaskHolder(up, s, s, u, tok, e4_2).p(A0_2(m0_2("password"), "i2", "r2", 90L))
        // The answer's values reach the user: u.b becomes b@x, the deleted attributes clear u.e
        // and u.m, and u.f.a is replaced by the answer's single provider.
        assertEquals(listOf("b@x", "Al", null, listOf<Any>(), listOf("password")), listOf(u.b, u.d, u.e, u.m, u.f.a))
        // The new token takes r2, i2 and 90 from the answer but keeps Bearer from the old token.
        assertEquals(listOf("r2", "i2", 90L, "Bearer"), s.token!!.run { listOf(a, b, c, d) })
        // Only both tokens replace the old one; no provider list empties the user's.
        MessagingTaskHolder(up, s, s, u, tok, e4_2).p(A0_2(null, "i3", null, null))
        assertEquals(listOf(tok, listOf<Any>()), listOf(s.token, u.f.a))
    }

    @Test fun a4_unlinkProvider() {
        MessagingTaskHolder(s, s, tok, "google.com", s).p(l0_2(m0_2(u)))
        // Unlinking google.com leaves only password in u.f.a and still reports tok to the sink.
        assertEquals(listOf(listOf("password"), tok), listOf(u.f.a, s.token))
    }

    @Test fun a4_noUsersAndErrorsReachListeners() {
        MessagingTaskHolder(AccountUpdate(), s, s, tok, e4_2).p(l0_2(m0_2()))
        MessagingTaskHolder(s, s, tok, "phone", s).run { p(l0_2(m0_2())); p(l0_2(m0_2(u))); zza("BAD") }
        // Failures are recorded in order: an update with no users, an unlink with no users, an
        // unlink of a provider the user lacks, then a direct zza call.
        assertEquals(listOf("No users", "No users.", "NO_SUCH_PROVIDER", "BAD"), s.errors)
    }

    @Test fun a5_registrarGivesAppsAuth() {
        val a = app("a5"); val k = components.TypeKey()
        // Given an RPC for the app, create returns that app's own FirebaseAuth instance.
        assertSame(FirebaseAuth.getInstance(a), MessagingTaskHolder(k, k, k, k, k, 9).create(MessagingRpc(a, installations.InstallationsClient(ctx))))
    }

    /**
     * Gives the app a heartbeat source with one stored date through RequestDependencies. It then
     * applies headers to two fresh connections and returns the named header values of both, first
     * connection first.
     */
    private fun headers(agent: () -> String, vararg names: String): List<String?> {
        val hb = heartbeat.HeartbeatSource(ctx, Runnable::run, agent).apply { dates += "2026-12-18" }
        val h = MessagingTaskHolder(ctx, app("a6", mapOf(RequestDependencies::class.java to RequestDependencies({ hb }, { null }))), "1.2")
        // The value set here is what a6 expects in X-Firebase-Locale.
        h.fifth = "de"
        return (1..2).flatMap { val c = URL("https://x.test").openConnection(); h.applyRequestHeaders(c as HttpURLConnection); names.map(c::getRequestProperty) }
    }

    @Test fun a6_requestHeaders() {
        // The default locale drives Accept-Language, which is expected as fr-FR.
        java.util.Locale.setDefault(java.util.Locale.FRANCE)
        val r = headers({ "agent-1" }, "X-Android-Package", "Accept-Language", "X-Client-Version", "X-Firebase-GMPID", "X-Firebase-Locale", "X-Firebase-Client")
        // The first five values come from the first connection; the client version embeds the 1.2
        // passed to the holder.
        assertEquals(listOf(ctx.packageName, "fr-FR", "Android/Fallback/1.2/FirebaseCore-Android", "1:2:android:3", "de"), r.take(5))
        assertEquals("""{"heartbeats":[{"agent":"agent-1","dates":["2026-12-18"]}],"version":"2"}""",
            GZIPInputStream(Base64.decode(r[5], 8).inputStream()).reader().readText())
        // Indexes 10 and 11 are the second connection's locale and heartbeat headers: the first is
        // absent and the second is empty.
        assertEquals(listOf(null, ""), r.drop(10))
    }

    @Test fun a6_heartbeatFailingOrLocked() {
        // When the agent supplier throws, neither connection gets a heartbeat header.
        assertEquals(listOf(null, null), headers({ error("no agent") }, "X-Firebase-Client"))
        shadowOf(ctx.getSystemService(UserManager::class.java)).setUserUnlocked(false)
        // With the user still locked, the header is present but empty on both connections.
        assertEquals(listOf("", ""), headers({ error("no agent") }, "X-Firebase-Client"))
    }

    @Test fun a7_totpEnrollmentBecomesSecret() {
        val a = FirebaseAuth.getInstance(app("a7"))
        // then turns a successful enrollment result into a TotpSecret; the assertion shows which
        // argument lands in which field, with auth taken from the adapter.
        val t = (TypedAdapter(a, 0).then(Tasks.forResult(I0_2("KEY", "sess", 6, "SHA1", 30, 99L))) as Task<*>).result as totp.TotpSecret
        assertEquals(listOf("sess", "SHA1", 6, 30, 99L, "KEY", a), t.run { listOf(sessionInfo, hashAlgorithm, codeLength,
            codeIntervalSeconds, enrollmentCompletionDeadline, sharedSecretKey, auth) })
        val e = Exception("x")
        // A failed task's exception is passed on as the same object.
        assertSame(e, (TypedAdapter(a, 0).then(Tasks.forException<Any>(e)) as Task<*>).exception)
        // A result of any other type is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { TypedAdapter(a, 0).then(Tasks.forResult(C0_2())) }
    }

    /**
     * Runs the adapter against a service client and returns the task it completes.
     */
    private fun call(r: requests.ApiRequest?) =
        TaskCompletionSource<Any?>().also { TypedAdapter(ApiClient(ctx), r).accept(ServiceClient(PlayServicesService()), it) }.task

    @Test fun a8_requestAnsweredByService() {
        // The result bundle carries the request's k=v pair, while a null request fails with the
        // status-10 message.
        assertEquals("v", (call(requests.ApiRequest(Bundle().apply { putString("k", "v") })).result as Bundle).getString("k"))
        assertEquals("Status 10: Missing request", call(null).exception!!.message)
    }

    /**
     * Registers a package with the given version so the availability check can see it.
     */
    private fun install(p: String, v: Long) = shadowOf(ctx.packageManager).installPackage(
        PackageInfo().apply { packageName = p; longVersionCode = v; applicationInfo = ApplicationInfo().apply { packageName = p } })
    private fun availability(reset: Boolean = true): Int {
        // Putting 1 in the shared cache makes the next client compute again, as a9 shows; without
        // it the cached value is returned.
        if (reset) Client.cachedAvailability = 1
        return Client(ctx, null, api.ApiDefinition("c"), null, null).availability
    }

    @Test fun a9_availabilityCached() {
        assertEquals(2, availability())
        install("com.google.android.gms.auth.api.fallback", 1)
        assertEquals(3, availability())
        install("com.google.android.gms", 12451000)
        // With no packages the result is 2, and with the fallback package 3; after the main
        // package is installed, an unreset client still gets the cached 3 and only a reset gives
        // 4.
        assertEquals(listOf(3, 4), listOf(availability(false), availability()))
    }
}
