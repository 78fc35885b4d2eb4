/*
 * Holds one of three unrelated groups of state, chosen by the constructor, and each group of
 * methods casts the same untyped fields to the types its matching constructor stored. With a
 * database reference and metadata source, the maps track per-target state: documents removed from
 * active targets become REMOVED change entries, keys are linked to targets, and documents wait in
 * a pending map. With an Activity, entries is a set of PermissionManager objects, and the location
 * permission outcome is decoded and delivered to each manager's callbacks. With an app and
 * FirebaseAuth, entries caches reCAPTCHA config Tasks by key under a lock on owner, and the auth
 * backend refreshes them.
 */
package app.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.AppInstance;

import assertions.Checks;

import auth.ActionContinuation;
import auth.ConfigHolder;

import callbacks.PermissionCallback;

import changes.ChangeType;

import channel.StatusResult;

import collections.KeyIterator;

import continuations.ConfigContinuation;

import enums.EnumOrdinals;

import errors.PermissionListException;

import model.DatabaseRef;
import model.Document;
import model.DocumentKey;

import permission.PermissionManager;

import targets.TargetData;

import com.google.android.gms.internal.firebase_auth_api.zzae;
import com.google.android.gms.internal.firebase_auth_api.zzahk;
import com.google.android.gms.tasks.Task;
import com.google.android.recaptcha.RecaptchaAction;
import com.google.firebase.auth.FirebaseAuth;

import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class PermissionRequests {

    /**
     * Per-target TargetState by id, the PermissionManager set, or the Task cache by key, depending
     * on the constructor.
     */
    public final Object entries;
    /**
     * Pending documents by DocumentKey in the target role; isPhoneAuditMode reads it as a zzahk
     * config, and the FirebaseAuth constructor leaves it null.
     */
    public Object pending;
    /**
     * DocumentKey to set of target ids in the target role; holds the AppInstance in the auth role.
     */
    public Object mappings;
    /**
     * The FirebaseAuth instance that refreshConfig calls through in the auth role.
     */
    public Object handle;
    public final Object settings;
    /**
     * Lock object for the Task cache in the auth role; the metadata source or the Activity in the
     * other roles.
     */
    public final Object owner;

    public PermissionRequests(DatabaseRef databaseRef, TargetMetadataSource metadataSource) {
        this.entries = new HashMap();
        this.pending = new HashMap();
        this.mappings = new HashMap();
        this.handle = new HashMap();
        this.settings = databaseRef;
        this.owner = metadataSource;
    }

    /**
     * Permission role: entries is the set of PermissionManager instances that
     * onRequestPermissionsResult walks.
     */
    public PermissionRequests(Activity activity, androidx.lifecycle.Lifecycle lifecycle) {
        this.entries = new HashSet();
        this.pending = new HashSet();
        this.mappings = new HashSet();
        this.handle = new HashSet();
        this.settings = new HashSet();
        this.owner = activity;
        new HiddenLifecycleReference(lifecycle);
    }

    /**
     * Auth role: pending stays null until something assigns it, so isPhoneAuditMode returns false
     * until then.
     */
    public PermissionRequests(AppInstance app, FirebaseAuth firebaseAuth) {
        ConfigHolder configHolder = new ConfigHolder();
        this.owner = new Object();
        this.entries = new HashMap();
        this.mappings = app;
        this.handle = firebaseAuth;
        this.settings = configHolder;
    }

    /**
     * Creates per-target state on first use so callers can record changes without registering
     * first; later calls for the same id return the same instance.
     */
    public final TargetState getOrCreateTargetState(int targetId) {
        TargetState state = (TargetState) ((HashMap) this.entries).get(targetId);
        if (state != null) {
            return state;
        }
        TargetState created = new TargetState();
        ((HashMap) this.entries).put(targetId, created);
        return created;
    }

    /**
     * True when the metadata source has TargetData for the id and no responses are outstanding for
     * it.
     */
    public final boolean isActiveTarget(int targetId) {
        return getActiveTargetData(targetId) != null;
    }

    /**
     * Gives every registered manager the result and returns true if at least one handled it; a
     * manager whose permission listing throws is skipped and leaves the running result unchanged.
     */
    public final boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;
        for (PermissionManager manager : (HashSet<PermissionManager>) this.entries) {
            boolean managerHandled;
            // Only results for request code 109 are processed
            if (requestCode != 109) {
                manager.getClass();
                managerHandled = false;
            } else {
                Activity activity = manager.activity;
                if (activity == null) {
                    Log.e("Geolocator", "Trying to process permission result without an valid Activity instance");
                    PermissionCallback errorCallback = manager.errorCallback;
                    if (errorCallback != null) {
                        errorCallback.onError(1);
                    }
                    managerHandled = false;
                } else {
                    ArrayList<String> locationPermissions;
                    try {
                        locationPermissions = PermissionManager.listLocationPermissions(activity);
                    } catch (PermissionListException e) {
                        PermissionCallback errorCallback = manager.errorCallback;
                        if (errorCallback != null) {
                            errorCallback.onError(4);
                        }
                        // Not handled by this manager; the running result stays as it is
                        continue;
                    }
                    // An empty grantResults array means the request was cancelled, so this manager
                    // does not handle it.
                    if (grantResults.length != 0) {
                        boolean permissionListed = false;
                        boolean anyGranted = false;
                        boolean showRationale = false;
                        for (String permission : locationPermissions) {
                            // The position in permissions selects the matching entry in
                            // grantResults.
                            int permissionIndex = Arrays.asList(permissions).indexOf(permission);
                            if (permissionIndex >= 0) {
                                permissionListed = true;
                            }
                            if (permissionIndex >= 0 && grantResults[permissionIndex] == PackageManager.PERMISSION_GRANTED) {
                                anyGranted = true;
                            }
                            Activity current = manager.activity;
                            int sdk = Build.VERSION.SDK_INT;
                            boolean rationale;
                            // Below API 33, POST_NOTIFICATIONS never asks for a rationale.
                            if (sdk < Build.VERSION_CODES.TIRAMISU && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
                                rationale = false;
                            } else if (sdk >= Build.VERSION_CODES.S_V2) {
                                rationale = current.shouldShowRequestPermissionRationale(permission);
                            } else if (sdk == Build.VERSION_CODES.S) {
                                // On API 31 the package manager is asked through reflection first
                                try {
                                    PackageManager packageManager = current.getApplication().getPackageManager();
                                    rationale = (Boolean) PackageManager.class
                                            .getMethod("shouldShowRequestPermissionRationale", String.class)
                                            .invoke(packageManager, permission);
                                } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                                    // If the reflective call is missing or fails, the Activity is
                                    // asked instead.
                                    rationale = current.shouldShowRequestPermissionRationale(permission);
                                }
                            } else {
                                rationale = current.shouldShowRequestPermissionRationale(permission);
                            }
                            if (rationale) {
                                showRationale = true;
                            }
                        }
                        // Example: a grant on API 29 or later gives 3, or 4 when
                        // ACCESS_BACKGROUND_LOCATION is also granted; a grant below API 29 gives
                        // 4; no grant gives 1 if any permission wants a rationale, otherwise 2.
                        if (permissionListed) {
                            int status;
                            if (anyGranted) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    int backgroundIndex = Arrays.asList(permissions)
                                            .indexOf("android.permission.ACCESS_BACKGROUND_LOCATION");
                                    status = (backgroundIndex >= 0 && grantResults[backgroundIndex] == PackageManager.PERMISSION_GRANTED) ? 4 : 3;
                                } else {
                                    status = 4;
                                }
                            } else {
                                status = showRationale ? 1 : 2;
                            }
                            PermissionCallback resultCallback = manager.resultCallback;
                            if (resultCallback != null) {
                                StatusResult result = resultCallback.result;
                                // Ordinals 0 to 3 pass through unchanged as the delivered code,
                                // and any other ordinal throws IndexOutOfBoundsException.
                                int ordinal = EnumOrdinals.ordinal(status);
                                int code;
                                if (ordinal == 0) {
                                    code = 0;
                                } else if (ordinal == 1) {
                                    code = 1;
                                } else if (ordinal == 2) {
                                    code = 2;
                                } else if (ordinal == 3) {
                                    code = 3;
                                } else {
                                    throw new IndexOutOfBoundsException();
                                }
                                result.deliver(code);
                            }
                            managerHandled = true;
                        } else {
                            Log.w("Geolocator", "Location permissions not part of permissions send to onRequestPermissionsResult method.");
                            managerHandled = false;
                        }
                    } else {
                        Log.i("Geolocator", "The grantResults array is empty. This can happen when the user cancels the permission request");
                        managerHandled = false;
                    }
                }
            }
            // Once any manager has handled the result, the flag stays true for the rest of the
            // loop.
            if (!managerHandled) {
                if (!handled) {
                    continue;
                }
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Returns null both for a target still awaiting responses and for an id without TargetData.
     */
    public final TargetData getActiveTargetData(int targetId) {
        TargetState state = (TargetState) ((HashMap) this.entries).get(targetId);
        // A target that still awaits responses is not active
        if (state != null && state.outstandingResponses != 0) {
            return null;
        }
        return (TargetData) ((TargetMetadataSource) this.owner).targetData.get(targetId);
    }

    /**
     * Does nothing for inactive targets. A key the target already holds remotely is marked
     * REMOVED, and otherwise any recorded change for that key is dropped.
     */
    public final void removeDocumentFromTarget(int targetId, DocumentKey key, Document document) {
        if (isActiveTarget(targetId)) {
            TargetState state = getOrCreateTargetState(targetId);
            HashMap documentChanges = state.documentChanges;
            if (((TargetMetadataSource) this.owner).keyIndex.getRemoteKeys(targetId).keys.contains(key)) {
                state.hasChanges = true;
                documentChanges.put(key, ChangeType.REMOVED);
            } else {
                state.hasChanges = true;
                documentChanges.remove(key);
            }
            // The target is linked to the key even without a document, so the key records every
            // target it was removed from.
            Set targets = (Set) ((HashMap) this.mappings).get(key);
            if (targets == null) {
                targets = new HashSet();
                ((HashMap) this.mappings).put(key, targets);
            }
            targets.add(Integer.valueOf(targetId));
            // A null document leaves any earlier pending document for the key in place.
            if (document != null) {
                ((HashMap) this.pending).put(key, document);
            }
        }
    }

    /**
     * Requires existing state with no outstanding responses, then starts the target over and marks
     * each of its remote keys as removed.
     */
    public final void resetTarget(int targetId) {
        HashMap states = (HashMap) this.entries;
        Checks.check("Should only reset active targets", states.get(targetId) != null && ((TargetState) states.get(Integer.valueOf(targetId))).outstandingResponses == 0);
        // The fresh state must be stored before the loop, because removeDocumentFromTarget writes
        // its REMOVED entries into the stored state, and those entries are only written while the
        // target is active.
        states.put(targetId, new TargetState());
        KeyIterator keys = ((TargetMetadataSource) this.owner).keyIndex.getRemoteKeys(targetId).iterator();
        while (keys.inner.hasNext()) {
            removeDocumentFromTarget(targetId, keys.next(), null);
        }
    }

    /**
     * Returns the cached Task unless forceRefresh is true, and a null forceRefresh throws
     * NullPointerException on unboxing. Otherwise it fetches the tenant's RECAPTCHA_ENTERPRISE
     * config and continues with ConfigContinuation, which receives this object and the key.
     */
    public final Task refreshConfig(String key, Boolean forceRefresh) {
        // When zzae.zzc reports true for the key, the wildcard "*" is used, so all such keys share
        // one cache entry.
        if (zzae.zzc(key)) {
            key = "*";
        }
        if (!forceRefresh.booleanValue()) {
            Task cached = getCachedTask(key);
            if (cached != null) {
                return cached;
            }
        }
        FirebaseAuth firebaseAuth = (FirebaseAuth) this.handle;
        return firebaseAuth.backend.zza(firebaseAuth.tenantId, "RECAPTCHA_ENTERPRISE")
                .continueWithTask(new ConfigContinuation(this, key, 13, false));
    }

    /**
     * Goes through refreshConfig when forceRefresh is true or nothing is cached, and otherwise
     * uses the cached Task; both paths continue with ActionContinuation for the given action.
     */
    public final Task verifyWithAction(String key, Boolean forceRefresh, RecaptchaAction recaptchaAction) {
        if (zzae.zzc(key)) {
            key = "*";
        }
        Task cached = getCachedTask(key);
        return (forceRefresh.booleanValue() || cached == null) ?
                refreshConfig(key, forceRefresh).continueWithTask(new ActionContinuation(recaptchaAction, 5)) : cached.continueWithTask(new ActionContinuation(recaptchaAction, 5));
    }

    /**
     * Reads under the owner lock and returns null when no Task is cached for the key.
     */
    public final Task getCachedTask(String key) {
        Task task;
        synchronized (this.owner) {
            task = (Task) ((HashMap) this.entries).get(key);
        }
        return task;
    }

    /**
     * True only when a config is present and its PHONE_PROVIDER value is exactly "AUDIT".
     */
    public final boolean isPhoneAuditMode() {
        zzahk config = (zzahk) this.pending;
        if (config == null) {
            return false;
        }
        String mode = config.zzb("PHONE_PROVIDER");
        return mode != null && mode.equals("AUDIT");
    }
}
