/*
 * Exercises engine-side helpers one at a time under Robolectric with native graphics: image
 * decoding and the media track read, sequence adapters, engine settings from manifest metadata and
 * network-policy XML, display metrics, the coroutine start helpers, a hash-keyed map lookup, small
 * static helpers, and share callbacks. Unqualified helper calls resolve through the static import
 * of widget.WidgetHelper. Each test builds its own input; the application context is the one field
 * the tests share, and setFlag overwrites the windowFlag static.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static widget.WidgetHelper.*;

import android.app.Activity;
import android.appwidget.*;
import android.content.*;
import android.content.res.XmlResourceParser;
import android.graphics.*;
import android.media.*;
import android.os.Bundle;
import android.util.Size;
import android.util.Xml;
import app.imagedecode.*;
import app.sequence.*;
import app.usage.*;
import com.nornebex.neo.R;
import com.nornebex.neo.Reply;
import config.EngineConfig;
import coroutine.*;
import coroutinescope.ScopedCoroutine;
import engine.MetadataKey;
import io.flutter.embedding.engine.*;
import java.io.*;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.*;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.collections.EmptyList;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.sequences.*;
import mapping.IntArrayMap;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.xmlpull.v1.XmlPullParser;
import share.ShareState;
import sharing.*;
import z0.ImageGeneratorHandle;

/** The engine-side pieces, each on input of its own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnginePiecesTest {
    /**
     * The Robolectric application, whose package info and widget options the tests edit through
     * shadows.
     */
    final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds a 30x20 PNG in which the loop sets every pixel once: i runs 0 to 599, with x = i % 30
     * and y = i / 30.
     */
    static byte[] png() {
        Bitmap b = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        // 599 * 7919 = 4,743,481 stays below 2^24, so the OR only adds full alpha and never
        // clashes with the colour bits.
        for (int i = 0; i < 600; i++) b.setPixel(i % 30, i / 30, 0xFF000000 | i * 7919);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void decodersReportTurnAndScale() {
        byte[] png = png();
        ImageMetadata m = new ImageMetadata();
        Bitmap b = new DefaultImageDecoder(new ImageGeneratorHandle(77)).decode(ByteBuffer.wrap(png), m);
        assertEquals(30, b.getWidth());
        // The default decoder records the source size under the handle id it was built with, read
        // back here as [30, 20].
        assertArrayEquals(new int[] {30, 20}, FlutterJNI.imageHeader(77));
        m.targetSize = new Size(60, 40);
        // Mode 1 follows m.targetSize, so the 30x20 image comes back 40 high.
        assertEquals(40, new FallbackImageDecoder(null, 1).decode(ByteBuffer.wrap(png), m).getHeight());
        // Mode 0 keeps a good ImageDecoder result as it is.
        assertEquals(20, new FallbackImageDecoder(null, 0).decode(ByteBuffer.wrap(png), m).getHeight());
        // A cut PNG fails in ImageDecoder; BitmapFactory decodes it, turned by 90 and scaled.
        ByteBuffer cut = ByteBuffer.wrap(Arrays.copyOf(png, png.length * 2 / 3));
        m.rotation = 90;
        // With targetSize cleared only the turn applies, so 30x20 becomes 20x30, and the buffer
        // position reads 0 after the decode.
        m.targetSize = null;
        b = new FallbackImageDecoder(null, 0).decode(cut, m);
        assertEquals("20x30 0", b.getWidth() + "x" + b.getHeight() + " " + cut.position());
        // The target is met in the turned orientation: 10 wide by 15 high for the 20x30 turned
        // image.
        m.targetSize = new Size(10, 15);
        assertEquals(15, new FallbackImageDecoder(null, 0).decode(cut, m).getHeight());
        // Data that neither decoder reads is a failed decode, turned or not.
        assertNull(new FallbackImageDecoder(null, 0).decode(ByteBuffer.wrap(new byte[] {1, 2, 3}), m));
    }

    @Test
    public void mediaSourceAndImageTrack() {
        ByteArrayMediaDataSource src = new ByteArrayMediaDataSource(new byte[] {1, 2, 3, 4});
        byte[] buf = new byte[4];
        // Reading 3 bytes at position 2 of a 4-byte source gets only the 2 that remain, 3 and 4,
        // written from offset 1; buf[0] and buf[3] stay 0.
        assertEquals(2, src.readAt(2, buf, 1, 3));
        assertArrayEquals(new byte[] {0, 3, 4, 0}, buf);
        // Position 4 is the end of the data, so the read answers -1.
        assertEquals(-1, src.readAt(4, buf, 0, 1));
        MediaFormat image = MediaFormat.createVideoFormat("image/heic", 30, 20);
        image.setInteger("rotation-degrees", 90);
        // The audio track comes first, so readImageTrack has to pass over it to reach the image
        // track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src), MediaFormat.createAudioFormat("audio/raw", 8000, 1), new byte[0]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src), image, new byte[0]);
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(src);
        } catch (IOException e) {
            // setDataSource declares IOException; rethrowing it as an AssertionError fails the
            // test without a throws clause.
            throw new AssertionError(e);
        }
        ImageMetadata m = new ImageMetadata();
        m.sourceWidth = 30;
        m.sourceHeight = 20;
        readImageTrack(m, ex);
        // The image track's rotation of 90 swaps the 30x20 source size into width 20 and height
        // 30, and is kept in m.rotation.
        assertEquals("20x30 90", m.width + "x" + m.height + " " + m.rotation);
    }

    @Test
    public void sequences() {
        Sequence s = SequencesKt.sequenceOf(1, 2, 3);
        assertEquals(Arrays.asList(1, 2, 3), Sequences.toList(s));
        // An empty sequence gives the shared EmptyList singleton, and a one-element sequence a
        // singleton list.
        assertSame(EmptyList.INSTANCE, Sequences.toList(SequencesKt.emptySequence()));
        assertEquals(Collections.singletonList(1), Sequences.toList(SequencesKt.sequenceOf(1)));
        Iterable twice = new SequenceIterable(s);
        // The first iterator is thrown away; a SequenceIterable still hands out a fresh one that
        // starts at 1.
        twice.iterator();
        assertEquals(1, twice.iterator().next());
        OnceIterable once = new OnceIterable(s);
        // After one iterator() call a OnceIterable refuses a second with IllegalStateException.
        once.iterator();
        assertThrows(IllegalStateException.class, once::iterator);
    }

    @Test
    public void engineSettingsAndPlugins() throws Exception {
        EngineConfig c = loadEngineConfig(app);
        // Without manifest metadata the library name, assets dir and network policy are null,
        // plugins register automatically and content sizing is off.
        assertEquals("null null null true false", c.aotSharedLibraryName + " " + c.flutterAssetsDir + " "
                + c.domainNetworkPolicy + " " + c.automaticallyRegisterPlugins + " " + isContentSizingEnabled(app));
        Bundle md = new Bundle();
        // firstFallback supplies the library name; for assets the second key wins over
        // secondFallback, so "other" is never used.
        md.putString(MetadataKey.firstFallback.key, "libx.so");
        md.putString(MetadataKey.second.key, "assets");
        md.putString(MetadataKey.secondFallback.key, "other");
        // The policy points at an XML resource; the "[]" in the result below shows it parsed to no
        // domain entries.
        md.putInt("io.flutter.network-policy", R.xml.widget_dock_info);
        md.putBoolean("io.flutter.automatically-register-plugins", false);
        md.putBoolean("io.flutter.embedding.android.EnableContentSizing", true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = md;
        c = loadEngineConfig(app);
        assertEquals("libx.so assets [] false true", c.aotSharedLibraryName + " " + c.flutterAssetsDir + " "
                + c.domainNetworkPolicy + " " + c.automaticallyRegisterPlugins + " " + isContentSizingEnabled(app));

        XmlPullParser p = Xml.newPullParser();
        // A plain pull parser has no getAttributeBooleanValue, so this proxy forwards every other
        // call to it and answers that one by looking up the attribute named in a[1], falling back
        // to the default in a[2].
        XmlResourceParser x = (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {XmlResourceParser.class}, (o, mt, a) -> {
                    if (!mt.getName().equals("getAttributeBooleanValue")) return mt.invoke(p, a);
                    String v = p.getAttributeValue(null, (String) a[1]);
                    return v == null ? a[2] : Boolean.valueOf(v);
                });
        p.setInput(new StringReader("<domain-config cleartextTrafficPermitted='true'>"
                + "<domain includeSubdomains='true'> a.com </domain>"
                + "<trust-anchors><certificates src='system'/></trust-anchors>"
                + "<domain-config><domain>b.com</domain></domain-config>"
                + "<domain-config cleartextTrafficPermitted='false'><domain>c.com</domain></domain-config>"
                + "</domain-config>"));
        // nextTag moves onto the outer domain-config start tag, so parsing starts there.
        p.nextTag();
        JSONArray arr = new JSONArray();
        parseDomainConfig(x, arr, false);
        // Entries come out as [domain, includeSubdomains, cleartext]: a.com is trimmed and takes
        // the outer config's true, b.com inherits that true from its parent, and c.com's own false
        // overrides it; trust-anchors adds nothing.
        assertEquals("[[\"a.com\",true,true],[\"b.com\",false,true],[\"c.com\",false,false]]", arr.toString());
        p.setInput(new StringReader("<domain-config><domain></domain></domain-config>"));
        p.nextTag();
        // A domain element with no text is rejected.
        assertThrows(IllegalStateException.class, () -> parseDomainConfig(x, arr, false));

        FlutterEngine e = new FlutterEngine(app);
        // registerGeneratedPlugins writes one log line under the GeneratedPluginRegistrant tag and
        // none under GeneratedPluginsRegister.
        registerGeneratedPlugins(e);
        assertEquals(1, ShadowLog.getLogsForTag("GeneratedPluginRegistrant").size());
        assertTrue(ShadowLog.getLogsForTag("GeneratedPluginsRegister").isEmpty());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void displayMetricsFromTheActivityOnly() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterEngine e = new FlutterEngine(a);
        // The application context is not an Activity, so the bridge keeps its width at 0.
        updateDisplayMetrics(app, e);
        assertEquals(0, e.nativeBridge.displayWidth, 0);
        // Wrapped in a ContextWrapper the activity is still found, and the bridge gets its window
        // bounds as floats and the xhdpi density.
        updateDisplayMetrics(new ContextWrapper(a), e);
        Rect r = a.getWindowManager().getCurrentWindowMetrics().getBounds();
        assertEquals((float) r.width() + "x" + (float) r.height() + " " + a.getResources().getDisplayMetrics().density,
                e.nativeBridge.displayWidth + "x" + e.nativeBridge.displayHeight + " " + e.nativeBridge.displayDensity);
    }

    @Test
    public void runUndispatchedAndThrowOnFailure() {
        ScopedCoroutine co = new ScopedCoroutine();
        // A block that returns at once gives its value back and stores it as the coroutine's
        // result.
        assertEquals("v", runUndispatched(co, co, (r, c) -> "v"));
        assertEquals("v", co.result);
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ScopedCoroutine waiting = new ScopedCoroutine();
        // A suspended block hands back the COROUTINE_SUSPENDED marker and leaves the coroutine not
        // completed.
        assertSame(suspended, runUndispatched(waiting, waiting, (r, c) -> suspended));
        assertFalse(waiting.completed);
        IncompleteState inner = new IncompleteState();
        // An IncompleteState from the block is handed back as the same object.
        assertSame(inner, runUndispatched(waiting, waiting, (r, c) -> inner));
        IllegalStateException boom = new IllegalStateException();
        // Whether thrown plainly or inside a SuspensionException, the caller sees the original
        // boom and the coroutine keeps it in a FailureResult.
        for (RuntimeException thrown : new RuntimeException[] {boom, new SuspensionException(boom)}) {
            ScopedCoroutine failed = new ScopedCoroutine();
            assertSame(boom, assertThrows(IllegalStateException.class,
                    () -> runUndispatched(failed, failed, (r, c) -> { throw thrown; })));
            assertSame(boom, ((FailureResult) failed.result).exception);
        }
        // A plain value passes throwOnFailure; a failure built by createFailure rethrows its
        // exception.
        throwOnFailure("ok");
        assertSame(boom, assertThrows(IllegalStateException.class, () -> throwOnFailure(ResultKt.createFailure(boom))));
    }

    @Test
    public void indexOfKeyWithEqualHashes() {
        // Hashes are sorted with three keys sharing hash 5, so lookup has to search the run of
        // equal hashes by key: c at 2, d at 3, and b at 1 before them.
        IntArrayMap map = new IntArrayMap(new int[] {1, 5, 5, 5, 9}, new Object[] {"a", "b", "c", "d", "e"});
        // Misses come back as ~insertion point: x with hash 5 or 7 gives ~4 = -5 (after the 5s,
        // before 9), and the empty map gives ~0 = -1.
        assertEquals("2 3 1 -5 -5 -1", indexOfKey(map, "c", 5) + " " + indexOfKey(map, "d", 5) + " "
                + indexOfKey(map, "b", 5) + " " + indexOfKey(map, "x", 5) + " " + indexOfKey(map, "x", 7) + " "
                + indexOfKey(new IntArrayMap(), "a", 1));
    }

    @Test
    public void smallHelpers() throws IOException {
        setFlag("clickThrough");
        assertEquals(792, windowFlag);
        setFlag("FOCUSPOINTER");
        setFlag("other");
        assertEquals(32, windowFlag);
        // setFlag replaces windowFlag rather than OR-ing into it, so 32 becomes 8, not 40.
        setFlag("defaultFlag");
        assertEquals(8, windowFlag);
        Bundle o = new Bundle();
        o.putInt("appWidgetMinWidth", 110);
        o.putInt("appWidgetMaxHeight", 90);
        AppWidgetManager wm = AppWidgetManager.getInstance(app);
        shadowOf(wm).putWidgetInfo(7, new AppWidgetProviderInfo());
        wm.updateAppWidgetOptions(7, o);
        // With options stored for widget 7 the size is its min width and max height.
        assertEquals(new Pair(110f, 90f), getWidgetSize(app, 7, 50f));
        // Widget 8 has no options, so width falls back to the passed 50 and height to 72.
        assertEquals(new Pair(50f, 72f), getWidgetSize(app, 8, 50f));
        // An empty prefix matches; a longer prefix, a mismatch or a null prefix does not.
        assertTrue(startsWith(new byte[] {1, 2}, new byte[0]));
        assertFalse(startsWith(new byte[] {1}, new byte[] {1, 2}) || startsWith(new byte[] {1, 2}, new byte[] {2})
                || startsWith(new byte[0], null));
        // Integer and Long widen to long; a String is not parsed and gives null.
        assertEquals("5 5 null", toLong(5) + " " + toLong(5L) + " " + toLong("5"));
        long[] l = {3};
        // A long[] comes back as the same array, an int[] is widened element by element, and
        // anything else gives null.
        assertSame(l, toLongArray(l));
        assertArrayEquals(new long[] {-1, 2}, toLongArray(new int[] {-1, 2}));
        assertNull(toLongArray("x"));
        Activity a = new Activity();
        // Nested ContextWrappers are unwrapped until the Activity is reached; the application
        // wraps none.
        assertSame(a, findActivity(new ContextWrapper(new ContextWrapper(a))));
        assertNull(findActivity(app));
        // NaN passes through clamp unchanged, and clampInt accepts a range of one value.
        assertEquals("2.0 1.0 NaN 3 3", clamp(5f, 1f, 2f) + " " + clamp(0f, 1f, 2f) + " " + clamp(Float.NaN, 1f, 2f)
                + " " + clampInt(9, 0, 3) + " " + clampInt(3, 3, 3));
        // A minimum above the maximum is rejected.
        assertThrows(IllegalArgumentException.class, () -> clampInt(0, 2, 1));
        Closeable bad = () -> { throw new IOException("close"); };
        // With no pending cause the close failure is thrown.
        assertThrows(IOException.class, () -> closeFinally(bad, null));
        Exception cause = new Exception();
        // With a pending cause the close failure is added to it as suppressed and not thrown.
        closeFinally(bad, cause);
        assertEquals("close", cause.getSuppressed()[0].getMessage());
    }

    @Test
    public void sharePieces() {
        ShareHost h = new ShareHost();
        h.activity = Robolectric.buildActivity(Activity.class).create().get();
        // Kind 4 builds the share provider authority from a package name plus
        // ".flutter.share_provider", here the activity's.
        assertEquals("com.nornebex.neo.flutter.share_provider", new TouchCallback(4, h).invoke());
        h.context = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "p";
            }
        };
        // Once a context is set, its package name is used instead of the activity's.
        assertEquals("p.flutter.share_provider", new TouchCallback(4, h).invoke());
        ShareState st = new ShareState();
        st.value = "v";
        ShareContext sc = new ShareContext();
        sc.state = st;
        Reply r = new Reply();
        TaskCallback cb = new TaskCallback(1, sc, r);
        // A successful result leaves the reply unanswered and the state not done.
        cb.invoke("ok");
        assertFalse(r.done || st.done.get());
        // A failure answers the reply with an error ending in the exception message, marks the
        // state done and clears its value.
        cb.invoke(ResultKt.createFailure(new Exception("boom")));
        assertEquals("Share failed boom true null", r.errorCode + " " + r.errorMessage + " " + st.done.get() + " " + st.value);
    }
}
