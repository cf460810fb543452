/*
 * One class plays several unrelated roles, chosen by the integer `kind` fixed at construction: a
 * messaging token fetcher (0), a persisted topic operation queue (1), a web view channel host (3),
 * account update and provider removal callbacks (4, 5, 6), a request header source (7), a key
 * parameter record (8), an empty holder (10) and a timed caption cue source (11). Each constructor
 * stores its arguments in the five untyped slots `first` to `fifth`, and the slot order differs
 * per kind, so one slot can hold a listener in one kind and a token in another. Every method casts
 * the slots to the types its own kind put there, so calling a method on a holder built for another
 * kind throws ClassCastException. The callbacks `p` and `zza` branch on `kind`, while the caption
 * methods share the sorted event-time array kept in `second`.
 */
package app.dispatch

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.util.Pair

import backend.BackendLookup
import captions.CaptionNode
import captions.CaptionRegion
import captions.RemovedTextSpan
import channel.ChannelCodec
import channel.Messenger
import checks.Checks
import com.google.android.gms.common.api.Status
import com.google.android.gms.internal.firebase_auth_api.A
import com.google.android.gms.internal.firebase_auth_api.A0_2
import com.google.android.gms.internal.firebase_auth_api.I_2
import com.google.android.gms.internal.firebase_auth_api.P_2
import com.google.android.gms.internal.firebase_auth_api.Q_2
import com.google.android.gms.internal.firebase_auth_api.R1
import com.google.android.gms.internal.firebase_auth_api.W0_2
import com.google.android.gms.internal.firebase_auth_api.b2_2
import com.google.android.gms.internal.firebase_auth_api.e4_2
import com.google.android.gms.internal.firebase_auth_api.j_2
import com.google.android.gms.internal.firebase_auth_api.k2_2
import com.google.android.gms.internal.firebase_auth_api.l0_2
import com.google.android.gms.internal.firebase_auth_api.m0_2
import com.google.android.gms.internal.firebase_auth_api.n0_2
import com.google.android.gms.internal.firebase_auth_api.q0_2
import com.google.android.gms.internal.firebase_auth_api.x4_2
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuthRegistrar
import components.InstanceCreator
import components.TypeKey
import core.CoreApp
import cues.CaptionCue
import cues.CaptionCueBuilder
import deps.RequestDependencies
import di.InstanceFactory
import exec.InlineExecutor
import heartbeat.HeaderTask
import heartbeat.HeartbeatReporter
import heartbeat.HeartbeatSource
import installations.InstallationsApi
import installations.InstallationsClient
import provide.InstanceSource
import request.AccountUpdate
import request.StatusUtil
import rpc.MessagingApiClient
import scheduler.EventScheduler
import store.EventRepository
import strings.StringUtil
import subtitles.TimedCues
import sync.SyncGuard
import threads.NamedThreadFactory
import util.SortedSearch
import webview.InstanceRegistry
import webview.MessengerApi
import webview.PluginHost
import webview.ProxyCodec
import work.UploadWorkScheduler

import java.net.HttpURLConnection
import java.security.GeneralSecurityException
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.Objects
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledThreadPoolExecutor

class MessagingTaskHolder : P_2, InstanceFactory, InstanceCreator, TimedCues {
    // Selects which role this holder plays; the slots below are read according to it
    @JvmField
    val kind: Int
    /**
     * Meaning depends on kind: for example the API client in kind 0, the preferences store in kind
     * 1, the messenger in kind 3 and the caption root node in kind 11.
     */
    @JvmField
    var first: Any? = null
    /**
     * Holds the CoreApp in kinds 0 and 7, the preference key in kind 1, and in kind 11 the sorted
     * event-time LongArray that the caption lookups index.
     */
    @JvmField
    var second: Any? = null
    /**
     * Filled lazily in kinds 3 and 7 (codec, device info); holds the separator in kind 1 and the
     * unmodifiable style map in kind 11.
     */
    @JvmField
    var third: Any? = null
    /**
     * In kind 1 this is the in-memory ArrayDeque of queued operations; loadQueue holds its monitor
     * while refilling it.
     */
    @JvmField
    var fourth: Any? = null
    /**
     * applyRequestHeaders sends whatever this holds as the locale header and then sets it to null,
     * so a value put here applies to one call only.
     */
    @JvmField
    var fifth: Any? = null

    // --- Generic constructors ---
    constructor() {                           // kind 10: empty holder
        // All five slots start null; they are public vars, so callers may fill them afterwards.
        this.kind = 10
        this.first = null
        this.second = null
        this.third = null
        this.fourth = null
        this.fifth = null
    }

    /**
     * Arguments land in the slots in the given order with no checks; createWithIdRequirement uses
     * this form for kind 8.
     */
    constructor(
        firstArg: Any?,
        secondArg: Any?,
        thirdArg: Any?,
        fourthArg: Any?,
        fifthArg: Any?,
        kind: Int
    ) {                                        // any kind: full pass-through
        this.kind = kind
        this.first = firstArg
        this.second = secondArg
        this.third = thirdArg
        this.fourth = fourthArg
        this.fifth = fifthArg
    }

    // --- Specialized wiring constructors ---
    constructor(
        authCredential: AccountUpdate?,
        authResult: A?,
        completionListener: P_2?,
        userCallback: n0_2?,
        tokenProvider: q0_2?,
        strings: e4_2?
    ) {                                        // kind 4: applies an account update to a user
        // Slot order differs from parameter order: the update goes to `first`, the user to
        // `second`, the auth object to `third`, the token to `fourth` and the listener to `fifth`,
        // which is where p and zza look for them in kind 4.
        this.kind = 4
        this.first = authCredential
        this.second = userCallback
        this.third = authResult
        this.fourth = tokenProvider
        this.fifth = completionListener
        // `strings` is checked for null here but not stored.
        Objects.requireNonNull(strings)
    }

    constructor(
        credential: AccountUpdate?,
        authResult: A?,
        completionListener: P_2?,
        tokenProvider: q0_2?,
        strings: e4_2?
    ) {                                        // kind 5: looks up the user before updating
        // In kind 5 the listener sits in `first`, so zza forwards errors from there, and the
        // account update is kept in `fourth` for p.
        this.kind = 5
        this.first = completionListener
        this.second = authResult
        this.third = tokenProvider
        this.fourth = credential
        Objects.requireNonNull(strings)
        // Unlike kind 4, `strings` is kept because p passes it on to e4_2.v.
        this.fifth = strings
    }

    constructor(
        context: Context?,
        app: CoreApp?,
        installations: InstallationsApi?,
        rpc: MessagingRpc?,
        metadata: MessagingMetadata?
    ) {                                        // kind 0: messaging token setup
        this.kind = 0
        // The API client is built eagerly and kept in `first`; the token getter itself reads only
        // the other four slots.
        this.first = MessagingApiClient(
            context,
            null,
            MessagingApiClient.API,
            com.google.android.gms.common.api.b_2.u,
            com.google.android.gms.common.api.h_2.c
        )
        this.second = app
        this.third = installations
        this.fourth = rpc
        this.fifth = metadata
    }

    constructor(
        cred1: j_2?,
        cred2: j_2?,
        strings: q0_2?,
        userId: String?,
        tokenProvider: A?
    ) {                                        // kind 6: removes a provider from the user
        // Names here don't match use: `cred2` becomes the listener in `first`, `strings` the q0_2
        // whose `b` is the local id, `userId` the provider string that p deletes, `tokenProvider`
        // the A that zza reports errors to, and `cred1` the source of the strings passed on.
        this.kind = 6
        this.first = cred2
        this.second = strings
        this.third = userId
        this.fourth = tokenProvider
        this.fifth = cred1
    }

    constructor(
        binaryMessenger: Messenger,
        context: Context?,
        pluginHost: PluginHost?
    ) {                                        // kind 3: web view channel wiring
        this.kind = 3
        this.first = binaryMessenger
        // The registry wraps an API host over the same messenger; `third` is left null for the
        // codec that the helper getter creates.
        this.second = InstanceRegistry(ApiHost(MessengerApi(binaryMessenger)))
        this.fourth = context
        this.fifth = pluginHost
    }

    constructor(
        context: Context?,
        app: CoreApp?,
        version: String
    ) {                                        // kind 7: request header source
        // Both checks run before anything is stored, so a null context or app fails at
        // construction rather than inside applyRequestHeaders.
        this.kind = 7
        Checks.checkNotNull(context)
        this.first = context
        Checks.checkNotNull(app)
        this.second = app
        // For a version "1.2" this stores "Android/Fallback/1.2"; applyRequestHeaders joins it
        // with "/FirebaseCore-Android" for the client version header.
        this.fourth = "Android/Fallback/$version"
    }

    constructor(
        nameResolver: CaptionNode,
        propertyNameMap: HashMap<*, *>,
        propertyIdMap: HashMap<*, *>?,
        zoomMap: HashMap<*, *>?
    ) {                                        // kind 11: caption cues over a node tree
        this.kind = 11
        this.first = nameResolver
        this.fourth = propertyIdMap
        this.fifth = zoomMap
        // The style map is stored read-only, so cuesAt cannot change the caller's map through it.
        this.third = Collections.unmodifiableMap(propertyNameMap)

        // The TreeSet sorts the collected times and drops duplicates, so the array built below is
        // strictly ascending; for example times 5, 0, 5 become [0, 5].
        val fetchAttributesSet = TreeSet<Long>()
        nameResolver.collectEventTimes(fetchAttributesSet, false)

        // Copies the set in ascending order into a primitive array, which is then kept in
        // `second`.
        val fetchAttributesArray = LongArray(fetchAttributesSet.size)
        var i1 = 0
        val iterator = fetchAttributesSet.iterator()
        while (iterator.hasNext()) {
            fetchAttributesArray[i1++] = iterator.next()
        }
        this.second = fetchAttributesArray
    }

    constructor(
        store: SharedPreferences?,
        taskExecutor: ScheduledThreadPoolExecutor?
    ) {                                        // kind 1: persisted topic operation queue
        this.kind = 1
        // The deque holds the queued operations; loadQueue fills it from the string saved under
        // the key in `second`, split on the separator in `third`.
        this.fourth = ArrayDeque<String>()
        this.first = store
        this.second = "topic_operation_queue"
        this.third = ","
        this.fifth = taskExecutor
    }

    // Creates the codec on first use and keeps it in `third`
    val helper: ChannelCodec
        get() {
            // The codec is created on first access and the same instance is returned on every
            // later access.
            if (this.third as ProxyCodec? == null) {
                this.third = ProxyCodec(this)
            }
            return this.third as ProxyCodec
        }

    // --- Public API methods ---
    val token: Task<*>
        get() {
            // Two paths: when the installation-id flag is on and the metadata version code reaches
            // the threshold, the installation id is fetched and run through two continuations;
            // otherwise an RPC is sent to the sender id with an empty bundle.
            val flag = isInstallationIdEnabled
            if (flag && (fifth as MessagingMetadata).gmsVersionCode() >= 261200000) {
                // A new single-thread executor is created on every read of this getter and given
                // both to the task chain and to each continuation.
                val connectivity: ExecutorService =
                    Executors.newSingleThreadExecutor(NamedThreadFactory("Firebase-Messaging-Network-Io"))
                // The continuation built with 1 runs first on the fetched id, then the one built
                // with 0 runs on its result, both on the same executor.
                return (this.third as InstallationsClient).fetchId()
                    .continueWithTask(
                        connectivity,
                        TokenContinuation(this, connectivity, 1)
                    ).continueWithTask(connectivity, TokenContinuation(this, connectivity, 0))
            }
            val rpc = this.fourth as MessagingRpc
            val senderId = MessagingMetadata.senderId(rpc.app)
            // The flag is still passed along, so the RPC path can tell a disabled flag from an
            // enabled one that failed the version check.
            return rpc.send(senderId, Bundle(), flag).continueWith(InlineExecutor(1), RpcContinuation(rpc, 1))
        }

    val isInstallationIdEnabled: Boolean
        get() {
            // checkAlive runs before the app's context is used.
            val app = this.second as CoreApp
            app.checkAlive()
            val context: Context = app.context
            try {
                val packageManager = context.packageManager
                if (packageManager != null) {
                    // Reads this package's manifest meta-data; the flag counts only when the key
                    // is present, and a missing package manager, meta-data or key all give false.
                    val appInfo = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                    val data = appInfo.metaData
                    if (data != null
                        && data.containsKey("firebase_messaging_installation_id_enabled")
                    ) {
                        return appInfo.metaData
                            .getBoolean("firebase_messaging_installation_id_enabled")
                    }
                }
            } catch (_: PackageManager.NameNotFoundException) {
            }
            // A NameNotFoundException is swallowed and also yields false.
            return false
        }

    fun runOnMainThread(action: Runnable) {
        // An Activity context uses runOnUiThread, which runs the action at once if already on the
        // UI thread; any other context, including null, posts to the main looper so the action
        // always runs later.
        val act = this.fourth as Context?
        if (act is Activity) {
            act.runOnUiThread(action)
        } else {
            Handler(Looper.getMainLooper()).post(action)
        }
    }

    /**
     * Sets identity, locale, version, app id and heartbeat headers on a connection; it must run
     * before the connection sends its request.
     */
    fun applyRequestHeaders(client: HttpURLConnection) {
        val app = this.second as CoreApp
        val userAgent = StringUtil.concat(this.fourth as String?, "/FirebaseCore-Android")
        // Device info is built once from the stored context and cached in `third` for every later
        // call.
        if (this.third as Q_2? == null) {
            this.third = Q_2(this.first as Context?)
        }
        val deviceInfo = this.third as Q_2
        client.setRequestProperty("X-Android-Package", deviceInfo.b)
        client.setRequestProperty("X-Android-Cert", deviceInfo.c)
        client.setRequestProperty("Accept-Language", x4_2.o())
        client.setRequestProperty("X-Client-Version", userAgent)
        client.setRequestProperty("X-Firebase-Locale", this.fifth as String?)
        app.checkAlive()
        client.setRequestProperty("X-Firebase-GMPID", app.options.applicationId)
        // Heartbeats are read synchronously: Tasks.await blocks the calling thread and throws if
        // called on the main thread, so this method has to run on a background thread.
        val heartbeatDependencies = app.component(RequestDependencies::class.java) as RequestDependencies?
        var userAgentSuffix: String? = null
        if (heartbeatDependencies != null) {
            val source = heartbeatDependencies.heartbeatProvider.get() as HeartbeatSource?
            if (source != null) {
                try {
                    val reporter = source as HeartbeatReporter
                    // While the user is still locked, an empty string is used instead of reading
                    // heartbeat storage.
                    val task = if (!reporter.context.getSystemService(UserManager::class.java)!!.isUserUnlocked) {
                        Tasks.forResult("")
                    } else {
                        Tasks.call(reporter.executor, HeaderTask(reporter, 0))
                    }
                    // A failed or interrupted wait is logged and leaves the header value null.
                    userAgentSuffix = Tasks.await(task)
                } catch (e: ExecutionException) {
                    Log.w("LocalRequestInterceptor", "Unable to get heartbeats: " + e.message)
                    userAgentSuffix = null
                } catch (e: InterruptedException) {
                    Log.w("LocalRequestInterceptor", "Unable to get heartbeats: " + e.message)
                    userAgentSuffix = null
                }
            }
        }
        client.setRequestProperty("X-Firebase-Client", userAgentSuffix)
        val dependencies = app.component(RequestDependencies::class.java) as RequestDependencies?
        if (dependencies != null && dependencies.tokenProvider.get() != null) {
            throw ClassCastException()
        }
        if (!TextUtils.isEmpty(null)) {
            client.setRequestProperty("X-Firebase-AppCheck", null)
        }
        this.fifth = null
    }

    // --- Interface implementations ---
    override fun p(result: I_2) {
        // Handles a successful result per kind: kind 5 and the default branch take the first user
        // from a lookup result and start an update, while kind 4 copies an update onto the user
        // and hands a token to the auth object.
        when (kind) {
            5 -> {
                val onSuccess = first as P_2?
                val msg = "No users"
                val users = (result as l0_2).a.a
                // A missing or empty user list is reported through the listener's zza and nothing
                // else happens.
                if (users == null || users.isEmpty()) {
                    onSuccess!!.zza(msg)
                    return
                }
                // Only the first user in the list is used; any others are ignored.
                val strings = fifth as e4_2?
                val authResult = second as A?
                val token = third as q0_2?
                val n0Val = users[0] as n0_2?
                e4_2.v(
                    fourth as AccountUpdate?,
                    authResult,
                    onSuccess,
                    n0Val,
                    token,
                    strings
                )
            }
            4 -> {
                val credential = second as n0_2
                val a0Result = result as A0_2
                val access = first as AccountUpdate
                // Each attribute follows one rule: listed in deleteAttributes clears the field,
                // otherwise a non-null new value replaces it and null leaves it unchanged; for
                // example an email that is both listed and set still ends up cleared.
                Checks.checkNotEmpty("EMAIL")
                if (access.deleteAttributes.a.contains("EMAIL")) {
                    credential.b = null
                } else {
                    val em = access.email
                    if (em != null) {
                        credential.b = em
                    }
                }
                Checks.checkNotEmpty("DISPLAY_NAME")
                if (access.deleteAttributes.a.contains("DISPLAY_NAME")) {
                    credential.d = null
                } else {
                    val dn = access.displayName
                    if (dn != null) {
                        credential.d = dn
                    }
                }
                Checks.checkNotEmpty("PHOTO_URL")
                if (access.deleteAttributes.a.contains("PHOTO_URL")) {
                    credential.e = null
                } else {
                    val pu = access.photoUrl
                    if (pu != null) {
                        credential.e = pu
                    }
                }
                if (!TextUtils.isEmpty(access.password)) {
                    val bytes = "redacted".toByteArray()
                    Checks.checkNotEmpty(Base64.encodeToString(bytes, Base64.DEFAULT))
                }
                // When passkey deletion is listed, `m` is set to R1.e; otherwise `m` keeps its
                // value.
                Checks.checkNotEmpty("delete_passkey")
                if (access.deleteAttributes.a.contains("delete_passkey")) {
                    val value = R1.e
                    Checks.checkNotNull(value)
                    credential.m = value
                }
                // The user's provider list is replaced by a new m0_2 holding the result's entries,
                // or an empty one when the result carries none.
                val userInfos = a0Result.b?.a ?: ArrayList<Any?>()
                val list = m0_2()
                credential.f = list
                list.a.addAll(userInfos)
                val auth = third as A?
                var token = fourth as q0_2?
                Checks.checkNotNull(token)
                // A new token is built only when both the id token and the refresh token are
                // non-empty, keeping the old token's `d`; otherwise the stored token is passed on
                // unchanged.
                val idToken = a0Result.c
                val refreshToken = a0Result.d
                if (!TextUtils.isEmpty(idToken) && !TextUtils.isEmpty(refreshToken)) {
                    token = q0_2(
                        refreshToken,
                        idToken,
                        a0Result.e,
                        token!!.d
                    )
                }
                auth!!.o(token, credential)
            }
            else -> {
                // Default branch, used by kind 6: builds an update that deletes the provider in
                // `third` for the local id held by the q0_2 in `second`.
                val onSuccess = first as j_2?
                val msg = "No users."
                val users = (result as l0_2).a.a
                if (users == null || users.isEmpty()) {
                    onSuccess!!.zza(msg)
                    return
                }
                val n0Val = users[0] as n0_2?
                val auth = AccountUpdate()
                val localId = (second as q0_2).b
                Checks.checkNotEmpty(localId)
                auth.localId = localId
                val provider = third as String?
                Checks.checkNotEmpty(provider)
                auth.deleteProviders.a.add(provider)
                val strings = (fifth as j_2).d
                e4_2.v(
                    auth,
                    fourth as A?,
                    onSuccess,
                    n0Val,
                    second as q0_2?,
                    strings
                )
            }
        }
    }

    /**
     * Routes an error to the listener stored for the kind: `first` in kind 5, `fifth` in kind 4,
     * and otherwise it is turned into a Status and passed to the A in `fourth`.
     */
    override fun zza(errorMsg: String) {
        when (kind) {
            5 -> (first as P_2).zza(errorMsg)
            4 -> (fifth as P_2).zza(errorMsg)
            else -> {
                val status: Status = StatusUtil.toStatus(errorMsg)
                (fourth as A).a(status)
            }
        }
    }

    /**
     * Searches the sorted times with SortedSearch.ceilIndex and maps any index at or past the end
     * to -1, so a key later than the last event gives -1.
     */
    override fun nextEventIndex(key: Long): Int {
        val eventTimes = second as LongArray
        val index = SortedSearch.ceilIndex(eventTimes, key, false)
        return if (index < eventTimes.size) index else -1
    }

    override fun eventTime(index: Int): Long {
        // No bounds check: index must lie in 0 until eventCount().
        return (second as LongArray)[index]
    }

    /**
     * Reads all five slots as TypeKeys and passes them with the container to the registrar's
     * component lambda, so the holder must be filled through the generic constructor.
     */
    override fun create(container: MessagingRpc): Any? {
        return FirebaseAuthRegistrar.`_lambda$getComponents$0`(
            first as TypeKey?,
            second as TypeKey?,
            third as TypeKey?,
            fourth as TypeKey?,
            fifth as TypeKey?,
            container
        )
    }

    /**
     * Builds the cues active at one position: image cues first, then one text cue per region.
     */
    override fun cuesAt(position: Long): List<*> {
        val root = first as CaptionNode
        val styles = third as Map<String, Any?>
        val regions = fourth as HashMap<String, CaptionRegion?>
        val images = fifth as HashMap<String, String?>

        val imageRegions = ArrayList<Pair<String, String>>()
        // Each pair is (region id, image id); images with no stored data are skipped in the loop
        // below.
        root.collectImages(position, root.regionId, imageRegions)

        val regionCues = TreeMap<String, CaptionCueBuilder>()
        root.collectText(position, false, root.regionId, regionCues)

        // Region styles are applied to the text builders before their text is cleaned.
        root.applyRegionStyles(
            position, styles, regions, root.regionId, regionCues
        )

        val out = ArrayList<Any>()
        for (i in imageRegions.indices) {
            val cue = imageRegions[i]
            val encoded = images[cue.second] ?: continue
            // The stored image is Base64-decoded and turned into a bitmap; BitmapFactory returns
            // null for bytes it cannot decode, giving a cue without an image.
            val rawBytes = Base64.decode(encoded, Base64.DEFAULT)
            val bmp: Bitmap? = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size)
            // The region id must be in the map; a missing region makes this cast throw.
            val style = regions[cue.first] as CaptionRegion
            // Text is null, so only the bitmap and the region's line, anchor, position, width and
            // height shape this cue.
            out.add(
                CaptionCue(
                    null,
                    null,
                    null,
                    bmp,
                    style.line,
                    0,
                    style.lineAnchor,
                    style.position,
                    0,
                    Int.MIN_VALUE,
                    -3.4028235E38f,
                    style.width,
                    style.height,
                    false,
                    Color.BLACK,
                    style.verticalType,
                    0f,
                    0
                )
            )
        }

        // regionCues is a TreeMap, so text cues come out in sorted region-id order.
        for ((key, builder) in regionCues) {
            val style = regions[key] as CaptionRegion
            val sb = builder.text
            // Spans marked as removed are cut out before whitespace is normalized, so spaces on
            // either side of them are merged by the loop below.
            for (span in sb.getSpans(0, sb.length, RemovedTextSpan::class.java)) {
                val s = sb.getSpanStart(span)
                val en = sb.getSpanEnd(span)
                sb.replace(s, en, "")
            }
            // Collapse runs of spaces into one
            var i = 0
            // For example "a   b" becomes "a b": at a space at i, j moves to the next non-space
            // and the j - i - 1 extra spaces are deleted.
            while (i < sb.length) {
                if (sb[i] == ' ') {
                    var j = i + 1
                    while (j < sb.length && sb[j] == ' ') j++
                    val removeLen = j - i - 1
                    if (removeLen > 0) sb.delete(i, i + removeLen)
                }
                i++
            }
            // After collapsing, at most one leading space can remain, so a single delete is
            // enough.
            if (sb.isNotEmpty() && sb[0] == ' ') sb.delete(0, 1)
            // Remove space after newline
            i = 0
            // For example "x\n y" becomes "x\ny"; the bound is read again each pass, so i + 1
            // stays in range as the text shrinks.
            while (i < sb.length - 1) {
                if (sb[i] == '\n' && sb[i + 1] == ' ') sb.delete(i + 1, i + 2)
                i++
            }
            if (sb.isNotEmpty() && sb[sb.length - 1] == ' ') sb.delete(sb.length - 1, sb.length)
            // Remove space before newline
            i = 0
            while (i < sb.length - 1) {
                // For example "x \ny" becomes "x\ny".
                if (sb[i] == ' ' && sb[i + 1] == '\n') sb.delete(i, i + 1)
                i++
            }
            // Only one trailing newline is removed.
            if (sb.isNotEmpty() && sb[sb.length - 1] == '\n') sb.delete(sb.length - 1, sb.length)

            // Text cues take their layout from the region, including text size, which image cues
            // do not get.
            builder.line = style.line
            builder.lineType = style.lineType
            builder.lineAnchor = style.lineAnchor
            builder.position = style.position
            builder.size = style.width
            builder.textSize = style.textSize
            builder.textSizeType = style.textSizeType
            builder.verticalType = style.verticalType
            out.add(builder.build())
        }
        return out
    }

    /**
     * Counts the distinct event times gathered at construction.
     */
    override fun eventCount(): Int {
        return (second as LongArray).size
    }

    override fun get(): Any? {
        // Each slot is resolved through its provider at call time, and every call builds a new
        // EventScheduler.
        val executor = (first as InstanceSource).get() as Executor?
        val backendLookup = (second as InstanceSource).get() as BackendLookup?
        val workScheduler = (third as InstanceProvider).get() as UploadWorkScheduler?
        val repository = (fourth as InstanceSource).get() as EventRepository?
        val syncGuard = (fifth as InstanceSource).get() as SyncGuard?
        return EventScheduler(executor, backendLookup, workScheduler, repository, syncGuard)
    }

    companion object {
        @JvmStatic
        fun loadQueue(
            store: SharedPreferences,
            taskExecutor: ScheduledThreadPoolExecutor
        ): MessagingTaskHolder {
            // Builds a kind 1 holder and fills its deque from the comma-separated string saved
            // under "topic_operation_queue".
            val instance = MessagingTaskHolder(store, taskExecutor)
            synchronized(instance.fourth!!) {
                (instance.fourth as ArrayDeque<*>).clear()
                val serialized = (instance.first as SharedPreferences)
                    .getString(instance.second as String?, "")
                // A missing or empty saved value leaves the queue empty.
                if (TextUtils.isEmpty(serialized)) {
                    return instance
                }
                // For example "a,b," splits into "a", "b" and an empty part, which is skipped; a
                // value with no separator at all, such as "a", loads nothing.
                if (serialized!!.contains(instance.third as String)) {
                    // The separator is used as a regex; a comma has no special meaning there.
                    val parts = serialized.split((instance.third as String).toRegex())
                    if (parts.isEmpty()) {
                        Log.e(
                            "FirebaseMessaging",
                            "Corrupted queue. Please check the queue contents and item separator provided"
                        )
                    }
                    for (part in parts) {
                        if (!TextUtils.isEmpty(part)) {
                            (instance.fourth as ArrayDeque<String>).add(part)
                        }
                    }
                    return instance
                }
            }
            return instance
        }

        @JvmStatic
        fun getTaskException(task: Task<*>): Exception {
            // Returns the task's own exception when it has one and a generic ExecutionException
            // otherwise, so the result is never null.
            return if (task.exception != null) {
                task.exception!!
            } else ExecutionException(RuntimeException("Unexpected Error"))
        }

        @JvmStatic
        fun logError(tr: Throwable) {
            // Writes the class name, the message and the full stack trace as a single log entry.
            Log.e(
                "WebChromeClientImpl",
                tr.javaClass.simpleName
                    + ", Message: " + tr.message
                    + ", Stacktrace: " + Log.getStackTraceString(tr)
            )
        }

        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun createWithIdRequirement(
            keyTypeUrl: String,
            serializedKey: W0_2,
            keyMaterial: b2_2,
            outputPrefixType: k2_2,
            idRequirement: Int?
        ): MessagingTaskHolder {
            // An id requirement must be given exactly when the output prefix type is not RAW
            // (k2_2.e); either mismatch throws.
            val raw = k2_2.e
            if (idRequirement != null && outputPrefixType == raw) {
                throw GeneralSecurityException("Cannot set idRequirement for OutputPrefixType RAW")
            }
            if (idRequirement == null && outputPrefixType != raw) {
                throw GeneralSecurityException(
                    "Cannot have null idRequirement unless OutputPrefixType is RAW"
                )
            }
            // Each character must be printable ASCII in codes 33 to 126, so spaces and control
            // characters are rejected too; for example "a b" fails at position 1.
            for (i in 0 until keyTypeUrl.length) {
                val c = keyTypeUrl[i].code
                if (c < 33 || c > 126) {
                    throw GeneralSecurityException(
                        "typeURL " + keyTypeUrl + " contains non-ascii character at position " + i
                    )
                }
            }
            // Stored as kind 8 with the four parameters and the id requirement in argument order.
            return MessagingTaskHolder(keyTypeUrl, serializedKey, keyMaterial, outputPrefixType, idRequirement, 8)
        }
    }
}
