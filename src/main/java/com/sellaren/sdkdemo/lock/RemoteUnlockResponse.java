package com.sellaren.sdkdemo.lock;

import com.sellaren.sdkdemo.api.HttpResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses the remote unlock reply into an ack code, a message and the instruction id from
 * info.s_instruction_id. The lock name is copied from the request.
 */
public class RemoteUnlockResponse extends HttpResult {
    private String lockName;
    private int ackCode;
    private String message;
    private String instructionId;

    public RemoteUnlockResponse(RemoteUnlockRequest request, String onLockName, String responseBody) {
        super(request, responseBody);

        // lockName is kept from the request; this class has no getter that exposes it.
        lockName = onLockName;

        // parse json string
        try {
            JSONObject jsonObject = (JSONObject) new JSONTokener(responseBody).nextValue();
            ackCode = Integer.parseInt(jsonObject.getString("ack"));
            message = jsonObject.getString("msg");

            // Any nonzero ack stops parsing early, so getInstructionId returns null and
            // requestRemoteUnlock reports msg.
            if (ackCode != 0) {
                return;
            }

            // If info or s_instruction_id is missing, the error is swallowed. The reply still
            // counts as success with a null instruction id.
            try {
                JSONObject infoObject = jsonObject.getJSONObject("info");
                instructionId = infoObject.getString("s_instruction_id");
            } catch (Exception e) {
            }

        } catch (JSONException e) {
            // A body that fails to parse becomes ackCode -1 with a local message instead of
            // throwing.
            ackCode = -1;
            message = "Error happens locally when parsing JSON: " + e.getMessage();
        }
    }

    public int getAckCode() {
        return ackCode;
    }
    public String getMessage() {
        return message;
    }
    public String getInstructionId() { return instructionId; }
}
