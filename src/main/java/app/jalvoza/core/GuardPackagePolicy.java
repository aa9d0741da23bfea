/*
 * Reports whether a package is one of the listed settings packages or has an installer or
 * permission-controller name part; one listed package counts only when it is not homePackage.
 */
package app.jalvoza.core;

public final class GuardPackagePolicy {
    private GuardPackagePolicy() {}
    public static boolean isSettings(String pkg, String homePackage) {
        return pkg.equals("com.android.settings")
                || pkg.equals("com.amazon.settings")
                || pkg.equals("com.amazon.parentalcontrols")
                || (pkg.equals("com.amazon.tahoe") && !pkg.equals(homePackage))
                || pkg.contains("packageinstaller")
                || pkg.contains("permissioncontroller");
    }
}
