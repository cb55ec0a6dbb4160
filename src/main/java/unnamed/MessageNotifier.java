/*
 * Shows notices as long toasts: showMessage logs the text, then posts a Toast to the main looper
 * using the application held by AppContextHolder.
 */
package unnamed;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows the SDK's notices to the user as a toast, from any thread.
 */
public final class MessageNotifier {
    private static final MessageNotifier instance = new MessageNotifier();
    /**
     * Bound to the main looper so the toast is created and shown on the UI thread, whatever thread
     * calls showMessage.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MessageNotifier() {
    }

    public static MessageNotifier getInstance() {
        return instance;
    }

    public void showMessage(final String message) {
        Logger.info("MessageNotifier", message);
        final Application application = AppContextHolder.getInstance().application;
        // The log line is written even when the message or the application is null; nothing is
        // shown in that case.
        if (application == null || message == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(application, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
