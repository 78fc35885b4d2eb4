/*
 * Tests the helpers of AppUtils under Robolectric, one behaviour per test: task completion from a
 * Status, location maps, truncation, guarded reflection, error wrapping, plugin registration,
 * permission checks, parcel round trips, rounding division, logging levels, filter matching,
 * provider data, HEIF metadata and interruption. Log output is read back through ShadowLog by tag,
 * each entry as its Android priority and message, so 2 is Log.VERBOSE, 4 Log.INFO, 5 Log.WARN and
 * 6 Log.ERROR. logLevel is static and shared by all tests, hence the reset after each one.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Parcel;

import app.AppInstance;
import app.permission.RecaptchaTest;

import continuation.Resumable;
import continuationimpl.InterceptableResumable;

import engine.PluginEngine;

import errors.ChannelError;

import media.ImageMetadata;

import model.BasePath;
import model.FieldRef;
import model.IndexSegment;

import parcelables.ParcelableItem;

import query.ComparisonFilter;
import query.FilterOperator;
import query.SortOrder;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.auth.FirebaseAuth;

import kotlin.jvm.internal.ClassReference;

import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowTrace;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @After
    public void restoreLogLevel() {
        // logFirestoreWritesFromTheLogLevelUp lowers it to 1; restoring 2 keeps later tests from
        // logging at the lower level.
        AppUtils.logLevel = 2;
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.type + " " + log.msg).collect(Collectors.toList());
    }

    @Test
    public void setTaskResultCompletesFromTheStatus() {
        TaskCompletionSource<String> done = new TaskCompletionSource<>();
        // A success status completes the task with the given result.
        AppUtils.setTaskResult(Status.RESULT_SUCCESS, "result", done);
        assertEquals("result", done.getTask().getResult());

        TaskCompletionSource<String> failed = new TaskCompletionSource<>();
        // A failing status fails the task with an ApiException that carries the same status code,
        // 17 here.
        AppUtils.setTaskResult(new Status(17), "result", failed);
        assertEquals(17, ((ApiException) failed.getTask().getException()).getStatusCode());
    }

    @Test
    public void locationToMapCopiesTheFixAndPrefersTheMslAltitude() {
        // A null location maps to null rather than to an empty map.
        assertNull(AppUtils.locationToMap(null));
        Location location = new Location("gps");
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        location.setTime(1000L);
        location.setAccuracy(3f);
        location.setAltitude(40.0);
        location.setBearing(90f);
        location.setSpeed(2f);

        // Float fields come back as doubles (accuracy 3f becomes 3.0), and bearing is stored under
        // heading.
        HashMap<String, Object> map = AppUtils.locationToMap(location);
        assertEquals(52.5, map.get("latitude"));
        assertEquals(13.4, map.get("longitude"));
        assertEquals(1000L, map.get("timestamp"));
        assertEquals(3.0, map.get("accuracy"));
        assertEquals(40.0, map.get("altitude"));
        assertEquals(90.0, map.get("heading"));
        assertEquals(2.0, map.get("speed"));

        Bundle extras = new Bundle();
        // An mslAltitude extra takes the place of the plain altitude: 12.5 wins over 40.0.
        extras.putDouble("geolocator_mslAltitude", 12.5);
        location.setExtras(extras);
        assertEquals(12.5, AppUtils.locationToMap(location).get("altitude"));
    }

    @Test
    public void truncateTo127KeepsTheFirst127Chars() {
        String name = "n".repeat(200);
        // A 200-char name keeps chars 0 to 126; a shorter name comes back unchanged.
        assertEquals(name.substring(0, 127), AppUtils.truncateTo127(name));
        assertEquals("short", AppUtils.truncateTo127("short"));
    }

    @Test
    public void invokeGuardedLogsFalseAndLookupFailures() {
        // invokeGuarded returns the block's result, logs a false result at error priority, and
        // turns a class or method lookup failure into false with a prefixed log line.
        assertTrue(AppUtils.invokeGuarded("ok", () -> true));
        assertFalse(AppUtils.invokeGuarded("off", () -> false));
        assertFalse(AppUtils.invokeGuarded("cls", () -> {
            throw new ClassNotFoundException();
        }));
        assertFalse(AppUtils.invokeGuarded("m", () -> {
            throw new NoSuchMethodException();
        }));
        assertEquals(List.of("6 off", "6 ClassNotFound: cls", "6 NoSuchMethod: m"), logs("ReflectionGuard"));
    }

    @Test
    public void wrapErrorListsThreeEntries() {
        // A ChannelError becomes its code, message and details, in that order.
        assertEquals(List.of("code", "message", "details"),
                AppUtils.wrapError(new ChannelError("code", "message", "details")));
        // Any other throwable becomes its toString, its simple class name and a string that begins
        // with its cause and stack trace.
        List<Object> other = AppUtils.wrapError(new IllegalStateException("bad"));
        assertEquals("java.lang.IllegalStateException: bad", other.get(0));
        assertEquals("IllegalStateException", other.get(1));
        assertTrue(((String) other.get(2)).startsWith("Cause: null, Stacktrace: java.lang.IllegalStateException: bad"));
    }

    @Test
    public void registerPluginsInvokesTheRegistrant() {
        PluginEngine engine = new PluginEngine() {
            @Override
            public String toString() {
                return "engine";
            }
        };
        // The engine's toString appears in the message, and only the GeneratedPluginRegistrant tag
        // is written to.
        AppUtils.registerPlugins(engine);
        assertEquals(List.of("4 Registered no plugins with engine"), logs("GeneratedPluginRegistrant"));
        assertTrue(logs("GeneratedPluginsRegister").isEmpty());
    }

    @Test
    public void checkAppOpPermissionNeedsTheGrantAndAnAllowedOp() {
        Application app = RuntimeEnvironment.getApplication();
        String fine = "android.permission.ACCESS_FINE_LOCATION";
        // Without the grant the check gives -1, PERMISSION_DENIED; once Robolectric grants it, the
        // check gives 0, PERMISSION_GRANTED.
        assertEquals(-1, AppUtils.checkAppOpPermission(app, fine));
        shadowOf(app).grantPermissions(fine);
        assertEquals(0, AppUtils.checkAppOpPermission(app, fine));
    }

    @Test
    public void unmarshallParcelableRestoresTheItem() {
        Parcel parcel = Parcel.obtain();
        new ParcelableItem("item").writeToParcel(parcel, 0);
        // marshall gives the raw parcel bytes, so the item is restored from bytes alone, with no
        // live Parcel.
        byte[] bytes = parcel.marshall();
        parcel.recycle();

        assertEquals(new ParcelableItem("item"), AppUtils.unmarshallParcelable(bytes, ParcelableItem.CREATOR));
    }

    @Test
    public void divideRoundingUpRoundsAwayFromZero() {
        // 7/2 gives 4 and -7/2 gives -4, both away from zero; an exact 6/3 stays 2, and a zero
        // divisor throws ArithmeticException.
        assertEquals(4, AppUtils.divideRoundingUp(7, 2));
        assertEquals(-4, AppUtils.divideRoundingUp(-7, 2));
        assertEquals(2, AppUtils.divideRoundingUp(6, 3));
        assertThrows(ArithmeticException.class, () -> AppUtils.divideRoundingUp(1, 0));
    }

    @Test
    public void logFirestoreWritesFromTheLogLevelUp() {
        // With logLevel 2, level 2 writes at WARN with the formatted argument (message 5), while
        // level 1 is dropped and logging counts as disabled.
        AppUtils.logFirestore(2, "tag", "message %d", 5);
        AppUtils.logFirestore(1, "tag", "quiet");
        assertFalse(AppUtils.isLogEnabled());
        // Lowering logLevel to 1 lets level 1 through at INFO and makes logging count as enabled.
        AppUtils.logLevel = 1;
        AppUtils.logFirestore(1, "tag", "info");
        assertEquals(List.of("5 (25.1.4) [tag]: message 5", "4 (25.1.4) [tag]: info"), logs("Firestore"));
        // Level 3 is rejected with an IllegalStateException.
        assertThrows(IllegalStateException.class, () -> AppUtils.logFirestore(3, "tag", "none"));
        assertTrue(AppUtils.isLogEnabled());
    }

    @Test
    public void returnsTypeAndObjectsEqualCompareExactly() throws Exception {
        // returnsType compares the declared return type exactly: toString matches String but not
        // its supertype Object.
        assertTrue(AppUtils.returnsType(Object.class.getMethod("toString"), new ClassReference(String.class)));
        assertFalse(AppUtils.returnsType(Object.class.getMethod("toString"), new ClassReference(Object.class)));
        // objectsEqual accepts nulls and compares by equals, not identity.
        assertTrue(AppUtils.objectsEqual(null, null));
        assertTrue(AppUtils.objectsEqual("a", new String("a")));
        assertFalse(AppUtils.objectsEqual("a", null));
    }

    @Test
    public void logReflectionErrorUnwrapsTheTargetsFailure() {
        IllegalArgumentException runtime = new IllegalArgumentException();
        // An unchecked cause of an InvocationTargetException is rethrown as is, while a checked
        // one is wrapped in a RuntimeException.
        assertSame(runtime, assertThrows(IllegalArgumentException.class,
                () -> AppUtils.logReflectionError("m", new InvocationTargetException(runtime))));
        Exception checked = new Exception();
        assertSame(checked, assertThrows(RuntimeException.class,
                () -> AppUtils.logReflectionError("m", new InvocationTargetException(checked))).getCause());
        // Other reflection errors are only logged, at VERBOSE under the Trace tag.
        AppUtils.logReflectionError("m", new NoSuchMethodException());
        assertEquals(List.of("2 Unable to call m via reflection"), logs("Trace"));
    }

    @Test
    public void resolveInterceptedFallsBackToTheContinuation() {
        Resumable<Object> plain = new Resumable<Object>() { };
        // A plain Resumable comes back unchanged; an interceptable one yields its intercepted
        // continuation, or itself when that is null.
        assertSame(plain, AppUtils.resolveIntercepted(plain));
        InterceptableResumable<Object> wrapping = () -> plain;
        assertSame(plain, AppUtils.resolveIntercepted(wrapping));
        InterceptableResumable<Object> unwrapped = () -> null;
        assertSame(unwrapped, AppUtils.resolveIntercepted(unwrapped));
    }

    @Test
    public void isTraceEnabledFollowsTrace() {
        // ShadowTrace drives android.os.Trace, so the result follows each toggle.
        ShadowTrace.setEnabled(true);
        assertTrue(AppUtils.isTraceEnabled());
        ShadowTrace.setEnabled(false);
        assertFalse(AppUtils.isTraceEnabled());
    }

    @Test
    public void filtersMatchOnPathAndKind() {
        // A kind 3 segment matches ARRAY_CONTAINS_ANY on the same path, but not EQUAL, another
        // path or a null filter.
        IndexSegment contains = new IndexSegment(new FieldRef("tags"), 3);
        assertTrue(AppUtils.matchesArrayFilter(new ComparisonFilter(FilterOperator.ARRAY_CONTAINS_ANY, new FieldRef("tags")), contains));
        assertFalse(AppUtils.matchesArrayFilter(new ComparisonFilter(FilterOperator.EQUAL, new FieldRef("tags")), contains));
        assertFalse(AppUtils.matchesArrayFilter(new ComparisonFilter(FilterOperator.ARRAY_CONTAINS, new FieldRef("other")), contains));
        assertFalse(AppUtils.matchesArrayFilter(null, contains));

        IndexSegment descending = new IndexSegment(new FieldRef("age"), 2);
        // A BasePath sort order matches a FieldRef segment with the same path because BasePath
        // equality spans subclasses; the direction must also equal the kind, 2 and 2 here.
        assertTrue(AppUtils.matchesFieldFilter(new SortOrder(new BasePath("age"), 2), descending));
        assertFalse(AppUtils.matchesFieldFilter(new SortOrder(new BasePath("age"), 1), descending));
        assertFalse(AppUtils.matchesFieldFilter(new SortOrder(new BasePath("name"), 2), descending));
    }

    @Test
    public void createProviderDataRefusesFacebookAndEmptyIds() {
        FirebaseAuth auth = new FirebaseAuth(new AppInstance(), null, new FirebaseAuth.Backend());
        // google.com gives a ProviderRequest carrying the id, facebook.com gives null, and an
        // empty id throws.
        assertEquals("google.com", AppUtils.createProviderData("google.com", auth).providerId);
        assertNull(AppUtils.createProviderData("facebook.com", auth));
        assertThrows(IllegalArgumentException.class, () -> AppUtils.createProviderData("", auth));
    }

    @Test
    public void readHeifMetadataSwapsSidesForARotatedImageTrack() throws Exception {
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        MediaFormat image = new MediaFormat();
        image.setString(MediaFormat.KEY_MIME, "image/vnd.android.heic");
        image.setInteger("rotation-degrees", 90);
        // Source "sound" has only an audio track; "photo" has an audio track first, then a HEIC
        // image track rotated by 90.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("sound"), audio, new byte[0]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("photo"), audio, new byte[0]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("photo"), image, new byte[0]);
        ImageMetadata metadata = new ImageMetadata();
        metadata.rawWidth = 4000;
        metadata.rawHeight = 3000;

        MediaExtractor sound = new MediaExtractor();
        sound.setDataSource("sound");
        AppUtils.readHeifMetadata(metadata, sound);
        // With no image track, width, height and rotation stay 0.
        assertEquals(List.of(0, 0, 0), List.of(metadata.width, metadata.height, metadata.rotation));

        MediaExtractor photo = new MediaExtractor();
        photo.setDataSource("photo");
        AppUtils.readHeifMetadata(metadata, photo);
        // The image track is found past the audio one, and its 90-degree rotation swaps the raw
        // sides, so 4000 by 3000 becomes width 3000 and height 4000.
        assertEquals(List.of(3000, 4000, 90), List.of(metadata.width, metadata.height, metadata.rotation));
    }

    @Test
    public void checkInterruptedThrowsOnlyOnAnInterruptedThread() throws Exception {
        // RecaptchaTest.Operation serves as a concrete AppUtils, since checkInterrupted is an
        // instance method.
        AppUtils utils = new RecaptchaTest.Operation();
        // The thread is not interrupted, so the call returns normally.
        utils.checkInterrupted();
        Thread.currentThread().interrupt();
        try {
            assertThrows(InterruptedIOException.class, utils::checkInterrupted);
        } finally {
            // Thread.interrupted clears the flag, so the interrupt does not carry over into later
            // tests on this thread.
            Thread.interrupted();
        }
    }
}
