// Stand-in for an old runtime-permission request library (not served on Maven Central): the
// result callback of PermissionRequest, as the app calls it.
package runtime.permissions;

import java.util.List;

public interface PermissionCallback {

    /**
     * Some or all of the asked permissions are held. isAll is true when every one of them is.
     */
    void hasPermission(List<String> granted, boolean isAll);

    /**
     * Some permissions were refused. quick is true when at least one of them was refused for good
     * ("don't ask again"), so the system will not show its dialog again and only the app's
     * settings page can grant it.
     */
    void noPermission(List<String> denied, boolean quick);
}
