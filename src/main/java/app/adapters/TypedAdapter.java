/*
 * Routes many unrelated callback, builder and listener interfaces through one class whose behavior
 * rests on a single delegate object chosen by the constructor. Each interface method casts
 * delegate to the type it expects and then reads it, mutates it or forwards to it. The largest
 * path drives a DASH manifest loader: parse turns an XML stream into a manifest, then the load
 * callbacks report events to the DashSource and, on completion, swap in the new manifest, schedule
 * stale reloads and resolve the clock offset. Other methods fill ground overlay settings, build
 * audio attributes, decode images, answer as a one-segment index and convert a task result into a
 * TotpSecret. Calling a method whose expected delegate type differs from the one the instance
 * holds fails with ClassCastException.
 */
package app.adapters;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Parcel;
import android.util.Log;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.media.AudioAttributesImpl;
import androidx.media.AudioAttributesImplApi21;

import channels.MessageChannel;

import checks.Preconditions;

import com.google.android.gms.common.api.internal.j_2;
import com.google.android.gms.internal.firebase_auth_api.C0_2;
import com.google.android.gms.internal.firebase_auth_api.I0_2;
import com.google.android.gms.internal.firebase_auth_api.Q_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import common.Constants;
import common.ParseFailure;

import coroutines.Suspension;

import crypto.CryptoSettings;

import datasource.CleartextBlockedException;
import datasource.DataRequest;
import datasource.SourceException;
import datasource.SourceInputStream;
import datasource.StatsSource;

import decoding.DecodeRequest;

import drm.SessionError;

import events.EventDispatcher;
import events.LoadInfo;
import events.ManifestSyncException;

import flow.DataStream;

import fragments.FragmentRegistry;
import fragments.LaunchedRequest;
import fragments.MenuProviderEntry;

import functions.Transform;

import images.HeaderListener;

import io.flutter.view.u_2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import loader.ErrorAction;
import loader.LoadCallback;
import loader.Loadable;
import loader.Loader;
import loader.Parser;
import loader.ParsingLoadable;
import loader.UnexpectedLoaderException;

import manifest.DashManifest;
import manifest.UriRange;

import mapdata.GroundOverlaySettings;
import mapdata.ImageDescriptor;

import media.DashSource;
import media.InstanceFactory;
import media.IsoTimeParser;

import menu.MenuModel;
import menu.PopupHelper;

import menuview.MenuPresenter;

import messaging.MessageCodec;
import messaging.Messenger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import overlay.GroundOverlaySink;

import pools.Pool;

import preferences.UpdateAction;

import remote.ApiClient;
import remote.ParcelUtils;
import remote.ResultBinder;
import remote.Service;
import remote.ServiceClient;
import remote.ServiceProxy;

import requests.ApiRequest;

import results.ResultCallback;

import segments.SegmentIndex;

import selection.SelectionListener;
import selection.SelectionSet;

import store.Store;

import text.Strings;

import totp.TotpSecret;

import typing.TypeException;

import util.Logger;
import util.TimeUtils;

import xml.ManifestParser;

/**
 * Implements all these interfaces at once, so one instance can be passed wherever any of them is
 * needed, but only the methods that match its delegate's type work on it.
 */
public class TypedAdapter
    implements LoadCallback,
        SelectionListener,
        SegmentIndex,
        j_2,
        GroundOverlaySink,
        Store,
        ResultCallback,
        Continuation,
        Parser,
        InstanceFactory {
  /**
   * Code set once by the constructor; the int constructor uses it to pick the delegate's type, and
   * hideMenus uses it to decide whether delegate is an ActionMenuView or a Toolbar.
   */
  public final int kind;
  /**
   * The one backing object every method works on; its runtime type depends on which constructor
   * ran and, for the int constructor, on kind.
   */
  public final Object delegate;

  /**
   * Volatile so that a value written on one thread is seen by reads on other threads without extra
   * locking.
   */
  public static volatile TypedAdapter sharedInstance;

  /**
   * Accepts the character codes of '0' to '9' (48 to 57), '#' (35) and '*' (42); any other code,
   * including negative ones, returns false.
   */
  public static boolean isDtmfKey(int keyCode) {
    return 48 <= keyCode && keyCode <= 57 || keyCode == 35 || keyCode == 42;
  }

  /**
   * Fixes kind at 29 and wraps the messenger in a channel named "flutter/keyevent" using the
   * shared codec instance.
   */
  public TypedAdapter(Messenger messenger) {
    super();
    this.kind = 29;
    delegate = new MessageChannel(messenger, "flutter/keyevent", MessageCodec.INSTANCE, null);
  }

  public TypedAdapter(Object delegate, int kind) {
    this.kind = kind;
    this.delegate = delegate;
  }

  /**
   * Only a true selection changes the set; a false value returns without touching it.
   */
  public void onSelectionChanged(int index, boolean selected) {
    SelectionSet selection = (SelectionSet) this.delegate;
    if (selected) {
      selection.add(index);
      return;
    }
  }

  /**
   * Maps USAGE_ASSISTANT to USAGE_ASSISTANCE_NAVIGATION_GUIDANCE before storing it; every other
   * usage passes through unchanged. Returns this so calls can be chained before
   * buildAudioAttributes.
   */
  public TypedAdapter setUsageType(int usage) {
    switch (usage) {
      case AudioAttributes.USAGE_ASSISTANT:
        {
          usage = AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE;
          break;
        }
    }

    ((AudioAttributes.Builder) delegate).setUsage(usage);
    return this;
  }

  public TypedAdapter setUsageTypeCompat(int usage) {
    return setUsageType(usage);
  }

  /**
   * Requires delegate to be the AudioAttributes.Builder made for kind 16; builds it and wraps the
   * result, so any usage set earlier is included.
   */
  public AudioAttributesImpl buildAudioAttributes() {
    return new AudioAttributesImplApi21(((AudioAttributes.Builder) this.delegate).build());
  }

  /**
   * Returns null instead of throwing when decoding fails, after logging the IOException; callers
   * must check for null.
   */
  public Bitmap decodeImage(ByteBuffer buffer, DecodeRequest request) {
    ImageDecoder.Source source = ImageDecoder.createSource(buffer);
    try {
      return ImageDecoder.decodeBitmap(source, new HeaderListener(this));
    } catch (IOException e) {
      Log.e("FlutterImageDecoderImplDefault", "Failed to decode image", e);
      return null;
    }
  }

  /**
   * Fixed answers: no crypto settings, the shared empty UUID constant as scheme id, state 1, and
   * never a secure decoder; getError is the only one that reads delegate.
   */
  public CryptoSettings getCryptoSettings() {
    return null;
  }

  public SessionError getError() {
    return (SessionError) delegate;
  }

  public UUID getSchemeId() {
    return Constants.EMPTY_UUID;
  }

  public int getState() {
    return 1;
  }

  public boolean requiresSecureDecoder(String mimeType) {
    return false;
  }

  /**
   * Expects delegate to be the generic type of an EnumSet field, for example EnumSet<Color>, and
   * returns an empty EnumSet.noneOf(Color.class).
   */
  @Override
  public Object create() {
    Type type = (Type) delegate;
    if (!(type instanceof ParameterizedType)) {
      throw new TypeException("Invalid EnumSet type: " + type.toString());
    }
    // Only the first type argument matters; a raw EnumSet fails the earlier check, and a wildcard
    // or type variable argument is not a Class and throws here.
    Type elementType = ((ParameterizedType) type).getActualTypeArguments()[0];
    if (elementType instanceof Class) {
      return EnumSet.noneOf((Class) elementType);
    } else {
      throw new TypeException("Invalid EnumSet type: " + type.toString());
    }
  }

  /**
   * Picks the delegate from kind; any kind not listed below gets an empty HashSet, so an unknown
   * code never leaves delegate unset.
   */
  public TypedAdapter(int kind) {
    this.kind = kind;

    switch (kind) {
      case 2:
        {
          // Defaults for a new overlay: visible, opaque (transparency 0), anchored at the image
          // centre (0.5, 0.5) and not clickable.
          GroundOverlaySettings settings = new GroundOverlaySettings();
          settings.visible = true;
          settings.transparency = 0.0f;
          settings.anchorU = 0.5f;
          settings.anchorV = 0.5f;
          settings.clickable = false;
          this.delegate = settings;
          break;
        }

      case 4:
        {
          this.delegate = new Pool(23);
          break;
        }

      case 1:
        try {
          // A factory failure is rethrown unchecked, so construction with kind 1 either yields a
          // usable factory for parse or fails outright.
          this.delegate = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
          throw new RuntimeException("Couldn't create XmlPullParserFactory instance", e);
        }

        break;

      case 6:
        this.delegate = new CopyOnWriteArrayList<>();
        break;

      case 16:
        this.delegate = new AudioAttributes.Builder();
        break;

      case 18:
        this.delegate = new SelectionSet();
        break;

      default:
        this.delegate = new HashSet<>();
        break;
    }
  }

  /**
   * Kind 23 forwards the call to the adapter held by the ActionMenuView, if one is set; every
   * other kind treats delegate as a Toolbar.
   */
  public void hideMenus(MenuModel menu) {
    switch (kind) {
      case 23:
        {
          TypedAdapter callback = ((ActionMenuView) this.delegate).P;

          if (callback != null) {
            callback.hideMenus(menu);
          }

          return;
        }
    }

    Toolbar toolbar = (Toolbar) this.delegate;
    MenuPresenter presenter = toolbar.a.O;
    PopupHelper popup;
    // Menu providers are only refreshed while the overflow popup is not showing.
    if (presenter == null || (popup = presenter.overflowPopup) == null || !popup.isShowing()) {
      for (MenuProviderEntry entry : toolbar.f0.c) {
        entry.host.prepareMenu();
      }
    }
  }

  /**
   * Kind 7 keeps only the request as delegate; accept later reads it back from there.
   */
  public TypedAdapter(ApiClient client, ApiRequest request) {
    this.kind = 7;
    this.delegate = request;
  }

  /**
   * Presents the whole period as a single segment: count 1, first index 0, every time maps to
   * segment 0 at time 0, its duration is the full period, and every segment index resolves to the
   * one UriRange held as delegate.
   */
  @Override
  public long availableSegmentCount(long periodDuration, long now) {
    return 1L;
  }

  @Override
  public void setZIndex(float zIndex) {
    ((GroundOverlaySettings) this.delegate).zIndex = zIndex;
  }

  /**
   * Marshals one call by hand: interface token first, then the binder wrapping the completion
   * source so the reply can complete the task, then the stored request, sent as transaction code
   * 3. The order must match what the receiving side reads.
   */
  @Override
  public void accept(Object clientObject, Object sourceObject) {
    ApiRequest request = (ApiRequest) this.delegate;
    com.google.android.gms.common.internal.a_2 client = (ServiceClient) clientObject;
    TaskCompletionSource completionSource = (TaskCompletionSource) sourceObject;
    ResultBinder callback = new ResultBinder(completionSource, 2);
    ServiceProxy proxy = (Service) client.i();
    Parcel parcel = Parcel.obtain();
    parcel.writeInterfaceToken(proxy.descriptor);
    parcel.writeStrongBinder(callback);
    ParcelUtils.writeParcelable(parcel, request);
    proxy.transact(parcel, 3);
  }

  @Override
  public long timeOf(long segment) {
    return 0L;
  }

  @Override
  public void setAnchor(float anchorU, float anchorV) {
    GroundOverlaySettings settings = (GroundOverlaySettings) this.delegate;
    settings.anchorU = anchorU;
    settings.anchorV = anchorV;
  }

  @Override
  public long segmentAt(long time, long periodDuration) {
    return 0L;
  }

  @Override
  public void setImage(ImageDescriptor image) {
    ((GroundOverlaySettings) this.delegate).image = image;
  }

  /**
   * Wraps the transform in an UpdateAction and hands it to the delegate store, returning whatever
   * that suspending update returns.
   */
  @Override
  public Object update(Transform transform, Suspension suspension) {
    return ((Store) delegate).update(new UpdateAction(transform, null), suspension);
  }

  @Override
  public long durationOf(long segment, long periodDuration) {
    return periodDuration;
  }

  @Override
  public DataStream getData() {
    return ((Store) delegate).getData();
  }

  @Override
  public void setClickable(boolean clickable) {
    ((GroundOverlaySettings) this.delegate).clickable = clickable;
  }

  /**
   * Splits the permission map into parallel name and grant arrays, then takes the oldest pending
   * request from the registry's queue.
   */
  @Override
  public void onResult(Object permissions) {
    Map<String, Boolean> map = (Map<String, Boolean>) permissions;

    FragmentRegistry registry = (FragmentRegistry) delegate;

    String[] names = map.keySet().toArray(new String[0]);

    ArrayList<Boolean> granted = new ArrayList<>(map.values());

    int[] grantResults = new int[granted.size()];
    for (int i = 0; i < granted.size(); i++) {
      grantResults[i] = granted.get(i) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    }

    // pollFirst removes the request, so each result consumes exactly one pending entry; an empty
    // queue yields null and only a warning.
    LaunchedRequest request = registry.pendingPermissionRequests.pollFirst();

    if (request == null) {
      Log.w("FragmentManager", "No permissions were requested for " + this);
    } else {
      String who = request.who;
      if (registry.fragmentStore.findByWho(who) == null) {
        Log.w("FragmentManager", "Permission request result delivered for unknown Fragment " + who);
      }
    }
  }

  /**
   * Refuses to run once bounds are set, and requires non-negative sizes. Width must be non-null,
   * since it is unboxed in both branches.
   */
  @Override
  public void setPosition(LatLng location, Float width, Float height) {
    GroundOverlaySettings settings = (GroundOverlaySettings) this.delegate;
    if (height != null) {
      float widthValue = width;
      float heightValue = height;
      Preconditions.checkState("Position has already been set using positionFromBounds", settings.bounds == null);

      Preconditions.checkArgument("Width must be non-negative", widthValue >= 0.0f);

      Preconditions.checkArgument("Height must be non-negative", heightValue >= 0.0f);

      settings.location = location;

      settings.width = widthValue;

      settings.height = heightValue;
    } else {
      float widthValue = width;
      Preconditions.checkState("Position has already been set using positionFromBounds", settings.bounds == null);

      Preconditions.checkArgument("Width must be non-negative", widthValue >= 0.0f);

      settings.location = location;
      settings.width = widthValue;
      // With no height given, height is stored as -1 rather than left at its old value.
      settings.height = -1.0f;
    }
  }

  /**
   * Accepts 0 to 1 inclusive, e.g. 0.25 is stored, while 1.5 or -0.1 fail the argument check and
   * leave the old value.
   */
  @Override
  public void setTransparency(float transparency) {
    GroundOverlaySettings settings = (GroundOverlaySettings) this.delegate;

    Preconditions.checkArgument("Transparency must be in the range [0..1]", transparency >= 0.0f && transparency <= 1.0f);

    settings.transparency = transparency;
  }

  @Override
  public long firstAvailableSegment(long periodDuration, long now) {
    return 0L;
  }

  /**
   * When fromInit is 0, the event carries only the request and a time; otherwise it also carries
   * the source's last URI, headers and byte count. The media times passed are the unset value
   * Long.MIN_VALUE + 1.
   */
  @Override
  public void onLoadStarted(Loadable loadable, long loadDurationMs, long elapsedRealtimeMs, int fromInit) {
    DashSource source = (DashSource) delegate;

    ParsingLoadable parsing = (ParsingLoadable) loadable;

    DataRequest request = parsing.dataRequest;

    LoadInfo info;
    if (fromInit == 0) {
      info = new LoadInfo(request, loadDurationMs);
    } else {
      StatsSource stats = parsing.source;
      info =
          new LoadInfo(
              request, stats.lastUri, stats.lastResponseHeaders, loadDurationMs, elapsedRealtimeMs, stats.bytesLoaded);
    }
    source.eventDispatcher.loadStarted(
        info, parsing.type, -1, null, 0, null, -9223372036854775807L, -9223372036854775807L, fromInit);
  }

  @Override
  public long nextAvailableTime(long periodDuration, long now) {
    return -9223372036854775807L;
  }

  @Override
  public UriRange rangeOf(long segment) {
    return (UriRange) delegate;
  }

  /**
   * Reports completion, then decides whether to accept the new manifest, retry it, or record a
   * fatal error, and finally either processes it or first resolves the clock offset.
   */
  @Override
  public void onLoadCompleted(Loadable loadable, long loadDurationMs, long elapsedRealtimeMs) {
    ParsingLoadable parsing = (ParsingLoadable) loadable;
    DashSource source = (DashSource) this.delegate;

    DataRequest request = parsing.dataRequest;
    StatsSource stats = parsing.source;

    LoadInfo info =
        new LoadInfo(
            request, stats.lastUri, stats.lastResponseHeaders, loadDurationMs, elapsedRealtimeMs, stats.bytesLoaded);

    source.eventDispatcher.loadCompleted(info, parsing.type);

    DashManifest newManifest = (DashManifest) parsing.result;
    DashManifest oldManifest = source.manifest;
    int oldPeriodCount;
    if (oldManifest == null) {
      oldPeriodCount = 0;
    } else {
      oldPeriodCount = oldManifest.periods.size();
    }
    // Example: old periods starting at 0, 10000 and 20000 ms and a new first period at 10000 give
    // removedPeriods 1, which later advances firstPeriodIndex by 1.
    long newFirstPeriodStart = newManifest.period(0).startMs;
    // Counts the old periods that start before the new manifest's first period.
    int removedPeriods;
    for (removedPeriods = 0;
        removedPeriods < oldPeriodCount && source.manifest.period(removedPeriods).startMs < newFirstPeriodStart;
        removedPeriods++) {}

    checkManifest:
    {
      // Only dynamic manifests are checked; a static one leaves the block at once and is accepted.
      if (newManifest.dynamic) {
        // Out of sync when more old periods remain than the new manifest holds, e.g. 3 old, 1
        // removed, and 1 new gives 2 > 1.
        if (oldPeriodCount - removedPeriods > newManifest.periods.size()) {
          Logger.warn("DashMediaSource", "Loaded out of sync manifest");
        } else {
          long staleTime = source.staleManifestTime;
          // Accepted when no stale time is set or the publish time, multiplied by 1000, is later
          // than it; acceptance also resets the stale retry count. Out-of-sync and stale manifests
          // both fall through to the retry below.
          if (staleTime == -9223372036854775807L || newManifest.publishTimeMs * 1000L > staleTime) {
            source.staleReloadAttempts = 0;
            break checkManifest;
          }
          Logger.warn(
              "DashMediaSource",
              "Loaded stale dynamic manifest: " + newManifest.publishTimeMs + ", " + source.staleManifestTime);
        }
        // The post-increment compares the old count, so the first retry sees 0. Its delay is then
        // min(0 * 1000, 5000) = 0 ms, the third waits 2000 ms, and all retries from the sixth on
        // wait 5000 ms.
        if (source.staleReloadAttempts++ < source.errorPolicy.minRetryCount(parsing.type)) {
          long delayMs = Math.min((source.staleReloadAttempts - 1) * 1000, 5000);
          source.handler.postDelayed(source.refreshTask, delayMs);
          return;
        }
        // After the error policy's minimum retry count is used up, the manifest is rejected and a
        // fatal error is stored instead of a thrown exception.
        source.fatalError = new ManifestSyncException();
        return;
      }
    }

    source.manifest = newManifest;
    boolean wasDynamic = source.dynamic;
    // Stays dynamic only if both the old state and the new manifest are dynamic; once false, it
    // never returns to true here.
    source.dynamic = newManifest.dynamic & wasDynamic;
    source.manifestLoadStartMs = loadDurationMs - elapsedRealtimeMs;
    source.manifestLoadEndMs = loadDurationMs;
    source.firstPeriodIndex += removedPeriods;
    synchronized (source.lock) {
      // Updates the URI only if it still equals the one this load used, so a replacement set
      // meanwhile under the same lock is kept. The manifest's own location wins over the last URI
      // read.
      if (parsing.dataRequest.uri.equals(source.manifestUri)) {
        Uri location = source.manifest.location;
        source.manifestUri =
            location == null ? android.support.v4.media.session.b_2.L(parsing.source.lastUri) : location;
      }
    }

    DashManifest current = source.manifest;
    // A dynamic manifest with no known clock offset must resolve the offset before processing.
    // Each branch below either syncs, loads timing, or processes once the offset is set.
    if (current.dynamic && source.timeOffsetMs == -9223372036854775807L) {
      Q_2 timing = current.utcTiming;

      if (timing == null) {
        source.syncTime();
        return;
      }

      String scheme = timing.b;

      if (Objects.equals(scheme, "urn:mpeg:dash:utc:direct:2014")
          || Objects.equals(scheme, "urn:mpeg:dash:utc:direct:2012")) {
        try {
          // A direct scheme carries the time in the manifest itself, so the offset is that parsed
          // time minus the load end time; a parse failure goes to onTimingError.
          source.timeOffsetMs = TimeUtils.parseDateTime(timing.c) - source.manifestLoadEndMs;
          source.processManifest(true);

        } catch (ParseFailure e) {
          source.onTimingError(e);
        }

      } else if (Objects.equals(scheme, "urn:mpeg:dash:utc:http-iso:2014")
          || Objects.equals(scheme, "urn:mpeg:dash:utc:http-iso:2012")) {
        // The HTTP schemes fetch the time with a parser suited to the format; both the NTP scheme
        // and a missing timing element fall back to syncTime.
        source.loadTiming(timing, new IsoTimeParser());

      } else if (Objects.equals(scheme, "urn:mpeg:dash:utc:http-xsdate:2014")
          || Objects.equals(scheme, "urn:mpeg:dash:utc:http-xsdate:2012")) {
        source.loadTiming(timing, new u_2(7));

      } else if (Objects.equals(scheme, "urn:mpeg:dash:utc:ntp:2014")
          || Objects.equals(scheme, "urn:mpeg:dash:utc:ntp:2012")) {
        source.syncTime();

      } else {
        source.onTimingError(new IOException("Unsupported UTC timing scheme"));
      }
      // Returns so processManifest is not called twice; the timing paths call it themselves when
      // the offset is known.
      return;
    }

    source.processManifest(true);
  }

  /**
   * The mirror of the check in setPosition: bounds can be set only while no location has been set.
   */
  @Override
  public void setPositionFromBounds(LatLngBounds latLngBounds) {
    GroundOverlaySettings settings = (GroundOverlaySettings) this.delegate;

    LatLng location = settings.location;
    Preconditions.checkState("Position has already been set using position: ".concat(String.valueOf(location)), location == null);

    settings.bounds = latLngBounds;
  }

  /**
   * Requires kind 1, so delegate is the parser factory; each call makes a fresh pull parser, so
   * one factory serves many loads.
   */
  @Override
  public Object parse(Uri uri, SourceInputStream stream) throws IOException {
    XmlPullParserFactory xmlPullParserFactory = (XmlPullParserFactory) delegate;
    try {
      XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
      xmlPullParser.setInput(stream, null);
      ManifestParser parser = new ManifestParser(uri.toString());

      return parser.parse(xmlPullParser);
    } catch (XmlPullParserException e) {
      // An I/O error wrapped by the XML parser is rethrown as itself so onLoadError can retry it,
      // while any other XML error becomes a ParseFailure, which onLoadError treats as fatal.
      if (e.getDetail() instanceof IOException) {
        throw (IOException) e.getDetail();

      } else {
        throw ParseFailure.malformed(null, e);
      }
    }
  }

  @Override
  public ErrorAction onLoadError(
      Loadable loadable, long loadDurationMs, long elapsedRealtimeMs, IOException error, int errorCount) {
    ParsingLoadable parsing = (ParsingLoadable) loadable;
    DashSource source = (DashSource) this.delegate;

    DataRequest request = parsing.dataRequest;
    StatsSource stats = parsing.source;

    LoadInfo info =
        new LoadInfo(
            request, stats.lastUri, stats.lastResponseHeaders, loadDurationMs, elapsedRealtimeMs, stats.bytesLoaded);
    int type = parsing.type;


    // Errors that cannot be fixed by retrying end the loop with an unset delay.
    Throwable cause = error;
    long retryDelayMs;
    // Walks the cause chain from the outermost error. The first non-retryable cause found makes
    // the load fatal; reaching the end of the chain gives a growing delay.
    while (true) {
      if (cause == null) {
        // Example: errorCount 1 retries after 0 ms, errorCount 3 after 2000 ms, and errorCount 7
        // or more after the 5000 ms cap.
        retryDelayMs = Math.min((errorCount - 1) * 1000, 5000);
        break;
      }
      if (cause instanceof ParseFailure
          || cause instanceof FileNotFoundException
          || cause instanceof CleartextBlockedException
          || cause instanceof UnexpectedLoaderException
          || cause instanceof SourceException && ((SourceException) cause).reason == 2008) {
        retryDelayMs = -9223372036854775807L;
        break;
      }
      cause = cause.getCause();
    }

    ErrorAction action;
    if (retryDelayMs == -9223372036854775807L) {
      action = Loader.FATAL;
    } else {
      action = new ErrorAction(0, retryDelayMs, false);
    }

    // Passed to the dispatcher as the cancelled flag, so a fatal action is reported as cancelled
    // and a retry is not.
    boolean cancelled = !action.isRetry();

    source.eventDispatcher.loadError(info, type, error, cancelled);
    return action;
  }

  @Override
  public void setVisible(boolean visible) {
    ((GroundOverlaySettings) this.delegate).visible = visible;
  }

  public void onAttached(EventDispatcher dispatcher) {
  }

  public void onDetached(EventDispatcher dispatcher) {
  }

  @Override
  public boolean isExplicit() {
    return true;
  }

  /**
   * A failed task is passed on as a failed task with the same exception; a successful result must
   * be of type I0_2, or the call throws.
   */
  @Override
  public Object then(Task task) {
    if (!task.isSuccessful()) {
      Exception exception = task.getException();
      Preconditions.checkNotNull(exception);
      return Tasks.forException(exception);
    }
    C0_2 response = (C0_2) task.getResult();

    if (response instanceof I0_2) {
      I0_2 enrollment = (I0_2) response;
      String sessionInfo = enrollment.b;
      // The session info, algorithm and shared key must be non-empty or the precondition fails;
      // code length, interval and deadline are copied without checks.
      Preconditions.checkNotEmpty(sessionInfo);

      String algorithm = enrollment.d;
      Preconditions.checkNotEmpty(algorithm);

      int codeLength = enrollment.c;
      int interval = enrollment.e;
      long deadline = enrollment.f;

      String sharedKey = enrollment.a;
      Preconditions.checkNotEmpty(sharedKey);

      return Tasks.forResult(
          new TotpSecret(
              sessionInfo, algorithm, codeLength, interval, deadline, sharedKey, (FirebaseAuth) delegate));
    } else {
      throw new IllegalArgumentException(
          Strings.concat(
              "Response should be an instance of StartTotpMfaEnrollmentResponse but was ",
              response.getClass().getName(),
              "."));
    }
  }

  /**
   * Wraps any angle into [0, 360): -90 gives (-90 + 360) % 360 = 270, and 450 gives (90 + 360) %
   * 360 = 90.
   */
  @Override
  public void setBearing(float bearing) {
    ((GroundOverlaySettings) this.delegate).bearing = ((bearing % 360.0f + 360.0f) % 360.0f);
  }

  @Override
  public long firstSegment() {
    return 0L;
  }

  /**
   * Hands the cancelled load straight to the source; the fromInit flag is not forwarded.
   */
  @Override
  public void onLoadCanceled(Loadable loadable, long loadDurationMs, long elapsedRealtimeMs, boolean fromInit) {
    ParsingLoadable parsing = (ParsingLoadable) loadable;
    ((DashSource) delegate).handleLoadCanceled(parsing, loadDurationMs, elapsedRealtimeMs);
  }

  /**
   * Agrees with availableSegmentCount: the single segment covers the whole period.
   */
  @Override
  public long segmentCount(long periodDuration) {
    return 1L;
  }
}
