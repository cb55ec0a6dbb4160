/*
 * Runs one registration of the application with the SDK server, moving the shared InitState from 1
 * to 2 around a blocking HttpClient call and then passing the typed response, or null, to the
 * LoginCallback.
 */
package unnamed;

import android.app.Application;

/**
 * Worker of LockSdk.initialize: registers the application and this device with the SDK server
 * (AppRegisterRequest) and hands the response, or null without one, to the LoginCallback.
 */
public final class InitTask implements Runnable {
    private static final String TAG = "InitTask";

    private final InitState state;
    private final Application application;
    private final String appId;
    private final String uniqueId;
    private final AppRegisterRequest.LoginCallback callback;

    public InitTask(InitState state, Application application, String appId, String uniqueId,
                    AppRegisterRequest.LoginCallback callback) {
        this.state = state;
        this.application = application;
        this.appId = appId;
        this.uniqueId = uniqueId;
        this.callback = callback;
    }

    @Override
    public void run() {
        // State 1 is set before the request so readers of the volatile field see registration in
        // progress; if execute throws, the state stays 1 and the callback is never reached.
        state.state = 1;
        Logger.info(TAG, "Registering application " + application.getPackageName() + "...");
        AppRegisterRequest request = new AppRegisterRequest(application.getPackageName(), appId, uniqueId,
                uniqueId, DeviceConfig.getOsVersion());
        HttpResponse response = new HttpClient(request).execute();
        state.state = 2;
        // Any response that is not an AppRegisterResponse, null included, reaches the callback as
        // null.
        callback.onResponse(response instanceof AppRegisterResponse ? (AppRegisterResponse) response : null);
    }
}
