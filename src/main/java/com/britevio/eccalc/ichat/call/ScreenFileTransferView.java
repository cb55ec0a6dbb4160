/*
 * Checks the remote SIP URI and the local file, opens an outgoing file-transfer session on the
 * shared engine's SIP stack and asks it to send the file. A session whose send fails is released.
 * Any failure, including rejected input, logs an error and shows a short toast when an application
 * context exists.
 */
package com.britevio.eccalc.ichat.call;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.sip.NgnMsrpSession;
import org.doubango.ngn.utils.NgnUriUtils;

import java.io.File;

/**
 * Sends a file to the far party of a call over a SIP file-transfer (MSRP) session.
 */
public final class ScreenFileTransferView {

    private static final String TAG = "ScreenFileTransferView";

    private ScreenFileTransferView() {
    }

    /** @return whether the transfer was started; a failure is also shown to the user. */
    public static boolean sendFile(String remoteUri, String filePath) {
        boolean sent = false;
        // Empty input skips makeValidSipUri, and a null result from it is rejected the same way.
        String validUri = TextUtils.isEmpty(remoteUri) ? null : NgnUriUtils.makeValidSipUri(remoteUri);
        if (validUri == null) {
            Log.e(TAG, "invalid remote uri: " + remoteUri);
        } else if (TextUtils.isEmpty(filePath) || !new File(filePath).isFile()) {
            Log.e(TAG, "no such file: " + filePath);
        } else {
            NgnMsrpSession session = NgnMsrpSession.createOutgoingSession(
                    CallEngine.getSharedEngine().getSipService().getSipStack(), NgnMediaType.FileTransfer, validUri);
            sent = session.sendFile(filePath);
            if (!sent) {
                Log.e(TAG, "file transfer to " + validUri + " failed");
                // Released only when sending fails; a started session is left running.
                NgnMsrpSession.releaseSession(session);
            }
        }
        Context context = NgnApplication.getContext();
        // Reached by every early rejection as well as by a failed send.
        if (!sent && context != null) {
            Toast.makeText(context, "文件发送失败", Toast.LENGTH_SHORT).show();
        }
        return sent;
    }
}
