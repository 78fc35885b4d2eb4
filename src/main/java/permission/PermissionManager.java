/*
 * Describes one requester of the location permission flow and finds out which location permissions
 * the app can ask for. The instance fields hold the activity to ask from and the callbacks for
 * results and errors. listLocationPermissions reads the requested permissions of the app's own
 * package and keeps fine, then coarse location.
 */
package permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import callbacks.PermissionCallback;

import errors.PermissionListException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One caller of the location permission flow: the activity it asks from and its callbacks.
 */
public class PermissionManager {

    public Activity activity;
    public PermissionCallback errorCallback;
    public PermissionCallback resultCallback;

    /**
     * The fine and coarse location permissions that the app's manifest declares.
     *
     * @throws PermissionListException when it declares neither
     */
    public static ArrayList<String> listLocationPermissions(Context context) throws PermissionListException {
        // Stays null when the package lookup fails or the manifest requests nothing; both cases
        // become an empty list below.
        String[] requested = null;
        try {
            requested = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package declares nothing.
        }
        // An empty list lets contains run on the no-permission case without a null check.
        List<String> declared = requested == null ? List.of() : Arrays.asList(requested);
        ArrayList<String> permissions = new ArrayList<>();
        // The fixed order puts fine before coarse: a manifest with only coarse gives [COARSE], and
        // one with both gives [FINE, COARSE] whatever their manifest order.
        for (String permission : new String[] {"android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"}) {
            if (declared.contains(permission)) {
                permissions.add(permission);
            }
        }
        if (permissions.isEmpty()) {
            throw new PermissionListException("No location permissions are defined in the manifest.");
        }
        return permissions;
    }
}
