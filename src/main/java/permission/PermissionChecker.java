package permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import androidx.core.app.AppOpsManagerCompat;

/**
 * Checks a permission together with the app op that belongs to it.
 */
public abstract class PermissionChecker {

    public static int checkOwnPermission(Context context, String permission) {
        return checkPermissionAndOp(
                context, permission,
                Process.myPid(), Process.myUid(), context.getPackageName());
    }

    /**
     * Returns PERMISSION_GRANTED only when both the permission and its app op allow it. Returns
     * PERMISSION_DENIED when the permission is denied or the uid has no packages, and -2 when the
     * op is not allowed.
     */
    public static int checkPermissionAndOp(Context context, String permission,
                                           int pid, int uid, String packageName) {
        int result = context.checkPermission(permission, pid, uid);
        if (result == PackageManager.PERMISSION_DENIED) {
            return PackageManager.PERMISSION_DENIED;
        }

        String op = AppOpsManagerCompat.permissionToOp(permission);
        // Without an op, the permission result alone decides.
        if (op == null) {
            return result;
        }

        // If we don't have a package name, take the first one of the uid.
        if (packageName == null) {
            String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
            if (packageNames == null || packageNames.length <= 0) {
                return PackageManager.PERMISSION_DENIED;
            }
            // When several packages share the uid, the first one is checked.
            packageName = packageNames[0];
        }

        if (AppOpsManagerCompat.noteProxyOpNoThrow(context, op, packageName)
                != AppOpsManager.MODE_ALLOWED) {
            // Denied by the app op
            return -2;
        }

        return PackageManager.PERMISSION_GRANTED;
    }

}
