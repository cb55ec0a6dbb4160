/*
 * Tracks each outgoing push request from submission to its response, a retry after timeout, or
 * final failure. submit records the request by id in pendingById, schedules a 7403 handler message
 * after its 20000 ms budget, and either holds it in pendingQueue or sends it at once; send
 * transmits it, adds it to sentQueue and schedules a 7404 message after 9800 ms. handleResponse
 * clears the request from sentQueue and pendingById and withdraws both messages. onTimeout resends
 * until the budget reaches zero and then calls notifyFailure, which cancels the entry and may
 * broadcast PushApiConstants.requestTimeoutCode.
 */
package cn.jpush.android.command;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.Constants;
import cn.jpush.android.api.PushApiConstants;
import cn.jpush.android.service.PushProtocol;
import cn.jpush.android.service.PushState;
import cn.jpush.android.http.Logger;
import cn.jpush.proto.common.command.CommandResponse;
import cn.jpush.proto.common.command.PushAliasRequest;
import cn.jpush.proto.common.command.PushRequest;

import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * A pending request queue helper class.
 */
public final class RequestQueueManager {

    /**
     * Receives the 7403, 7404 and 1005 messages; only the Handler given to the first getInstance
     * call is kept.
     */
    private Handler handler = null;
    private Context context = null;

    // The pending request: request_id => request object
    private Map<Long, PendingRequest> pendingById = new ConcurrentHashMap<Long, PendingRequest> ();

    /**
     * Requests held back while PushState.busy is set or ready is false; submit adds at the back,
     * onTimeout at the front, and cancel removes them.
     */
    private Deque<PendingRequest> pendingQueue = new LinkedBlockingDeque<PendingRequest> ();
    private Deque<PendingRequest> sentQueue = new LinkedBlockingDeque<PendingRequest> (); // All be sent, but no response

    /**
     * When false, submit queues instead of sending and onTimeout requeues instead of resending.
     */
    private boolean ready = true;

    private static RequestQueueManager instance = null;

    private RequestQueueManager(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Creates the single instance on first use, and synchronized so two first callers cannot each
     * build one; Context and Handler passed in later calls are ignored.
     */
    public synchronized static RequestQueueManager getInstance(Context context, Handler handler) {
        if (instance == null) {
            instance = new RequestQueueManager(context, handler);
        }

        return instance;
    }

    /**
     * The request's head and id must be set, as both are dereferenced. Only command 10 is passed
     * on, cast to PushAliasRequest, to PushProtocol.TagAlias with the connection id, request id,
     * status, session id, app key and getTagAlias() value; any other command is only logged but
     * still enters sentQueue and gets a 7404 timer.
     */
    private void send(PendingRequest request) {
        new StringBuilder(strings[3]).append(request.toString());
        Logger.debug();

        PushRequest pushRequest = request.request;
        Long requestId = pushRequest.getHead().getRequestId();

        int requestType = pushRequest.getCommand();
        // Read fresh on every send, so a resend carries the session id and status current at that
        // moment.
        long currentSessionId = cn.jpush.android.JPushConfig.getSessionId();

        int currentStatus = cn.jpush.android.JPushConfig.getStatus();
        new StringBuilder(strings[1]).append(requestType).append(strings[2]).append(currentStatus).append(strings[0]).append(currentSessionId);
        Logger.debug();

        if (requestType == 10) {
            PushAliasRequest aliasRequest = (PushAliasRequest) pushRequest;

            PushProtocol.TagAlias(PushState.connectionId.get(), requestId, currentStatus, currentSessionId, Constants.appKey, aliasRequest.getTagAlias());
        } else {
            Logger.warn();
        }

        // enqueueSent skips the add if an entry with the same id is already there, so a repeated
        // send leaves one entry.
        enqueueSent(request);

        new StringBuilder(strings[4]).append(requestId);
        Logger.debug();
        // The request id is the message object, which handleResponse passes to removeMessages to
        // withdraw this timer.
        Message pushMsg = Message.obtain(handler, 7404, requestId);

        handler.sendMessageDelayed(pushMsg, 9800L); // Request timeout: 9.8s
    }

    /**
     * A linear scan by request id keeps at most one entry per id; being synchronized with
     * removeSent, the check and the add cannot interleave with a removal.
     */
    private synchronized void enqueueSent(PendingRequest request) {
        long id = request.request.getHead().getRequestId();
        boolean has = false;
        for (PendingRequest req : sentQueue) {
            if (req.request.getHead().getRequestId() == id) {
                has = true;
                break;
            }
        }

        if (has) return;

        new StringBuilder(strings[21]).append(id);
        Logger.debug();
        sentQueue.offerLast(request);

        if (sentQueue != null) {
            int size = sentQueue.size();
            new StringBuilder(strings[20]).append(size);
            Logger.verbose();
        }
    }

    /**
     * Removes every entry with a matching id and returns the last one removed, or null if none
     * matches. Removing during iteration works because LinkedBlockingDeque iterators are weakly
     * consistent. id is unboxed for the comparison, so a null id throws NullPointerException.
     */
    private synchronized PendingRequest removeSent(Long id) {
        new StringBuilder(strings[13]).append(id);
        Logger.debug();

        PendingRequest r = null;
        for (PendingRequest request : sentQueue) {
            long requestId = request.request.getHead().getRequestId();
            if (id == requestId) {
                sentQueue.remove(request);
                r = request;
            }
        }

        return r;
    }

    /**
     * Removes the request from pendingById and pendingQueue and withdraws its 7403 message;
     * sentQueue and the 7404 timer are left to removeSent and handleResponse.
     */
    private void cancel(PendingRequest pr) {
        Long requestId = pr.request.getHead().getRequestId();
        new StringBuilder(strings[26]).append(requestId);
        Logger.verbose();

        PendingRequest r = pendingById.remove(requestId);
        // A missing map entry is only logged; the queue and message removals still run.
        if (r == null) {
            Logger.warn();
        }

        pendingQueue.remove(pr);
        handler.removeMessages(7403, requestId); // Remove the scheduled timeout message
    }

    /**
     * Works in two independent halves: first sentQueue and its 7404 timer, then the pendingById
     * entry through cancel. A miss in either half is only logged and does not stop the other.
     */
    public final void handleResponse(long returnSessionId, CommandResponse response) {
        new StringBuilder(strings[11]).append(returnSessionId).append(strings[10]).append(response.toString());
        Logger.debug();

        long currentSessionId = PushState.connectionId.get();
        // A response on another connection id is logged but still processed.
        if (returnSessionId != currentSessionId) {
            Logger.warn();
        }

        Long requestId = response.getHead().getRequestId();

        PendingRequest pr = removeSent(requestId);

        if (pr != null) {
            Long id = pr.request.getHead().getRequestId();
            new StringBuilder(strings[12]).append(id);
            Logger.debug();
            handler.removeMessages(7404, id);
        } else {
            Logger.warn();
        }

        // Looked up again by the response id because the sentQueue entry can be absent, for
        // example while the request still waits in pendingQueue.
        pr = pendingById.get(requestId);

        if (pr != null) {
            cancel(pr);
        } else {
            Logger.warn();
        }
    }

    /**
     * Registers the request before any send so that responses and timeouts can find it; a second
     * submit with the same id replaces the map entry. The 7403 timer uses the full 20000 ms, as it
     * is scheduled before retry() lowers the budget. Example: when not busy and ready, retry()
     * leaves timeout at 10000 and retryCount at 1, and then send starts the 9800 ms timer.
     */
    public final void submit(PushRequest pushRequest, int status) {
        Logger.logWithTag(strings[6], new StringBuilder(strings[9]).append(PushState.connectionId.get()).append(strings[5]).append(strings[8]).append(Thread.currentThread().getId()).toString());
        pushRequest.toString();
        Logger.verbose();

        Long id = pushRequest.getHead().getRequestId();

        PendingRequest pr = new PendingRequest(pushRequest, 20000);

        pendingById.put(id, pr);

        Long requestId = pr.request.getHead().getRequestId();

        new StringBuilder(strings[7]).append(requestId);
        Logger.verbose();

        Message msg = Message.obtain(handler, 7403, requestId);
        handler.sendMessageDelayed(msg, pr.timeout); // Use ID to schedule a message

        // A held request still has its 7403 timer running; this method does not send it later.
        if (PushState.busy.get() || !ready) {
            Logger.info();
            pendingQueue.offerLast(pr);
        } else {
            pr.retry();
            send(pr);
        }
    }

    /**
     * Resends while budget remains and fails the request once the budget is spent. Trace from
     * submit: here timeout is 10000 and retryCount is 1, so retry() makes them 0 and 2, the
     * request goes out again and a 1005 message follows after 2000 ms; the next call sees timeout
     * 0 and calls notifyFailure.
     */
    public final void onTimeout(Long id) {
        PendingRequest pr = pendingById.get(id);
        if (pr == null) {
            new StringBuilder(strings[23]).append(id).append(strings[24]);
            Logger.warn();
            return;
        }

        new StringBuilder(strings[23]).append(id).append(strings[25]).append(pr.toString());
        Logger.debug();
        // Removed first so that the resend below can add it to sentQueue again; enqueueSent would
        // otherwise skip it as a duplicate.
        removeSent(id);

        // The check comes before retry(), so a request with 10000 left still gets one more send
        // even though retry() brings the budget to 0.
        if (pr.timeout > 0) {
            if (ready) {
                new StringBuilder(strings[22]).append(pr.toString());
                Logger.verbose();

                // retry immediately
                pr.retry();
                send(pr);
            } else {
                // retry() is not called on this path, so the budget and count stay the same while
                // the request waits at the front.
                Logger.verbose();
                // Put on top
                pendingQueue.offerFirst(pr);
            }

            // retryCount includes the first send from submit, so this fires from the second send
            // on.
            if (pr.retryCount >= 2) {
                handler.sendEmptyMessageDelayed(1005, 2000L);
            }
        } else {
            notifyFailure(id);
        }
    }

    /**
     * Ends a request for good: cancel removes it from pendingById, pendingQueue and the 7403
     * schedule, so later calls for the same id only log. Only command 10 requests tell the app,
     * through a broadcast carrying PushApiConstants.requestTimeoutCode and the request id as a
     * long; other commands end after a log line.
     */
    public final void notifyFailure(Long id) {
        PendingRequest pr = pendingById.get(id);
        if (pr == null) {
            new StringBuilder(strings[18]).append(id).append(strings[19]);
            Logger.warn();
            return;
        }

        new StringBuilder(strings[18]).append(id).append(strings[15]).append(pr.toString());
        Logger.debug();

        int type = pr.request.getCommand();

        cancel(pr);

        if (type == 10) {
            PushRequest request = pr.request;

            Logger.debug();

            Intent i = new Intent();
            // An intent with a category matches only filters that list it, so only receivers
            // declaring Constants.intentCategory get this broadcast.
            i.addCategory(Constants.intentCategory);
            i.setAction(strings[14]);
            i.putExtra(strings[17], PushApiConstants.requestTimeoutCode);
            i.putExtra(strings[16], request.getHead().getRequestId().longValue());

            // Sent through the Context from the first getInstance call.
            context.sendBroadcast(i);
        } else {
            Logger.debug();
        }
    }


    /**
     * 27 entries, filled by the static block below and used by index for log text and for the
     * broadcast action and extra keys.
     */
    private static final String[] strings;

    // Decodes the string table used above
    static {
        String[] decoded = new String[27];
        String encoded = "";
        int state = -1;
        int slot = 0;
        decodeLoop: while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos;
            int pending;
            if (length == 1) { // an empty (blanked) entry is kept as it is
                pos = 0;
                pending = 1;
            } else {
                pos = 0;
                pending = 0;
            }
            while (true) {
                if (pending != 0) {
                    int keyIndex = pos;
                    while (true) {
                        char ch = chars[pos];
                        int key;
                        // Each character is XORed in place with one of five keys, chosen by its
                        // index modulo 5.
                        switch (keyIndex % 5) {
                            case 0:
                                key = 115;
                                break;
                            case 1:
                                key = 61;
                                break;
                            case 2:
                                key = 106;
                                break;
                            case 3:
                                key = 2;
                                break;
                            default:
                                key = 31;
                                break;
                        }
                        chars[pos] = (char) (ch ^ key);
                        keyIndex++;
                        // For any non-empty array this leaves after one character, and pos then
                        // moves on, so each character is changed once.
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    pos = keyIndex;
                    pending = 0;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    // state runs from -1 to 25: the default branch fills slot 0 and each state n
                    // fills slot n + 1, so state 25 fills slot 26 and ends the loop, giving 27
                    // entries.
                    switch (state) {
                        case 0:
                            decoded[slot] = value;
                            encoded = "";
                            state = 1;
                            slot = 2;
                            break;
                        case 1:
                            decoded[slot] = value;
                            encoded = "";
                            state = 2;
                            slot = 3;
                            break;
                        case 2:
                            decoded[slot] = value;
                            encoded = "";
                            state = 3;
                            slot = 4;
                            break;
                        case 3:
                            decoded[slot] = value;
                            encoded = "";
                            state = 4;
                            slot = 5;
                            break;
                        case 4:
                            decoded[slot] = value;
                            encoded = "";
                            state = 5;
                            slot = 6;
                            break;
                        case 5:
                            decoded[slot] = value;
                            encoded = "";
                            state = 6;
                            slot = 7;
                            break;
                        case 6:
                            decoded[slot] = value;
                            encoded = "";
                            state = 7;
                            slot = 8;
                            break;
                        case 7:
                            decoded[slot] = value;
                            encoded = "";
                            state = 8;
                            slot = 9;
                            break;
                        case 8:
                            decoded[slot] = value;
                            encoded = "";
                            state = 9;
                            slot = 10;
                            break;
                        case 9:
                            decoded[slot] = value;
                            encoded = "";
                            state = 10;
                            slot = 11;
                            break;
                        case 10:
                            decoded[slot] = value;
                            encoded = "";
                            state = 11;
                            slot = 12;
                            break;
                        case 11:
                            decoded[slot] = value;
                            encoded = "";
                            state = 12;
                            slot = 13;
                            break;
                        case 12:
                            decoded[slot] = value;
                            encoded = "";
                            state = 13;
                            slot = 14;
                            break;
                        case 13:
                            decoded[slot] = value;
                            slot = 15;
                            encoded = "";
                            state = 14;
                            break;
                        case 14:
                            decoded[slot] = value;
                            slot = 16;
                            encoded = "";
                            state = 15;
                            break;
                        case 15:
                            decoded[slot] = value;
                            slot = 17;
                            encoded = "";
                            state = 16;
                            break;
                        case 16:
                            decoded[slot] = value;
                            slot = 18;
                            encoded = "";
                            state = 17;
                            break;
                        case 17:
                            decoded[slot] = value;
                            slot = 19;
                            encoded = "";
                            state = 18;
                            break;
                        case 18:
                            decoded[slot] = value;
                            slot = 20;
                            encoded = "";
                            state = 19;
                            break;
                        case 19:
                            decoded[slot] = value;
                            slot = 21;
                            encoded = "";
                            state = 20;
                            break;
                        case 20:
                            decoded[slot] = value;
                            slot = 22;
                            encoded = "";
                            state = 21;
                            break;
                        case 21:
                            decoded[slot] = value;
                            slot = 23;
                            encoded = "";
                            state = 22;
                            break;
                        case 22:
                            decoded[slot] = value;
                            slot = 24;
                            encoded = "";
                            state = 23;
                            break;
                        case 23:
                            decoded[slot] = value;
                            slot = 25;
                            encoded = "";
                            state = 24;
                            break;
                        case 24:
                            decoded[slot] = value;
                            slot = 26;
                            encoded = "";
                            state = 25;
                            break;
                        case 25:
                            decoded[slot] = value;
                            break decodeLoop;
                        default:
                            decoded[slot] = value;
                            encoded = "";
                            state = 0;
                            slot = 1;
                            break;
                    }
                    // Leaves only the inner loop, so the outer loop goes on to the next encoded
                    // string; only state 25 leaves both loops.
                    break;
                }
                pending = 1;
            }
        }
        strings = decoded;
    }

}
