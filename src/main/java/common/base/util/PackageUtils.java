package common.base.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Package look-ups.
 */
public class PackageUtils {

    /** Whether an app with this package name is installed. */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
