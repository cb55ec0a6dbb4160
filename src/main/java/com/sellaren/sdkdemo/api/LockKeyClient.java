/*
 * Runs each lock-server call on a new thread and reports back through an Android Handler. Every
 * public method first logs in if no access token is cached, then calls one private request helper
 * and posts a Message carrying the caller's what code. On a failed login the Message object is the
 * errorMessage text. Otherwise it is the helper's result: a List of KeyPair, a String[], a String
 * or an Integer, depending on the method. That result is empty or null when the request failed.
 * Each helper builds a request object, runs it with HttpTask using the cached token, and turns a
 * null response or a nonzero ack code into errorMessage; accessToken and errorMessage are instance
 * fields shared by all these threads.
 */
package com.sellaren.sdkdemo.api;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.sellaren.sdkdemo.ProductConfig;
import com.sellaren.sdkdemo.lock.AccessTokenRequest;
import com.sellaren.sdkdemo.lock.AccessTokenResponse;
import com.sellaren.sdkdemo.lock.AdminGatewayKeyRequest;
import com.sellaren.sdkdemo.lock.AdminGatewayKeyResponse;
import com.sellaren.sdkdemo.lock.AdminLockKeyRequest;
import com.sellaren.sdkdemo.lock.AdminLockKeyResponse;
import com.sellaren.sdkdemo.lock.GuestKeyRequest;
import com.sellaren.sdkdemo.lock.GuestKeyResponse;
import com.sellaren.sdkdemo.lock.GuestPasswordRequest;
import com.sellaren.sdkdemo.lock.GuestPasswordResponse;
import com.sellaren.sdkdemo.lock.GuestPasswordKeyResponse;
import com.sellaren.sdkdemo.lock.InstructionStatusRequest;
import com.sellaren.sdkdemo.lock.InstructionStatusResponse;
import com.sellaren.sdkdemo.lock.KeyResponse;
import com.sellaren.sdkdemo.lock.LocalTimeGuestPasswordRequest;
import com.sellaren.sdkdemo.lock.LocalTimeGuestPasswordResponse;
import com.sellaren.sdkdemo.lock.PermanentKeyRequest;
import com.sellaren.sdkdemo.lock.RemoteUnlockRequest;
import com.sellaren.sdkdemo.lock.RemoteUnlockResponse;
import com.sellaren.sdkdemo.lock.SetGuestPasswordRequest;
import com.sellaren.sdkdemo.lock.SetTimeRequest;
import com.sellaren.sdkdemo.lock.SetTimeResponse;

import java.util.ArrayList;
import java.util.List;

public class LockKeyClient {

    /**
     * Assigned only in login and never cleared in this class, so after one successful login every
     * later call on this instance skips login and reuses the token.
     */
    private String accessToken;
    /**
     * Holds the text of the most recent failure from login or any request helper. Only the login
     * failure path posts it to the handler; a helper's failure reaches the caller as a null or an
     * empty result instead.
     */
    private String errorMessage;

    /**
     * Posts a List of KeyPair with one entry for each comma-separated product id that yielded a
     * lock or gateway key. Ids whose requests fail are left out, so with "a,b" where only b
     * succeeds the list has one element, and if all fail it is empty.
     */
    public void fetchLockKeys(Context context, final Handler handler, final int what) {
        // HttpTask.execute returns its response directly, so all the requests run on this fresh
        // thread and only the posted Message goes back to the handler's thread.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // login
                if (accessToken == null) {
                    // Login is itself a request, so it also runs here on the worker thread. A
                    // failure ends the run with the error String as obj instead of a List.
                    if (!login()) {
                        Message msg = Message.obtain(handler, what, errorMessage);
                        handler.sendMessage(msg);
                        return;
                    }
                }

                List<KeyPair> results = new ArrayList<KeyPair>();
                // split yields one id per comma; a value with no comma gives a one-element array
                // holding the whole string.
                for (String productId : ProductConfig.productId.split(",")) {
                    //request locks/gateways key
                    KeyPair keyPair = requestLockKeys(productId);
                    // A null pair means both the lock and the gateway request failed for this id,
                    // and the reason is only kept in errorMessage.
                    if (keyPair != null) {
                        results.add(keyPair);
                    }
                }

                // The list is sent even when empty, so the handler has to tell a List result apart
                // from the String sent on login failure.
                Message msg = Message.obtain(handler, what, results);
                handler.sendMessage(msg);
            }
        });

        thread.start();
    }

    /**
     * Posts a List with the permanent key pair for the whole ProductConfig.productId value, which
     * unlike fetchLockKeys is not split on commas, or an empty List if the request failed.
     */
    public void fetchPermanentKey(Context context, final Handler handler, final int what) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // login
                if (accessToken == null) {
                    if (!login()) {
                        Message msg = Message.obtain(handler, what, errorMessage);
                        handler.sendMessage(msg);
                        return;
                    }
                }

                List<KeyPair> results = new ArrayList<KeyPair>();

                KeyPair keyPair = requestPermanentKey(ProductConfig.productId);
                if (keyPair != null) {
                    results.add(keyPair);
                }

                Message msg = Message.obtain(handler, what, results);
                handler.sendMessage(msg);
            }
        });

        thread.start();
    }

    /**
     * Posts a List with one guest key pair valid from now for one hour, or an empty List on
     * failure.
     */
    public void fetchOneHourGuestKey(Context context, final Handler handler, final int what) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // login
                if (accessToken == null) {
                    if (!login()) {
                        Message msg = Message.obtain(handler, what, errorMessage);
                        handler.sendMessage(msg);
                        return;
                    }
                }

                List<KeyPair> results = new ArrayList<KeyPair>();

                long startTime = System.currentTimeMillis();
                // Both bounds are epoch milliseconds: 60 * 60 * 1000 = 3,600,000, so a start of
                // 1,000,000 gives an end of 4,600,000; the product fits easily in an int before
                // being widened to long.
                long oneHour = 60 * 60 * 1000;
                KeyPair keyPair = requestGuestKey(ProductConfig.productId, startTime, startTime+oneHour);
                if (keyPair != null) {
                    results.add(keyPair);
                }

                Message msg = Message.obtain(handler, what, results);
                handler.sendMessage(msg);
            }
        });

        thread.start();
    }

    /**
     * Asks for a guest key valid from startTime to endTime. obj is a List holding at most one
     * KeyPair.
     */
    public void fetchGuestKey(Context context, final Handler handler, final int what, final long startTime, final long endTime) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Uses the same cached-token check as the other fetch methods. startTime and
                // endTime reach GuestKeyRequest exactly as given.
                if (accessToken == null) {
                    if (!login()) {
                        handler.sendMessage(Message.obtain(handler, what, errorMessage));
                        return;
                    }
                }

                List<KeyPair> results = new ArrayList<KeyPair>();
                KeyPair keyPair = requestGuestKey(ProductConfig.productId, startTime, endTime);
                if (keyPair != null) {
                    results.add(keyPair);
                }
                handler.sendMessage(Message.obtain(handler, what, results));
            }
        });

        thread.start();
    }

    /**
     * Posts a String[] of {instruction id, guest password}, or null on any failure. The lockName,
     * the time bounds and isMulti are passed straight into the request.
     */
    public void fetchGuestKeys(Context context, final Handler handler, final int what, final String lockName, final long startTime, final long endTime, final boolean isMulti) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // login
                if (accessToken == null) {
                    if (!login()) {
                        Message msg = Message.obtain(handler, what, errorMessage);
                        handler.sendMessage(msg);
                        return;
                    }
                }

                // lockName goes into the helper parameter named productId, so here the lock comes
                // from the caller and not from ProductConfig.
                String[] result = requestGuestKeys(lockName, startTime, endTime, isMulti);

                Message msg = Message.obtain(handler, what, result);
                handler.sendMessage(msg);
            }
        });

        thread.start();
    }

    /**
     * Works like fetchGuestKeys but also forwards the startHour and endHour strings to
     * LocalTimeGuestPasswordRequest. It posts {instruction id, guest password}, or null.
     */
    public void fetchTemporaryKeys(Context context, final Handler handler, final int what, final String lockName,
                              final long startTime, final long endTime, final String startHour, final String endHour, final boolean isMulti) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // login
                if (accessToken == null) {
                    if (!login()) {
                        Message msg = Message.obtain(handler, what, errorMessage);
                        handler.sendMessage(msg);
                        return;
                    }
                }

                String[] result = requestTemporaryKeys(lockName, startTime, endTime, startHour, endHour, isMulti);

                Message msg = Message.obtain(handler, what, result);
                handler.sendMessage(msg);
            }
        });

        thread.start();
    }

    /**
     * Sends guestPassword for the named lock and posts the instruction id String from the reply.
     * It posts null on failure or when the reply has no id.
     */
    public void setGuestPassword(Context context, final Handler handler, final int what, final String lockName, final String guestPassword) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // login
                if (accessToken == null) {
                    if (!login()) {
                        Message msg = Message.obtain(handler, what, errorMessage);
                        handler.sendMessage(msg);
                        return;
                    }
                }

                String result = requestGuestPassword(lockName, guestPassword);

                Message msg = Message.obtain(handler, what, result);
                handler.sendMessage(msg);
            }
        });

        thread.start();
    }

    /**
     * Sends a remote unlock for lockName and posts the instruction id String from the reply, or
     * null on failure.
     */
    public void remoteUnlock(Context context, final Handler handler, final int what, final String lockName) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // login
                if (accessToken == null) {
                    if (!login()) {
                        Message msg = Message.obtain(handler, what, errorMessage);
                        handler.sendMessage(msg);
                        return;
                    }
                }

                String result = requestRemoteUnlock(lockName);

                Message msg = Message.obtain(handler, what, result);
                handler.sendMessage(msg);
            }
        });

        thread.start();
    }

    /**
     * Sends time and period for lockName through SetTimeRequest and posts the resulting
     * instruction id String, or null on failure.
     */
    public void fetchTimedPasscode(Context context, final Handler handler, final int what, final String lockName, final String time, final int period) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // login
                if (accessToken == null) {
                    if (!login()) {
                        Message msg = Message.obtain(handler, what, errorMessage);
                        handler.sendMessage(msg);
                        return;
                    }
                }

                String result = requestTimedPasscode(lockName, time, period);

                Message msg = Message.obtain(handler, what, result);
                handler.sendMessage(msg);
            }
        });

        thread.start();
    }

    /**
     * Posts the Integer status read for instructionId. It is null when the request fails or when
     * the reply carries no i_status.
     */
    public void fetchInstructionStatus(Context context, final Handler handler, final int what, final String instructionId) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // login
                if (accessToken == null) {
                    if (!login()) {
                        Message msg = Message.obtain(handler, what, errorMessage);
                        handler.sendMessage(msg);
                        return;
                    }
                }

                Integer status = requestInstructionStatus(instructionId);

                Message msg = Message.obtain(handler, what, status);
                handler.sendMessage(msg);
            }
        });

        thread.start();
    }

    /**
     * Requests a token with fixed credentials. On ack 0 it stores the token and returns true;
     * otherwise it records the reason in errorMessage and returns false.
     */
    private boolean login() {
        //request accessToken
        AccessTokenRequest accessTokenRequest = new AccessTokenRequest("demo_account", "YOUR_PASSWORD", "Server");
        // HttpTask is built without a token here because none exists yet; every later request
        // passes accessToken.
        AccessTokenResponse accessTokenResponse = (AccessTokenResponse) new HttpTask(accessTokenRequest).execute();

        // A null response from HttpTask is the only case reported as a network problem; a server
        // refusal uses the server's own msg.
        if (accessTokenResponse == null) {
            errorMessage = "Network is not ready.";
            return false;
        } else if (accessTokenResponse.getAckCode() != 0) {
            errorMessage = accessTokenResponse.getMessage();
            return false;
        } else {
            accessToken = accessTokenResponse.getAccessToken();
            return true;
        }
    }

    /**
     * Tries the lock admin key for productId first and returns it at once on success, so the
     * gateway key is requested only after the lock request fails. If both fail, the texts are
     * joined and stored, e.g. "failed to get lock key: M1, failed to get gateway key: M2", and
     * null is returned.
     */
    private KeyPair requestLockKeys(String productId) {
        // Collects the lock failure text so the gateway failure can be appended to it; it goes
        // unused when the lock key succeeds.
        StringBuilder builder = new StringBuilder();
        //request locks key
        AdminLockKeyRequest lockKeyRequest = new AdminLockKeyRequest(productId);
        AdminLockKeyResponse lockKeyResponse = (AdminLockKeyResponse) new HttpTask(lockKeyRequest, accessToken).execute();
        if (lockKeyResponse == null) {
            builder.append("Network is not ready for lock key.");
        } else if (lockKeyResponse.getAckCode() == 0) {
            return new KeyPair(lockKeyResponse.getLockName(), lockKeyResponse.getKeyCode());
        } else {
            builder.append("failed to get lock key: " + lockKeyResponse.getMessage());
        }

        //request gateways key
        AdminGatewayKeyRequest gatewayKeyRequest = new AdminGatewayKeyRequest(productId);
        // The same productId string is used as the gateway name in the URL path.
        AdminGatewayKeyResponse gatewayKeyResponse = (AdminGatewayKeyResponse) new HttpTask(gatewayKeyRequest, accessToken).execute();
        if (gatewayKeyResponse == null) {
            builder.append(", network is not ready for gateway key.");
            errorMessage = builder.toString();
            return null;
        } else if (gatewayKeyResponse.getAckCode() != 0) {
            builder.append(", failed to get gateway key: " + gatewayKeyResponse.getMessage());
            errorMessage = builder.toString();
            return null;
        } else {
            // The pair is named by the gateway, and nothing in KeyPair marks whether it holds a
            // lock key or a gateway key.
            return new KeyPair(gatewayKeyResponse.getGatewayName(), gatewayKeyResponse.getKeyCode());
        }
    }

    /**
     * Follows the same three-way pattern as the other helpers: a null response means no network,
     * ack 0 means success, and anything else stores the server's msg and returns null.
     */
    private KeyPair requestPermanentKey(String productId) {
        PermanentKeyRequest request = new PermanentKeyRequest(productId);
        KeyResponse response = (KeyResponse) new HttpTask(request, accessToken).execute();
        if (response == null) {
            errorMessage = "Network is not ready.";
            return null;
        } else if (response.getAckCode() == 0) {
            return new KeyPair(response.getLockName(), response.getKeyCode());
        } else {
            errorMessage = response.getMessage();
            return null;
        }
    }

    /**
     * The pair's name is the name the request was built with, not one read from the reply. Its key
     * code is null if the reply had ack 0 but no info.s_key_code.
     */
    private KeyPair requestGuestKey(String productId, long startTime, long endTime) {
        GuestKeyRequest request = new GuestKeyRequest(productId, startTime, endTime);
        GuestKeyResponse response = (GuestKeyResponse) new HttpTask(request, accessToken).execute();
        if (response == null) {
            errorMessage = "Network is not ready.";
            return null;
        } else if (response.getAckCode() == 0) {
            return new KeyPair(response.getLockName(), response.getKeyCode());
        } else {
            errorMessage = response.getMessage();
            return null;
        }
    }

    /**
     * The parameter named productId carries fetchGuestKeys' lockName. On ack 0 it returns a new
     * two-element array, instruction id first.
     */
    private String[] requestGuestKeys(String productId, long startTime, long endTime, boolean isMulti) {
        GuestPasswordRequest request = new GuestPasswordRequest(productId, startTime, endTime, isMulti);
        GuestPasswordKeyResponse response = (GuestPasswordKeyResponse) new HttpTask(request, accessToken).execute();
        if (response == null) {
            errorMessage = "Network is not ready.";
            return null;
        } else if (response.getAckCode() == 0) {
            return new String[]{response.getInstructionId(), response.getGuestPassword()};
        } else {
            errorMessage = response.getMessage();
            return null;
        }
    }

    /**
     * Same shape as requestGuestKeys, but it goes through LocalTimeGuestPasswordRequest with the
     * two extra hour strings.
     */
    private String[] requestTemporaryKeys(String productId, long startTime, long endTime, String startHour, String endHour, boolean isMulti) {
        LocalTimeGuestPasswordRequest request = new LocalTimeGuestPasswordRequest(productId, startTime, endTime, startHour, endHour, isMulti);
        LocalTimeGuestPasswordResponse response = (LocalTimeGuestPasswordResponse) new HttpTask(request, accessToken).execute();
        if (response == null) {
            errorMessage = "Network is not ready.";
            return null;
        } else if (response.getAckCode() == 0) {
            return new String[]{response.getInstructionId(), response.getGuestPassword()};
        } else {
            errorMessage = response.getMessage();
            return null;
        }
    }

    /**
     * Returns only the instruction id, not the password. On ack 0 that id is still null if the
     * reply's info lacks s_instruction_id, and in that case errorMessage is not set.
     */
    private String requestGuestPassword(String productId, String guestPassword) {
        SetGuestPasswordRequest request = new SetGuestPasswordRequest(productId, guestPassword);
        GuestPasswordResponse response = (GuestPasswordResponse) new HttpTask(request, accessToken).execute();
        if (response == null) {
            errorMessage = "Network is not ready.";
            return null;
        } else if (response.getAckCode() == 0) {
            return response.getInstructionId();
        } else {
            errorMessage = response.getMessage();
            return null;
        }
    }

    /**
     * The returned id comes from RemoteUnlockResponse, which reads info.s_instruction_id only when
     * ack is 0.
     */
    private String requestRemoteUnlock(String productId) {
        RemoteUnlockRequest request = new RemoteUnlockRequest(productId);
        RemoteUnlockResponse response = (RemoteUnlockResponse) new HttpTask(request, accessToken).execute();
        if (response == null) {
            errorMessage = "Network is not ready.";
            return null;
        } else if (response.getAckCode() == 0) {
            return response.getInstructionId();
        } else {
            errorMessage = response.getMessage();
            return null;
        }
    }

    /**
     * Returns SetTimeResponse's instruction id on ack 0; otherwise it stores the reason in
     * errorMessage and returns null.
     */
    private String requestTimedPasscode(String productId, String time, int period) {
        SetTimeRequest request = new SetTimeRequest(productId, time, period);
        SetTimeResponse response = (SetTimeResponse) new HttpTask(request, accessToken).execute();
        if (response == null) {
            errorMessage = "Network is not ready.";
            return null;
        } else if (response.getAckCode() == 0) {
            return response.getInstructionId();
        } else {
            errorMessage = response.getMessage();
            return null;
        }
    }

    /**
     * Returns a boxed Integer so that null can signal failure. A reply with ack 0 but no i_status
     * also gives null without touching errorMessage.
     */
    private Integer requestInstructionStatus(String instructionId) {
        InstructionStatusRequest request = new InstructionStatusRequest(instructionId);
        InstructionStatusResponse response = (InstructionStatusResponse) new HttpTask(request, accessToken).execute();
        if (response == null) {
            errorMessage = "Network is not ready.";
            return null;
        } else if (response.getAckCode() == 0) {
            return response.getStatus();
        } else {
            errorMessage = response.getMessage();
            return null;
        }
    }

    /**
     * An inner (non-static) holder of two strings. As filled by the helpers, first is the lock or
     * gateway name and second its key code, and either one is kept as given even when null.
     */
    public class KeyPair {
        private String first;
        private String second;

        public KeyPair(String onF, String onS) {
            first = onF;
            second = onS;
        }

        public String getFirst() {
            return first;
        }
        public String getSecond() {
            return second;
        }
    }
}
