/*
 * On each token refresh, fetches the current Firebase Instance ID token, logs it at debug level
 * and passes it to sendRegistrationToServer, whose empty body ignores it, so the token is kept
 * nowhere in this class.
 */
package com.britevio.eccalc.gcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Fcm instance id listener service
 *
 */

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

  @Override
  public void onTokenRefresh() {
    // Get updated InstanceID token.
    String refreshedToken = FirebaseInstanceId.getInstance().getToken();
    Log.d("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);

    sendRegistrationToServer(refreshedToken);
  }

  private void sendRegistrationToServer(String token) {
    // Intentionally does nothing.
  }
}
