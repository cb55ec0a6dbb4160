/*
 * Handles packets that arrive over the push connection: user push messages in handlePushMessage
 * and control commands in handleControlResponse. Each handler first acknowledges the packet
 * through PushProtocol with the session's uid and sid. Then it dispatches on an integer type to
 * stop, resume, reset, delay, service-start and report-configuration actions, or to building and
 * delivering a PushMessage. Every log and JSON key text comes from the strings table, which the
 * static initializer fills once before any handler runs. A bounded queue of recent MessageRecords,
 * shared by every call, keeps the same message from being delivered twice.
 */
package cn.jpush.android.command;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.jpush.core.protocol.packet.AckPacket;
import cn.jpush.core.protocol.packet.ControlPacket;
import cn.jpush.core.protocol.packet.MessagePacket;
import cn.jpush.core.protocol.packet.Packet;
import cn.jpush.android.JPushConfig;
import cn.jpush.android.Constants;
import cn.jpush.android.api.PushApiConstants;
import cn.jpush.android.data.MessageRecord;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.http.HttpReportTask;
import cn.jpush.android.http.Logger;
import cn.jpush.android.http.PushSender;
import cn.jpush.android.http.ServiceController;
import cn.jpush.android.http.StringUtils;
import cn.jpush.android.http.TimedTask;
import cn.jpush.android.service.PushProtocol;
import cn.jpush.android.service.ServiceState;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerCommandHandler {
    /**
     * Deduplication window shared across all handlePushMessage calls; it holds at most 200 records
     * and drops the oldest first. It is a ConcurrentLinkedQueue because packets may be handled on
     * different threads.
     */
    private static Queue<MessageRecord> recentMessages;
    /**
     * Holds the 70 texts built by the static initializer, indices 0 to 69; every key, log prefix,
     * action and permission suffix in this class is read from a fixed index here, so entries must
     * not be reordered.
     */
    private static final String[] strings;

    static {
        // decodes the string table
        String[] values = new String[70];
        // The next entry's source text; each state of the switch below resets it before the next
        // entry is decoded.
        String text = "";
        // State -1 means nothing is stored yet. Its first pass falls into the switch default and
        // writes entry 0; states 0 to 68 then write entries 1 to 69 in order.
        int state = -1;
        int index = 0;
        outer: while (true) {
            // Each pass of the outer loop decodes one entry into a fresh char array, which is then
            // interned and stored.
            char[] chars = text.toCharArray();
            int length = chars.length;
            int pos;
            int decoding;
            if (length == 1) { // an empty (blanked) entry is kept as it is
                pos = 0;
                decoding = 1;
            } else {
                pos = 0;
                decoding = 0;
            }
            // Alternates between checking whether every char is done and XOR-ing the char at pos;
            // pos only moves forward, so each char is transformed exactly once.
            while (true) {
                if (decoding != 0) {
                    int keyIndex = pos;
                    while (true) {
                        char ch = chars[pos];
                        int key;
                        // The key depends only on the char's position modulo 5, so position 0 and
                        // position 5 use the same key; the cycle restarts for every entry.
                        switch (keyIndex % 5) {
                            case 0:
                                key = 24;
                                break;
                            case 1:
                                key = 95;
                                break;
                            case 2:
                                key = 44;
                                break;
                            case 3:
                                key = 60;
                                break;
                            default:
                                key = 120;
                                break;
                        }
                        // XOR is its own inverse, so applying the same position-based key again
                        // would restore the stored form.
                        chars[pos] = (char) (ch ^ key);
                        keyIndex++;
                        // With any non-empty array this breaks after one char, so one char is
                        // handled per pass of the enclosing loop.
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    pos = keyIndex;
                    decoding = 0;
                    continue;
                }
                // Once pos reaches the array length the entry is complete and is stored at the
                // current index.
                if (length <= pos) {
                    String decoded = new String(chars).intern();
                    // Each case stores the entry at index and sets up the next state and index.
                    // For example, state 0 writes index 1, then moves to state 1 and index 2. The
                    // state is always one less than the index it writes.
                    switch (state) {
                        case 0:
                            values[index] = decoded;
                            text = "";
                            state = 1;
                            index = 2;
                            break;
                        case 1:
                            values[index] = decoded;
                            text = "";
                            state = 2;
                            index = 3;
                            break;
                        case 2:
                            values[index] = decoded;
                            text = "";
                            state = 3;
                            index = 4;
                            break;
                        case 3:
                            values[index] = decoded;
                            text = "";
                            state = 4;
                            index = 5;
                            break;
                        case 4:
                            values[index] = decoded;
                            text = "";
                            state = 5;
                            index = 6;
                            break;
                        case 5:
                            values[index] = decoded;
                            text = "";
                            state = 6;
                            index = 7;
                            break;
                        case 6:
                            values[index] = decoded;
                            text = "";
                            state = 7;
                            index = 8;
                            break;
                        case 7:
                            values[index] = decoded;
                            text = "";
                            state = 8;
                            index = 9;
                            break;
                        case 8:
                            values[index] = decoded;
                            text = "";
                            state = 9;
                            index = 10;
                            break;
                        case 9:
                            values[index] = decoded;
                            text = "";
                            state = 10;
                            index = 11;
                            break;
                        case 10:
                            values[index] = decoded;
                            text = "";
                            state = 11;
                            index = 12;
                            break;
                        case 11:
                            values[index] = decoded;
                            text = "";
                            state = 12;
                            index = 13;
                            break;
                        case 12:
                            values[index] = decoded;
                            text = "";
                            state = 13;
                            index = 14;
                            break;
                        case 13:
                            values[index] = decoded;
                            text = "";
                            state = 14;
                            index = 15;
                            break;
                        case 14:
                            values[index] = decoded;
                            text = "";
                            state = 15;
                            index = 16;
                            break;
                        case 15:
                            values[index] = decoded;
                            text = "";
                            state = 16;
                            index = 17;
                            break;
                        case 16:
                            values[index] = decoded;
                            text = "";
                            state = 17;
                            index = 18;
                            break;
                        case 17:
                            values[index] = decoded;
                            text = "";
                            state = 18;
                            index = 19;
                            break;
                        case 18:
                            values[index] = decoded;
                            text = "";
                            state = 19;
                            index = 20;
                            break;
                        case 19:
                            values[index] = decoded;
                            text = "";
                            state = 20;
                            index = 21;
                            break;
                        case 20:
                            values[index] = decoded;
                            text = "";
                            state = 21;
                            index = 22;
                            break;
                        case 21:
                            values[index] = decoded;
                            text = "";
                            state = 22;
                            index = 23;
                            break;
                        case 22:
                            values[index] = decoded;
                            text = "";
                            state = 23;
                            index = 24;
                            break;
                        case 23:
                            values[index] = decoded;
                            text = "";
                            state = 24;
                            index = 25;
                            break;
                        case 24:
                            values[index] = decoded;
                            text = "";
                            state = 25;
                            index = 26;
                            break;
                        case 25:
                            values[index] = decoded;
                            text = "";
                            state = 26;
                            index = 27;
                            break;
                        case 26:
                            values[index] = decoded;
                            text = "";
                            state = 27;
                            index = 28;
                            break;
                        case 27:
                            values[index] = decoded;
                            text = "";
                            state = 28;
                            index = 29;
                            break;
                        case 28:
                            values[index] = decoded;
                            text = "";
                            state = 29;
                            index = 30;
                            break;
                        case 29:
                            values[index] = decoded;
                            text = "";
                            state = 30;
                            index = 31;
                            break;
                        case 30:
                            values[index] = decoded;
                            text = "";
                            state = 31;
                            index = 32;
                            break;
                        case 31:
                            values[index] = decoded;
                            text = "";
                            state = 32;
                            index = 33;
                            break;
                        case 32:
                            values[index] = decoded;
                            text = "";
                            state = 33;
                            index = 34;
                            break;
                        case 33:
                            values[index] = decoded;
                            text = "";
                            state = 34;
                            index = 35;
                            break;
                        case 34:
                            values[index] = decoded;
                            text = "";
                            state = 35;
                            index = 36;
                            break;
                        case 35:
                            values[index] = decoded;
                            text = "";
                            state = 36;
                            index = 37;
                            break;
                        case 36:
                            values[index] = decoded;
                            text = "";
                            state = 37;
                            index = 38;
                            break;
                        case 37:
                            values[index] = decoded;
                            text = "";
                            state = 38;
                            index = 39;
                            break;
                        case 38:
                            values[index] = decoded;
                            text = "";
                            state = 39;
                            index = 40;
                            break;
                        case 39:
                            values[index] = decoded;
                            text = "";
                            state = 40;
                            index = 41;
                            break;
                        case 40:
                            values[index] = decoded;
                            text = "";
                            state = 41;
                            index = 42;
                            break;
                        case 41:
                            values[index] = decoded;
                            text = "";
                            state = 42;
                            index = 43;
                            break;
                        case 42:
                            values[index] = decoded;
                            text = "";
                            state = 43;
                            index = 44;
                            break;
                        case 43:
                            values[index] = decoded;
                            text = "";
                            state = 44;
                            index = 45;
                            break;
                        case 44:
                            values[index] = decoded;
                            text = "";
                            state = 45;
                            index = 46;
                            break;
                        case 45:
                            values[index] = decoded;
                            text = "";
                            state = 46;
                            index = 47;
                            break;
                        case 46:
                            values[index] = decoded;
                            text = "";
                            state = 47;
                            index = 48;
                            break;
                        case 47:
                            values[index] = decoded;
                            text = "";
                            state = 48;
                            index = 49;
                            break;
                        case 48:
                            values[index] = decoded;
                            text = "";
                            state = 49;
                            index = 50;
                            break;
                        case 49:
                            values[index] = decoded;
                            text = "";
                            state = 50;
                            index = 51;
                            break;
                        case 50:
                            values[index] = decoded;
                            text = "";
                            state = 51;
                            index = 52;
                            break;
                        case 51:
                            values[index] = decoded;
                            text = "";
                            state = 52;
                            index = 53;
                            break;
                        case 52:
                            values[index] = decoded;
                            text = "";
                            state = 53;
                            index = 54;
                            break;
                        case 53:
                            values[index] = decoded;
                            text = "";
                            state = 54;
                            index = 55;
                            break;
                        case 54:
                            values[index] = decoded;
                            text = "";
                            state = 55;
                            index = 56;
                            break;
                        case 55:
                            values[index] = decoded;
                            text = "";
                            state = 56;
                            index = 57;
                            break;
                        case 56:
                            values[index] = decoded;
                            text = "";
                            state = 57;
                            index = 58;
                            break;
                        case 57:
                            values[index] = decoded;
                            text = "";
                            state = 58;
                            index = 59;
                            break;
                        case 58:
                            values[index] = decoded;
                            text = "";
                            state = 59;
                            index = 60;
                            break;
                        case 59:
                            values[index] = decoded;
                            text = "";
                            state = 60;
                            index = 61;
                            break;
                        case 60:
                            values[index] = decoded;
                            text = "";
                            state = 61;
                            index = 62;
                            break;
                        case 61:
                            values[index] = decoded;
                            text = "";
                            state = 62;
                            index = 63;
                            break;
                        case 62:
                            values[index] = decoded;
                            text = "";
                            state = 63;
                            index = 64;
                            break;
                        case 63:
                            values[index] = decoded;
                            text = "";
                            state = 64;
                            index = 65;
                            break;
                        case 64:
                            values[index] = decoded;
                            text = "";
                            state = 65;
                            index = 66;
                            break;
                        case 65:
                            values[index] = decoded;
                            text = "";
                            state = 66;
                            index = 67;
                            break;
                        case 66:
                            values[index] = decoded;
                            text = "";
                            state = 67;
                            index = 68;
                            break;
                        case 67:
                            values[index] = decoded;
                            text = "";
                            state = 68;
                            index = 69;
                            break;
                        // Final state: writes index 69 and leaves the outer loop, so all 70 slots
                        // are filled.
                        case 68:
                            values[index] = decoded;
                            break outer;
                        // Taken only on the first pass, while state is -1; it writes slot 0 and
                        // starts the sequence at state 0, index 1.
                        default:
                            values[index] = decoded;
                            text = "";
                            state = 0;
                            index = 1;
                            break;
                    }
                    break;
                }
                decoding = 1;
            }
        }
        // The table is assigned only after every slot is filled, so methods never see a partly
        // built array.
        strings = values;
        // Created in the static initializer, so the queue exists before any handler can be called.
        recentMessages = new ConcurrentLinkedQueue<>();
    }

    /**
     * Tries the text as plain JSON first; only if that throws JSONException does it pass the text
     * through JPushConfig.decode and parse the result. It returns null when both attempts fail,
     * and callers must cope with that.
     */
    private static JSONObject parseJson(String str) {
        JSONObject jSONObject = null;
        try {
            jSONObject = new JSONObject(str);
        } catch (JSONException e) {
            try {
                // Second attempt: the payload may arrive encoded, so it is decoded before being
                // parsed again.
                jSONObject = new JSONObject(JPushConfig.decode(str, ""));
            } catch (Exception e2) {
                // Prints the first parse error, not the decode failure, when the fallback also
                // fails; jSONObject then stays null.
                e.printStackTrace();
            }
            StringBuilder stringBuilder = new StringBuilder(strings[0]);
            stringBuilder.append(jSONObject);
            Logger.verbose();
        } catch (Exception e) {
        }
        return jSONObject;
    }

    /**
     * Shared by the type-5 push message, which always passes 0, and the control command 5, which
     * passes a server value. It clears the session and stores the new delay before asking the
     * connection handler to act on it.
     */
    private static void applyDelay(Context context, Handler handler, long delay) {
        StringBuilder stringBuilder = new StringBuilder(strings[41]);
        stringBuilder.append(delay);
        Logger.verbose();
        // The session is reset and the delay is persisted before the message is posted, so the
        // handler's 1002 work runs after the new value is in place.
        JPushConfig.resetSession();
        JPushConfig.setDelayTime(context, delay);
        // Posts what 1002 means to the handler's own loop; this method never touches the
        // connection directly.
        Message.obtain(handler, 1002).sendToTarget();
    }

    /**
     * The packet must be a MessagePacket, or the cast throws ClassCastException. The packet is
     * acknowledged first; the content is then split into two header lines and a body, and the type
     * decides whether the body is delivered to the app, treated as a command, or ignored.
     */
    public static void handlePushMessage(Context context, Handler handler, long connection, Packet packet) {
        MessagePacket messagePacket = (MessagePacket) packet;
        int messageType = messagePacket.getMessageType();
        long messageId = messagePacket.getMessageId();
        long rid = messagePacket.getHead().getRid();
        // The acknowledgement is sent before the content is parsed, so a malformed message is
        // still acknowledged and the server does not resend it.
        if (PushProtocol.MsgResponse(connection, 0, JPushConfig.getUid(), (byte) messageType, messageId, rid, JPushConfig.getSid()) == 0) {
            StringBuilder stringBuilder = new StringBuilder(strings[36]);
            stringBuilder.append(messageId);
        }
        Logger.debug();
        long msgId = messagePacket.getMessageId();
        int type = messagePacket.getMessageType();
        String content = messagePacket.getContent();
        StringBuilder stringBuilder2 = new StringBuilder(strings[52]);
        stringBuilder2.append(type).append(strings[53]).append(msgId);
        Logger.debug();
        stringBuilder2 = new StringBuilder(strings[54]);
        stringBuilder2.append(content);
        Logger.verbose();
        // Only the first two lines are read through the reader; the body is cut from the raw
        // content, so newlines inside the body are kept.
        LineNumberReader lineNumberReader = new LineNumberReader(new StringReader(content));
        try {
            String readLine = lineNumberReader.readLine();
            if (readLine == null) {
                Logger.error();
                return;
            }
            String readLine2 = lineNumberReader.readLine();
            if (readLine2 == null) {
                Logger.error();
                return;
            }
            String substring;
            // The offset assumes each of the two header lines ends in a single-char terminator.
            // For example, "ab\ncd\n{...}" gives 2 + 2 + 2 = 6, and substring(6) yields "{...}".
            int length = (readLine.length() + readLine2.length()) + 2;
            // A body must be at least two chars past the header; anything shorter is treated as
            // empty, which later blocks delivery for types 0 and 2.
            if (content.length() > length + 1) {
                substring = content.substring(length);
            } else {
                Logger.debug();
                substring = "";
            }
            StringBuilder stringBuilder3 = new StringBuilder(strings[45]);
            stringBuilder3.append(readLine).append(strings[49]).append(readLine2).append(strings[67]).append(substring);
            Logger.verbose();
            // Types 0 and 2 break out to the delivery code after the switch; every other case
            // returns here, so the delivery block below never runs for command types.
            switch (type) {
                case 0:
                    break;
                case 2:
                    break;
                case 3:
                    // Types 3, 6, 21 and 22 are accepted and acknowledged but cause no action.
                    return;
                case 4:
                    ControlActions.onStopCommand(context);
                    return;
                case 5:
                    // A push of type 5 always resets the delay to 0, unlike control command 5,
                    // which reads the delay from JSON.
                    applyDelay(context, handler, 0);
                    return;
                case 6:
                    return;
                case 9:
                    ControlActions.onResumeCommand(context);
                    return;
                case 20:
                    // extractId returns 0 when the body is not valid JSON, so the ack below is
                    // then sent with id 0 instead of failing.
                    Long id = extractId(substring);
                    // The ack for this id is handed to the connection handler as message 1009 and
                    // carries the packet's own sid.
                    Message.obtain(handler, 1009, new AckPacket(id.longValue(), messagePacket.getHead().getSid(), 0, null, 0)).sendToTarget();
                    Logger.debug();
                    try {
                        JSONObject jSONObject = new JSONObject(substring);
                        // A missing key falls back to PushApiConstants.DEFAULT_TYPE, and optLong
                        // falls back to 0, so a partial body still produces a broadcast.
                        int optInt = jSONObject.optInt(strings[62], PushApiConstants.DEFAULT_TYPE);
                        long optLong = jSONObject.optLong(strings[43]);
                        Intent intent = new Intent();
                        intent.addCategory(Constants.INTENT_CATEGORY);
                        intent.setAction(strings[65]);
                        intent.putExtra(strings[51], optInt);
                        intent.putExtra(strings[48], optLong);
                        // The broadcast is scoped by the category only, with no permission, unlike
                        // the ordered broadcast used for message delivery.
                        context.sendBroadcast(intent);
                        return;
                    } catch (Exception e) {
                        stringBuilder2 = new StringBuilder(strings[56]);
                        stringBuilder2.append(substring);
                        Logger.warn();
                        return;
                    }
                case 21:
                    return;
                case 22:
                    return;
                case 44:
                    ServiceController.reset(context);
                    return;
                default:
                    stringBuilder2 = new StringBuilder(strings[46]);
                    stringBuilder2.append(type);
                    Logger.debug();
                    return;
            }
            try {
                stringBuilder2 = new StringBuilder(strings[69]);
                stringBuilder2.append(msgId);
                Logger.debug();
                // A stopped service drops the message after it has already been acknowledged, so
                // it will not be delivered later.
                if (ServiceState.isStopped(context)) {
                    Logger.info();
                    return;
                }
                // Timing starts here and ends at stop() below; an exception skips stop() and goes
                // straight to the catch.
                TimedTask timedTask = new TimedTask(strings[13], strings[64]);
                // The first header line is later used as the intent category and permission
                // prefix, so both header lines must be present before building.
                if (TextUtils.isEmpty(readLine) || TextUtils.isEmpty(readLine2)) {
                    Logger.warn();
                } else if (TextUtils.isEmpty(substring)) {
                    Logger.error();
                } else {
                    stringBuilder2 = new StringBuilder(strings[60]);
                    stringBuilder2.append(msgId);
                    Logger.debug();
                    // The message id is passed as a decimal string; a null result means the body
                    // could not be turned into a message, and nothing is delivered.
                    PushMessage pushMessage = MessageBuilder.build(context, substring, readLine, readLine2, msgId + "");
                    if (pushMessage != null) {
                        MessageRecord messageRecord = new MessageRecord(pushMessage, pushMessage);
                        // Duplicates are found through MessageRecord equality, so a resent message
                        // already in the window is logged and skipped.
                        if (!recentMessages.contains(messageRecord)) {
                            // Once 200 records are held, the oldest is removed before the new one
                            // is added, keeping the window at 200.
                            if (recentMessages.size() >= 200) {
                                recentMessages.poll();
                            }
                            recentMessages.offer(messageRecord);
                            // bit 1: broadcast to the app, bit 2: show a notification
                            int flags = 0;
                            // When the second header line matches this entry,
                            // MessageBuilder.process handles the message itself and flags stay 0,
                            // so neither branch below fires.
                            if (readLine2.equalsIgnoreCase(strings[66])) {
                                MessageBuilder.process(context, pushMessage);
                            } else if (pushMessage.isMessage) {
                                // A message of type 4 sets both bits, giving a broadcast and a
                                // notification; other messages only broadcast, and a non-message
                                // only notifies.
                                flags = pushMessage.type == 4 ? 3 : 1;
                            } else {
                                flags = 2;
                            }
                            String str = msgId + "";
                            stringBuilder2 = new StringBuilder(strings[68]);
                            stringBuilder2.append(flags);
                            Logger.debug();
                            // Bit 1 sends the raw header lines, the body, the id and the extra
                            // field to receivers in the target package.
                            if ((flags & 1) != 0) {
                                Logger.debug();
                                Intent intent = new Intent(strings[57]);
                                intent.putExtra(strings[50], readLine2);
                                intent.putExtra(strings[59], readLine);
                                intent.putExtra(strings[58], substring);
                                intent.putExtra(strings[55], str);
                                intent.putExtra(strings[61], pushMessage.extra);
                                intent.addCategory(readLine);
                                // An ordered broadcast restricted by a permission formed from the
                                // first header line, so only holders of that permission receive
                                // it.
                                context.sendOrderedBroadcast(intent, readLine + strings[47]);
                            }
                            if ((flags & 2) != 0) {
                                Logger.debug();
                                // Bit 2 alone does not show anything; a notification needs at
                                // least a title or content.
                                if (!StringUtils.isEmpty(pushMessage.notificationContent) || !StringUtils.isEmpty(pushMessage.notificationTitle)) {
                                    PushSender.showNotification(context, pushMessage);
                                }
                            }
                        } else {
                            stringBuilder2 = new StringBuilder(strings[63]);
                            stringBuilder2.append(messageRecord);
                            Logger.error();
                        }
                    }
                }
                timedTask.stop();
            } catch (Exception e) {
                Logger.exception();
            }
        } catch (IOException e) {
            Logger.exception();
        }
    }

    /**
     * Reads the nested data object of a control command 50 and acts on its integer type. Only type
     * 1 has an effect: it starts a service whose package and class names come from the JSON; types
     * 2 and 10 and unknown types are only logged.
     */
    private static void handleServiceCommand(Context context, JSONObject jSONObject) {
        Logger.debug();
        try {
            // getJSONObject throws JSONException when the nested object is missing, and that is
            // caught and logged below.
            JSONObject data = jSONObject.getJSONObject(strings[11]);
            StringBuilder stringBuilder = new StringBuilder(strings[8]);
            stringBuilder.append(data);
            Logger.debug();
            int optInt = data.optInt(strings[3]);
            stringBuilder = new StringBuilder(strings[5]);
            stringBuilder.append(optInt);
            Logger.verbose();
            Intent intent;
            ComponentName startService;
            // optInt returns 0 for a missing type, and 0 falls to the default branch.
            switch (optInt) {
                case 1:
                    String packageName = data.optString(strings[1]);
                    String className = data.optString(strings[7]);
                    intent = new Intent();
                    // Empty package or class strings are passed through unchanged; whether the
                    // service exists is learned only from startService's result.
                    intent.setClassName(packageName, className);
                    startService = context.startService(intent);
                    // startService returns null when no matching service is found, which is logged
                    // as a warning instead of thrown.
                    if (startService == null) {
                        Logger.warn(strings[13], new StringBuilder(strings[6]).append(intent).append(strings[10]).append(startService).toString());
                        return;
                    } else {
                        Logger.debug(strings[13], new StringBuilder(strings[4]).append(intent).append(strings[10]).append(startService).toString());
                        return;
                    }
                // Accepted but not acted on; only a log entry is written.
                case 2:
                    Logger.debug();
                    return;
                case 10:
                    Logger.debug();
                    return;
                default:
                    StringBuilder stringBuilder2 = new StringBuilder(strings[9]);
                    stringBuilder2.append(optInt);
                    Logger.debug();
                    return;
            }
        } catch (JSONException e) {
            Logger.debug(strings[13], strings[2], e);
        } catch (Exception e) {
            Logger.debug(strings[13], strings[12], e);
        }
    }

    /**
     * Returns the numeric id field of a JSON body, 0 when the key is absent or the text is not
     * JSON, so callers never see an exception.
     */
    private static long extractId(String str) {
        try {
            // optLong converts the value to a long without throwing, so a missing key also yields
            // 0.
            return new JSONObject(str).optLong(strings[43]);
        } catch (JSONException e) {
            StringBuilder stringBuilder = new StringBuilder(strings[44]);
            stringBuilder.append(str);
            Logger.debug();
            Logger.verbose(strings[13], strings[42], e);
            return 0;
        }
    }

    /**
     * Acknowledges a ControlPacket through CtrlResponse and, only if that returns 0, parses its
     * content as a JSON command and dispatches on the command type. The packet must be a
     * ControlPacket, or the cast throws ClassCastException. A failed acknowledgement leaves the
     * command unexecuted.
     */
    public static void handleControlResponse(Context context, Handler handler, long connection, Packet packet) {
        Logger.verbose();
        ControlPacket controlPacket = (ControlPacket) packet;
        long messageId = controlPacket.getMessageId();
        // Unlike the message ack, this call also sends the app key.
        int result = PushProtocol.CtrlResponse(connection, 0, JPushConfig.getUid(), messageId, JPushConfig.getAppKey(), JPushConfig.getSid());
        StringBuilder stringBuilder = new StringBuilder(strings[38]);
        stringBuilder.append(result);
        Logger.verbose();
        // A nonzero result is logged as a warning with the message id; the command below is then
        // skipped.
        if (result != 0) {
            stringBuilder = new StringBuilder(strings[35]);
            stringBuilder.append(messageId);
            Logger.warn(strings[13], stringBuilder.toString());
        } else {
            stringBuilder = new StringBuilder(strings[36]);
            stringBuilder.append(messageId);
            Logger.debug();
        }
        // Gate for running the command: the server must have accepted the acknowledgement.
        if (result == 0) {
            String content = controlPacket.getContent();
            stringBuilder = new StringBuilder(strings[40]);
            stringBuilder.append(content);
            Logger.debug();
            if (StringUtils.isEmpty(content)) {
                Logger.warn();
                return;
            }
            try {
                // parseJson may return null; the optInt call then throws NullPointerException,
                // which the generic catch logs, and no command runs.
                JSONObject command = parseJson(content);
                int optInt = command.optInt(strings[32]);
                stringBuilder = new StringBuilder(strings[33]);
                stringBuilder.append(optInt);
                Logger.debug();
                // Types 4, 9 and 44 map to the same actions as the push message types, while 50
                // and 51 exist only as control commands.
                switch (optInt) {
                    case 4:
                        ControlActions.onStopCommand(context);
                        return;
                    case 5:
                        // getJSONObject throws when the data object is missing, so a bare command
                        // 5 ends in the JSONException catch.
                        JSONObject jSONObject = command.getJSONObject(strings[11]);
                        stringBuilder = new StringBuilder(strings[8]);
                        stringBuilder.append(jSONObject);
                        Logger.debug();
                        // When this flag is true the connection is disabled and the delay is left
                        // untouched; the return skips applyDelay.
                        if (jSONObject.optBoolean(strings[39])) {
                            Logger.debug(strings[13], strings[30]);
                            JPushConfig.setConnectionEnabled(context, false);
                            return;
                        }
                        Logger.debug(strings[13], strings[34]);
                        JPushConfig.setConnectionEnabled(context, true);
                        // A missing delay key yields 0 from optLong, which still resets the
                        // session and posts 1002.
                        applyDelay(context, handler, jSONObject.optLong(strings[37]));
                        return;
                    case 6:
                    case 21:
                    case 22:
                        return;
                    case 9:
                        ControlActions.onResumeCommand(context);
                        return;
                    case 44:
                        ServiceController.reset(context);
                        return;
                    case 50:
                        handleServiceCommand(context, command);
                        return;
                    case 51:
                        handleReportConfig(context, command);
                        return;
                    default:
                        stringBuilder = new StringBuilder(strings[31]);
                        stringBuilder.append(optInt);
                        Logger.warn();
                        return;
                }
            } catch (JSONException e) {
                Logger.verbose(strings[13], strings[2], e);
            } catch (Exception e) {
                Logger.debug(strings[13], strings[12], e);
            }
        }
    }

    /**
     * Updates the report settings from the data object of control command 51: per-mode URLs, host,
     * IP list and domain. It may then start a report upload. Each value is saved only when present
     * and non-empty, so a partial update keeps the earlier settings for the missing keys.
     */
    private static void handleReportConfig(Context context, JSONObject jSONObject) {
        Logger.debug();
        try {
            JSONObject data = jSONObject.getJSONObject(strings[11]);
            StringBuilder stringBuilder = new StringBuilder(strings[8]);
            stringBuilder.append(data);
            Logger.debug();
            // Defaults to false, so no upload starts unless the flag is present and true.
            boolean optBoolean = data.optBoolean(strings[21], false);
            String host = data.optString(strings[18], "");
            String ips = data.optString(strings[25], "");
            String domain = data.optString(strings[24], "");
            // optJSONArray returns null when the key is missing or not an array; the URL loop is
            // then skipped and host, ips and domain are still applied.
            JSONArray urls = data.optJSONArray(strings[23]);
            if (urls != null) {
                for (int i = 0; i < urls.length(); i++) {
                    // getJSONObject throws when an element is not an object; the generic catch
                    // then ends the method, so later entries and the host, ips and domain settings
                    // are not applied.
                    JSONObject entry = urls.getJSONObject(i);
                    if (entry != null) {
                        String modeName = entry.optString(strings[15], "");
                        String url = entry.optString(strings[28], "");
                        // Entries missing either the mode name or the URL are skipped silently,
                        // not even logged.
                        if (!(StringUtils.isEmpty(modeName) || StringUtils.isEmpty(url))) {
                            int mode = HttpReportTask.parseType(modeName);
                            // A URL without the expected prefix gets it added in front, so a bare
                            // host-and-path string is accepted.
                            if (!url.startsWith(strings[19])) {
                                url = new StringBuilder(strings[19]).append(url).toString();
                            }
                            if (!url.endsWith("")) {
                                url = url + "";
                            }
                            // parseType returns -1 for an unrecognised mode name; such entries are
                            // logged but not saved.
                            if (mode != -1) {
                                JPushConfig.setReportUrl(context, mode, url);
                            }
                            stringBuilder = new StringBuilder(strings[20]);
                            stringBuilder.append(modeName).append(strings[26]).append(url).append(strings[27]).append(mode);
                            Logger.verbose();
                        }
                    }
                }
            }
            // Host, IPs and domain are set independently, so any one can change without the
            // others.
            if (!StringUtils.isEmpty(host)) {
                JPushConfig.setReportHost(context, host);
            }
            if (!StringUtils.isEmpty(ips)) {
                JPushConfig.setReportIps(context, ips);
            }
            if (!StringUtils.isEmpty(domain)) {
                JPushConfig.setReportDomain(context, domain);
            }
            stringBuilder = new StringBuilder(strings[22]);
            stringBuilder.append(host).append(strings[14]).append(ips).append(strings[17]).append(domain).append(strings[16]).append(optBoolean);
            Logger.debug();
            // Runs after all settings are stored, so an upload started here uses the new host and
            // URLs.
            if (optBoolean) {
                // When the upper-cased device info starts with this entry and no report token is
                // stored yet, the upload is only marked pending, not started.
                if (PushSender.getDeviceInfo(context).toUpperCase().startsWith(strings[29]) && StringUtils.isEmpty(JPushConfig.getReportToken(context))) {
                    JPushConfig.setReportPending(context, true);
                    return;
                }
                // Starts the report upload right away when the pending condition above does not
                // hold.
                HttpReportTask.execute(context);
            }
        } catch (Exception e) {
            Logger.debug(strings[13], strings[12], e);
        }
    }
}
