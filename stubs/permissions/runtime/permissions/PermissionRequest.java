// Stand-in for an old runtime-permission request library (not served on Maven Central): asks for
// runtime permissions from an Activity and reports through PermissionCallback, handing on to
// Android's own permission APIs (checkSelfPermission, requestPermissions through a headless
// fragment, and the all-files-access settings page for MANAGE_EXTERNAL_STORAGE).
package runtime.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class PermissionRequest {

    private static final String FRAGMENT_TAG = "runtime.permissions.request";

    private final Activity activity;
    private final Set<String> permissions = new LinkedHashSet<>();

    private PermissionRequest(Activity activity) {
        this.activity = activity;
    }

    public static PermissionRequest with(Activity activity) {
        return new PermissionRequest(activity);
    }

    public PermissionRequest permission(String... names) {
        permissions.addAll(Arrays.asList(names));
        return this;
    }

    /**
     * Reports at once when every permission is already held; otherwise asks the system and reports
     * when the user has answered. The callback runs on the main thread.
     */
    public void request(PermissionCallback callback) {
        if (activity == null || activity.isFinishing() || callback == null) {
            return;
        }
        List<String> granted = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (String name : permissions) {
            if (isGranted(activity, name)) {
                granted.add(name);
            } else {
                missing.add(name);
            }
        }
        if (missing.isEmpty()) {
            callback.hasPermission(granted, true);
            return;
        }
        // All-files access is not a runtime permission: only its settings page grants it.
        if (missing.remove(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            openAllFilesAccessSettings(activity);
            if (missing.isEmpty()) {
                report(callback, granted, Collections.singletonList(Manifest.permission.MANAGE_EXTERNAL_STORAGE), true);
                return;
            }
        }
        RequestFragment fragment = new RequestFragment();
        fragment.callback = callback;
        fragment.alreadyGranted = granted;
        fragment.asked = missing.toArray(new String[0]);
        fragment.allFilesMissing = !isGranted(activity, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                && permissions.contains(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        FragmentManager fm = activity.getFragmentManager();
        fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    static boolean isGranted(Activity activity, String name) {
        if (Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(name)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return Environment.isExternalStorageManager();
            }
            // Before Android 11 all-files access is what the storage permission gives.
            name = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return activity.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
    }

    private static void openAllFilesAccessSettings(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
        }
        try {
            activity.startActivity(intent);
        } catch (RuntimeException ignored) {
            // No settings screen for it on this device.
        }
    }

    static void report(PermissionCallback callback, List<String> granted, List<String> denied, boolean quick) {
        if (!granted.isEmpty()) {
            callback.hasPermission(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            callback.noPermission(denied, quick);
        }
    }

    /** Headless fragment that receives the system's answer. */
    public static class RequestFragment extends Fragment {
        private static final int REQUEST_CODE = 0x5e7;

        PermissionCallback callback;
        List<String> alreadyGranted;
        String[] asked;
        boolean allFilesMissing;
        private boolean requested;

        @Override
        public void onResume() {
            super.onResume();
            if (asked == null) {
                // Recreated by the system without a request: nothing to report to.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            if (!requested) {
                requested = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(asked, REQUEST_CODE);
                } else {
                    onRequestPermissionsResult(REQUEST_CODE, asked, new int[asked.length]);
                }
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
            if (requestCode != REQUEST_CODE || callback == null) {
                return;
            }
            List<String> granted = new ArrayList<>(alreadyGranted);
            List<String> denied = new ArrayList<>();
            boolean quick = false;
            // An interrupted request answers with no names: everything asked counts as refused.
            if (names.length == 0) {
                names = asked;
            }
            for (int i = 0; i < names.length; i++) {
                if (i < results.length && results[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(names[i]);
                } else {
                    denied.add(names[i]);
                    // Refused without the system offering a rationale: refused for good.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && !shouldShowRequestPermissionRationale(names[i])) {
                        quick = true;
                    }
                }
            }
            if (allFilesMissing) {
                denied.add(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
                quick = true;
            }
            PermissionCallback cb = callback;
            callback = null;
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
            report(cb, granted, denied, quick);
        }
    }
}
