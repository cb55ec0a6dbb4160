// Stand-in for the doubango SIP/media engine (native, not served on Maven Central):
// the Android service the engine keeps running while started. It does nothing by itself.
package org.doubango.ngn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NgnNativeService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
