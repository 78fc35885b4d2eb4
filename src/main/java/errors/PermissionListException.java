/*
 * Checked exception that PermissionManager.listLocationPermissions throws when it finds no
 * location permission.
 */
package errors;

public class PermissionListException extends Exception {

    public PermissionListException(String message) {
        super(message);
    }
}
