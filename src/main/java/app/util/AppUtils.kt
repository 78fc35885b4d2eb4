/*
 * Provides static helpers in the companion and an abstract base whose subclasses supply views,
 * results and reCAPTCHA tasks. The helpers turn platform objects into plain values, such as a
 * location map or a three-item error list. They also check permissions and app ops, divide with
 * rounding, filter logging against a shared logLevel, probe tracing through cached reflection,
 * match query filters to index segments and read rotation from image tracks. The mutable companion
 * fields are shared state: logLevel gates logFirestore and isLogEnabled, and isTraceEnabled fills
 * the reflective cache. getTaskWithRecaptcha chains continuations onto either the auth helper's
 * verification task or the subclass's fetchRecaptchaTask.
 */
package app.util

import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Binder
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.os.Trace
import android.util.Log
import android.view.View

import androidx.lifecycle.Failures

import enums.EnumOrdinals

import model.BasePath
import model.FieldRef
import model.IndexSegment
import model.Strings

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.firebase_auth_api.zzagd
import com.google.android.gms.internal.firebase_auth_api.zzahk
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.recaptcha.RecaptchaAction
import com.google.firebase.auth.FirebaseAuth

import app.permission.PermissionRequests

import signin.ProviderRequest

import io.flutter.plugins.GeneratedPluginRegistrant

import java.io.InterruptedIOException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.math.RoundingMode
import java.util.ArrayList
import java.util.HashMap
import java.util.Objects

import kotlin.jvm.internal.ClassReference

import errors.ChannelError

import compat.ContextPackages

import query.FilterOperator
import query.ComparisonFilter
import query.SortOrder

import continuation.Resumable
import continuationimpl.InterceptableResumable
import continuations.ChainedContinuation
import engine.PluginEngine
import functions.Thunk
import functions.UnaryFunction
import media.ImageMetadata
import parcelables.ParcelableItem
import tasks.SelectorContinuation
import tracing.NativeTrace

abstract class AppUtils {
    companion object{
        @JvmField
        var appContext: Context? = null

        @JvmField
        var cachedFlag: Boolean? = null

        /**
         * Threshold shared by logFirestore and isLogEnabled; both compare EnumOrdinals.ordinal of
         * a level against the ordinal of this value, so changing it affects both at once.
         */
        @JvmField
        var logLevel: Int = 2
        /**
         * Completes the given `TaskCompletionSource` from the given `Status`.
         *
         *
         * If the status is successful, the task will be completed with result
         * of type `result_type`, else the task will be completed with an
         * exception.
         *
         * @param status      the completed status to obtain the task result or error
         * @param result      the result of the task if `status` is success
         * @param source      the task completion source for the result or status
         * @param <result_type>     the type of task result
         */
        @JvmStatic
        fun <result_type> setTaskResult(status: Status, result: result_type?, source: TaskCompletionSource<result_type?>) {
            if (status.isSuccess()) {
                source.setResult(result)
            } else {
                // Wrapping the status in ApiException lets listeners of the failed task read the
                // original status back from the exception.
                source.setException(ApiException(status))
            }
        }
        @JvmStatic
        fun locationToMap(location: Location?): HashMap<String?, Any?>? {
            if (location == null) {
                return null
            }
            val loc = HashMap<String?, Any?>()
            loc.put("latitude", location.getLatitude())
            loc.put("longitude", location.getLongitude())
            loc.put("timestamp", location.getTime())
            // Android S replaced isFromMockProvider with isMock, so the SDK level decides which of
            // the two calls answers the same question.
            loc.put(
                "is_mocked",
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock() else location.isFromMockProvider()
            )
            if (location.hasAltitude()) {
                loc.put("altitude", location.getAltitude())
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (location.hasVerticalAccuracy()) {
                    loc.put("altitude_accuracy", location.getVerticalAccuracyMeters())
                }
            }
            if (location.hasAccuracy()) {
                loc.put("accuracy", location.getAccuracy().toDouble())
            }
            if (location.hasBearing()) {
                loc.put("heading", location.getBearing().toDouble())
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (location.hasBearingAccuracy()) {
                    loc.put("heading_accuracy", location.getBearingAccuracyDegrees())
                }
            }
            if (location.hasSpeed()) {
                loc.put("speed", location.getSpeed().toDouble())
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (location.hasSpeedAccuracy()) {
                    loc.put("speed_accuracy", location.getSpeedAccuracyMetersPerSecond().toDouble())
                }
            }
            // Later puts overwrite earlier ones, so the order sets the winner for altitude: the
            // raw altitude is replaced by the extras' MSL value, and on UPSIDE_DOWN_CAKE and later
            // by the platform MSL altitude. The platform MSL check sits inside this extras block,
            // so it runs only when extras are present.
            if (location.getExtras() != null) {
                if (location.getExtras()!!.containsKey("geolocator_mslAltitude")) {
                    loc.put("altitude", location.getExtras()!!.getDouble("geolocator_mslAltitude"))
                }
                if (location.getExtras()!!.containsKey("geolocator_mslSatelliteCount")) {
                    loc.put(
                        "gnss_satellite_count",
                        location.getExtras()!!.getDouble("geolocator_mslSatelliteCount")
                    )
                }
                if (location.getExtras()!!.containsKey("geolocator_mslSatellitesUsedInFix")) {
                    loc.put(
                        "gnss_satellites_used_in_fix",
                        location.getExtras()!!.getDouble("geolocator_mslSatellitesUsedInFix")
                    )
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    if (location.hasMslAltitude()) {
                        loc.put("altitude", location.getMslAltitudeMeters())
                        if (location.hasMslAltitudeAccuracy()) {
                            loc.put(
                                "altitude_accuracy",
                                location.getMslAltitudeAccuracyMeters()
                            )
                        }
                    }
                }
            }
            return loc
        }
        @JvmStatic
        fun truncateTo127(name: String): String {
            val max: Int = 127
            return if (name.length > max) name.substring(0, max) else name
        }
        @JvmStatic
        fun invokeGuarded(label: String, block: Thunk<Boolean>): Boolean {
            try {
                val result: Boolean = block.invoke()
                if (!result) {
                    Log.e("ReflectionGuard", label)
                }
                return result
            } catch (unused: ClassNotFoundException) {
                Log.e("ReflectionGuard", "ClassNotFound: " + label)
            } catch (unused: NoSuchMethodException) {
                Log.e("ReflectionGuard", "NoSuchMethod: " + label)
            }
            return false
        }
        @JvmStatic
        fun wrapError(exception: Throwable): ArrayList<Any?> {
            val list = ArrayList<Any?>(3)
            if (exception is ChannelError) {
                list.add(exception.code)
                list.add(exception.message)
                list.add(exception.details)
                return list
            }
            list.add(exception.toString())
            list.add(exception.javaClass.simpleName)
            list.add("Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception))
            return list
        }
        @JvmStatic
        fun registerPlugins(registry: PluginEngine) {
            try {
                val generatedPluginRegistrant: Class<*> = GeneratedPluginRegistrant::class.java
                // The method is looked up by name with PluginEngine as its one parameter type, so
                // a registrant whose registerWith takes a different type will not be found and
                // ends in the catch below.
                val registryMethod =
                    generatedPluginRegistrant.getDeclaredMethod("registerWith", PluginEngine::class.java)
                // A null receiver is passed because registerWith is invoked as a static method.
                registryMethod.invoke(null, registry)
            } catch (e: Exception) {
                Log.e(
                    "GeneratedPluginsRegister",
                    "Tried to automatically register plugins with FlutterEngine ($registry) but could not find or invoke the GeneratedPluginRegistrant.",
                )
                Log.e("GeneratedPluginsRegister", "Received exception while registering", e)
            }
        }

        @JvmStatic
        fun checkAppOpPermission(context: Context, perm: String): Int {
            val pid: Int = android.os.Process.myPid()
            val uid: Int = android.os.Process.myUid()
            var pkg: String? = context.getPackageName()
            if (context.checkPermission(perm, pid, uid) == PackageManager.PERMISSION_DENIED) {
                return PackageManager.PERMISSION_DENIED
            }

            val op: String? = AppOpsManager.permissionToOp(perm)
            if (op == null) {
                return PackageManager.PERMISSION_GRANTED
            }

            if (pkg == null) {
                // When the context has no package name, the first package registered for this uid
                // is used; no packages at all counts as denied.
                val pkgs: Array<String>? = context.getPackageManager().getPackagesForUid(uid)
                if (pkgs == null || pkgs.size <= 0) {
                    return PackageManager.PERMISSION_DENIED
                }

                pkg = pkgs[0]
            }

            // uid was taken from myUid above, so the first half of this test holds and the result
            // depends on the package-name comparison.
            val isOwnPackage: Boolean =
                (android.os.Process.myUid() == uid && Objects.equals(
                    context.getPackageName(),
                    pkg
                ))

            var mode: Int = -1
            if (isOwnPackage) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Q and later the op is checked first for Binder.getCallingUid and, only if
                    // that is allowed, again for this uid with the context's op package name. Both
                    // checks must pass for MODE_ALLOWED.
                    val appOps = context.getSystemService(
                        AppOpsManager::class.java
                    )
                    mode = if ((appOps == null)) AppOpsManager.MODE_IGNORED else appOps.checkOpNoThrow(
                        op, Binder.getCallingUid(), pkg
                    )
                    if (mode == AppOpsManager.MODE_ALLOWED) {
                        mode = if ((appOps == null)) AppOpsManager.MODE_IGNORED else appOps.checkOpNoThrow(
                            op, uid, ContextPackages.opPackageName(context)
                        )
                    }
                } else {
                    mode = context.getSystemService(AppOpsManager::class.java)!!
                        .noteProxyOpNoThrow(op, pkg)
                }
            } else {
                mode = context.getSystemService(AppOpsManager::class.java)!!
                    .noteProxyOpNoThrow(op, pkg)
            }

            return if (mode == AppOpsManager.MODE_ALLOWED) PackageManager.PERMISSION_GRANTED else -2
        }
        @JvmStatic
        fun unmarshallParcelable(
            data: ByteArray,
            creator: Parcelable.Creator<*>?
        ): ParcelableItem {
            Preconditions.checkNotNull(creator)

            val parcel = Parcel.obtain()
            parcel.unmarshall(data, 0, data.size)
            // unmarshall leaves the read position at the end of the data, so it must be reset to 0
            // or createFromParcel would read nothing.
            parcel.setDataPosition(0)
            val result = creator!!.createFromParcel(parcel) as ParcelableItem
            // The result has already been read out, so the parcel can go back to the pool before
            // returning.
            parcel.recycle()

            return result
        }

        /**
         * Returns the result of dividing `dividend` by `divisor`, rounding away from zero.
         *
         * @throws ArithmeticException if `divisor` is zero
         */
        @JvmStatic
        fun divideRoundingUp(dividend: Int, divisor: Int): Int {
            // The mode is fixed at UP, so of the branches below only the UP one can run, and every
            // inexact quotient moves one step away from zero.
            val mode = RoundingMode.UP

            if (divisor == 0) {
                throw ArithmeticException("/ by zero")
            }

            // Integer division truncates toward zero, and rem takes the dividend's sign. For 7 and
            // 2 this gives div 3 and rem 1; for -7 and 2 it gives div -3 and rem -1.
            val div: Int = dividend / divisor
            val rem: Int = dividend - divisor * div

            if (rem == 0) {
                return div
            }

            /*
    * If the signs of the operands differ, the true quotient is the negated
    * true quotient; accordingly floor(true quotient) = -ceil(negated true
    * quotient), and ceil(true quotient) = -floor(negated true quotient).
    */
            val signum = (((dividend xor divisor) shr (Int.SIZE_BITS - 1))
                    or 1)
            val increment: Boolean

            when (mode) {
                RoundingMode.UNNECESSARY -> increment = false
                RoundingMode.DOWN -> increment = false
                RoundingMode.UP -> increment = true
                RoundingMode.CEILING -> increment = (signum > 0)
                RoundingMode.FLOOR -> increment =
                    (signum < 0)

                RoundingMode.HALF_EVEN, RoundingMode.HALF_DOWN, RoundingMode.HALF_UP -> {
                    val absRem = Math.abs(rem)
                    val cmpRemToHalfDivisor =
                        absRem - (Math.abs(divisor) - absRem)
                    // subtracting two nonnegative ints can't overflow
                    // cmpRemToHalfDivisor has the same sign as compare(abs(rem), abs(divisor / 2)).
                    if (cmpRemToHalfDivisor == 0) { // exactly at the half mark
                        increment = ((mode == RoundingMode.HALF_UP)
                                || ((mode == RoundingMode.HALF_EVEN)
                                and ((div and 1) != 0)))
                    } else {
                        increment = (cmpRemToHalfDivisor > 0) // closer to the UP value
                    }
                }

                else -> throw AssertionError()
            }
            // Adding signum moves away from zero: 7 and 2 return 4, -7 and 2 return -4, and an
            // exact 6 and 2 returned 3 earlier.
            return if (increment) div + signum else div
        }

        @JvmStatic
        fun logFirestore(level: Int, tag: String?, format: String, vararg args: Any?) {
            if (EnumOrdinals.ordinal(level) >= EnumOrdinals.ordinal(logLevel)) {
                val prefix = Strings.concat("(25.1.4) [", tag, "]: ")
                val input = String.format(format, *args)
                val message = prefix + input
                // Ordinal 0 goes to info and 1 to warning. Ordinal 2 is reported through
                // Failures.fail, and other ordinals produce no output.
                when (EnumOrdinals.ordinal(level)) {
                    0 -> {
                        Log.i("Firestore", message)
                    }

                    1 -> {
                        Log.w("Firestore", message)
                    }

                    2 -> {
                        Failures.fail("Trying to log something on level NONE")
                    }
                }
            }
        }
        @JvmStatic
        fun returnsType(method: Method, type: ClassReference): Boolean {
            val expectedType: Class<*> = type.jClass
            return (method.returnType == expectedType)
        }

        @JvmStatic
        fun objectsEqual(a: Any?, b: Any?): Boolean {
            return ((a === b) || ((a != null) && (a == b)))
        }

        @JvmStatic
        fun logReflectionError(methodName: String, e: java.lang.Exception) {
            // The reflective target's own failure is unwrapped. A RuntimeException cause is
            // rethrown as is, and any other cause goes to Failures.rethrowUnchecked. Other
            // exceptions are only logged at verbose level.
            if (e is InvocationTargetException) {
                val cause: Throwable? = e.cause
                if (cause is RuntimeException) {
                    throw cause
                } else {
                    Failures.rethrowUnchecked(cause)
                }
                return
            }
            Log.v("Trace", "Unable to call $methodName via reflection", e)
        }

        /**
         * Returns the intercepted continuation when one is available, otherwise the given continuation.
         */
        @JvmStatic
        fun resolveIntercepted(continuation: Resumable<*>): Resumable<*> {
            val result: Resumable<*>?
            if ((continuation is InterceptableResumable)) {
                result = continuation.intercepted()
                if (result != null) return result
            }

            return continuation
        }

        @JvmStatic
        fun isLogEnabled(): Boolean {
            return (EnumOrdinals.ordinal(logLevel) <= 0)
        }

        /**
         * Cached by isTraceEnabled on pre-Q devices and left null until the first successful
         * lookup.
         */
        @JvmField
        var isTagEnabledMethod: java.lang.reflect.Method? = null

        /**
         * The TRACE_TAG_APP value read by reflection and passed to isTagEnabledMethod, stored
         * together with it.
         */
        @JvmField
        var traceTagApp = 0L

        @JvmStatic
        fun isTraceEnabled(): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return NativeTrace.isEnabled()
            } else {
                try {
                    // On platforms earlier than Android Q, we must check if tracing is enabled using
                    // reflection.
                    if (isTagEnabledMethod == null) {
                        // The tag is read before the method is looked up. If getMethod fails, the
                        // method stays null and both lookups are retried on the next call.
                        traceTagApp = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
                        isTagEnabledMethod =
                            Trace::class.java.getMethod("isTagEnabled", Long::class.javaPrimitiveType)
                    }
                    return isTagEnabledMethod!!.invoke(null, traceTagApp) as Boolean
                } catch (e: Exception) {
                    // Failures other than an InvocationTargetException end here and fall through
                    // to return false. A failure thrown inside isTagEnabled is rethrown by
                    // logReflectionError.
                    logReflectionError("isTagEnabled", e)
                }
            }
            return false
        }

        @JvmField
        var beginSectionMethod: java.lang.reflect.Method? = null

        @JvmField
        var endSectionMethod: java.lang.reflect.Method? = null

        @JvmField
        var traceClass: Class<*>? = null

        @JvmField
        var setAppTraceMethod: java.lang.reflect.Method? = null

        @JvmField
        var beginAsyncMethod: java.lang.reflect.Method? = null

        @JvmField
        var endAsyncMethod: java.lang.reflect.Method? = null
        @JvmStatic
        fun matchesArrayFilter(filter: ComparisonFilter?, field: IndexSegment): Boolean {
            if (filter != null) {
                val op: FilterOperator = filter.operator
                if (filter.fieldPath == field.fieldPath) {
                    val matchesContains: Boolean = ((op == FilterOperator.ARRAY_CONTAINS)
                            || (op == FilterOperator.ARRAY_CONTAINS_ANY))
                    return EnumOrdinals.isEqual(field.kind, 3) == matchesContains
                }
            }
            return false
        }
        @JvmStatic
        fun matchesFieldFilter(filter: SortOrder, field: IndexSegment): Boolean {
            val filterPath: BasePath = filter.path
            val filterDirection = filter.direction

            val fieldPath: FieldRef = field.fieldPath
            val fieldKind = field.kind

            if (filterPath.equals(fieldPath)) {
                return (EnumOrdinals.isEqual(fieldKind, 1) && EnumOrdinals.isEqual(filterDirection, 1)) ||
                        (EnumOrdinals.isEqual(fieldKind, 2) && EnumOrdinals.isEqual(filterDirection, 2))
            } else {
                return false
            }
        }
        @JvmStatic
        fun createProviderData(pid: String?, auth: FirebaseAuth): ProviderRequest? {
            // These checks throw before any provider logic runs, so an empty id or a null auth
            // never reaches the request constructor.
            Preconditions.checkNotEmpty(pid)
            Preconditions.checkNotNull(auth)
            // For the "facebook.com" provider id this returns null unless zzagd.zza(auth.app) holds;
            // any other id gets a request.
            if ("facebook.com" == pid && !zzagd.zza(auth.app)) {
                Failures.logError("Sign in with Facebook is not supported via this method; the Facebook TOS dictate that you must use the Facebook Android SDK for Facebook login.")
                return null
            }
            return ProviderRequest(pid, auth)
        }
        @JvmStatic
        fun readHeifMetadata(
            metadata: ImageMetadata,
            extractor: MediaExtractor
        ) {
            try {
                val trackCount: Int = extractor.getTrackCount()
                // Rotation defaults to 0 when the track has no rotation-degrees key, so the raw
                // dimensions are copied as they are.
                var rotation = 0
                for (i in 0..<trackCount) {
                    val format: android.media.MediaFormat? = extractor.getTrackFormat(i)
                    val mime: String? = format!!.getString(MediaFormat.KEY_MIME)
                    if (mime != null && mime.startsWith("image/")) {
                        // Found the image track
                        if (format.containsKey("rotation-degrees")) {
                            rotation = format.getInteger("rotation-degrees")
                        }

                        val width: Int
                        val height: Int

                        // For a quarter turn the raw sizes swap: raw 4000 by 3000 with rotation 90
                        // stores width 3000 and height 4000.
                        if (rotation == 90 || rotation == 270) {
                            width = metadata.rawHeight
                            height = metadata.rawWidth
                        } else {
                            width = metadata.rawWidth
                            height = metadata.rawHeight
                        }

                        metadata.width = width
                        metadata.height = height
                        metadata.rotation = rotation
                        break
                    }
                }
            } catch (e: Exception) {
                Log.e("MediaMetadataReader", "Failed to decode HEIF image using MediaExtractor", e)
            }
        }
    }

    /**
     * Checks whether an interrupt request has been made to the current thread.
     *
     * @throws InterruptedIOException An interrupt has been made to the current thread.
     */
    @Throws(InterruptedIOException::class)
    open fun checkInterrupted() {
        // isInterrupted does not clear the thread's interrupt flag, so later checks still see the
        // interrupt after this throws.
        if (Thread.currentThread().isInterrupted()) {
            throw InterruptedIOException("interrupted")
        }
    }

    abstract fun createResult(): Any?
    abstract fun createView(args: Int): View?
    abstract fun isSupported(): Boolean
    /**
     * getTaskWithRecaptcha calls this with a null key when the auth object's helper is absent or
     * lacks the provider flag.
     */
    abstract fun fetchRecaptchaTask(key: String?): Task<*>
    abstract fun withParams(callback: String, openCallback: UnaryFunction<*, *>):AppUtils?
    open fun getTaskWithRecaptcha(firebaseAuth: FirebaseAuth, key: String?, action: RecaptchaAction): Task<*> {
        // One continuation serves both paths: it is chained directly after verification below, and
        // it is also handed on as the next step on each path.
        val onSuccess = SelectorContinuation(4)
        onSuccess.owner = this

        // A null helper skips the lock and the flag check and goes straight to the fallback path
        // below.
        val recaptchaHelper: PermissionRequests? = firebaseAuth.recaptchaHelper()

        if (recaptchaHelper != null) {
            var hasProvider = false
            // The provider flag is read while holding recaptchaHelper.owner, the lock.
            synchronized(recaptchaHelper.owner) {
                val config: zzahk? = recaptchaHelper.pending as zzahk?
                hasProvider = (config != null && config.zzc("EMAIL_PASSWORD_PROVIDER"))
            }

            // Only the flag read under the lock decides the path; verification then runs outside
            // the lock.
            if (hasProvider) {
                val recaptchaTask =
                    recaptchaHelper.verifyWithAction(key, false, action)

                val onRecaptchaComplete = ChainedContinuation(
                    key,
                    recaptchaHelper,
                    action,
                    onSuccess,
                    8
                )

                // The continuations run in order: onSuccess follows the verification task, then
                // onRecaptchaComplete follows onSuccess.
                return recaptchaTask
                    .continueWithTask(onSuccess)
                    .continueWithTask(onRecaptchaComplete)
            }
        }

        val recaptchaTask = fetchRecaptchaTask(null) as Task<Any?>

        // On the fallback path the continuation gets its action, auth, key and next step by field
        // assignment rather than by constructor, and it is the only continuation chained directly
        // onto the fetched task.
        val onRecaptchaComplete = ChainedContinuation(7, false)
        onRecaptchaComplete.action = action
        onRecaptchaComplete.auth = firebaseAuth
        onRecaptchaComplete.key = key
        onRecaptchaComplete.next = onSuccess

        return recaptchaTask
            .continueWithTask(onRecaptchaComplete)
    }
}
