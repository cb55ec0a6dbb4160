// Stand-in for the grantor runtime-permission library (not served on Maven Central): the answer
// to one permission request.
package com.github.dfqin.grantor;

public interface PermissionListener {
    void permissionGranted(String[] permissions);

    void permissionDenied(String[] permissions);
}
