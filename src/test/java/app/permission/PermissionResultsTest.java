/*
 * Checks how PermissionRequests routes a permission result to its registered PermissionManagers,
 * using a Robolectric activity. Each test registers managers through addManager, feeds a result
 * through deliver, and compares the recorded replies with the returned handled flag. Grant results
 * use 0 for PackageManager.PERMISSION_GRANTED and -1 for PERMISSION_DENIED.
 */
package app.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import callbacks.PermissionCallback;

import channel.StatusResult;

import permission.PermissionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionResultsTest {

    private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    private static final String COARSE = "android.permission.ACCESS_COARSE_LOCATION";
    private static final String BACKGROUND = "android.permission.ACCESS_BACKGROUND_LOCATION";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final PermissionRequests requests = new PermissionRequests(activity, null);
    /**
     * Collects every reply in order, as "status n" or "error n", from all managers.
     */
    private final List<String> replies = new ArrayList<>();

    private PermissionManager addManager(Activity managerActivity) {
        // One StatusResult serves both callbacks, so status and error replies land in the same
        // list.
        StatusResult result = new StatusResult() {
            @Override
            public void deliver(int status) {
                replies.add("status " + status);
            }

            @Override
            public void error(int code) {
                replies.add("error " + code);
            }
        };
        // Each manager is then added to requests.entries, which this test uses as the set of
        // registered managers.
        PermissionManager manager = new PermissionManager();
        manager.activity = managerActivity;
        manager.resultCallback = new PermissionCallback(result);
        manager.errorCallback = new PermissionCallback(result);
        ((HashSet<PermissionManager>) requests.entries).add(manager);
        return manager;
    }

    private boolean deliver(int requestCode, String[] permissions, int... grantResults) {
        return requests.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Test
    public void grantedLocationIsDeliveredToTheManager() {
        addManager(activity);

        // With fine and coarse both granted, the call reports handled and gives one status 2
        // reply.
        assertTrue(deliver(109, new String[] {FINE, COARSE}, 0, 0));
        assertEquals(List.of("status 2"), replies);
    }

    @Test
    public void statusFollowsBackgroundGrantAndDenial() {
        addManager(activity);

        // Granting fine with background gives status 3, and a later denial of fine gives status 1,
        // in that order.
        deliver(109, new String[] {FINE, BACKGROUND}, 0, 0);
        deliver(109, new String[] {FINE}, -1);

        assertEquals(List.of("status 3", "status 1"), replies);
    }

    @Test
    public void managerWithoutActivityGetsErrorOneAndAnotherManagerStillHandles() {
        addManager(null);
        // A manager without an activity gets error 1 and the call reports unhandled; once a
        // manager with an activity is added, the next delivery is handled.
        assertFalse(deliver(109, new String[] {FINE}, 0));
        assertEquals(List.of("error 1"), replies);

        addManager(activity);
        assertTrue(deliver(109, new String[] {FINE}, 0));
    }

    @Test
    public void manifestWithoutLocationPermissionGivesErrorFour() {
        // Emptying the manifest's requested permissions leaves no location permission declared;
        // the test expects error 4 and an unhandled result.
        shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions = new String[0];
        addManager(activity);

        assertFalse(deliver(109, new String[] {FINE}, 0));
        assertEquals(List.of("error 4"), replies);
    }

    @Test
    public void otherRequestCodeAndEmptyResultsAreLeftUnhandled() {
        addManager(activity);

        // Request code 110 instead of 109, and an empty grant array, both return false without any
        // reply.
        assertFalse(deliver(110, new String[] {FINE}, 0));
        assertFalse(deliver(109, new String[] {FINE}));
        assertTrue(replies.isEmpty());
    }
}
