/*
 * Parses the reply to SetGuestPasswordRequest into an ack code, a message and the instruction id
 * from info.s_instruction_id. The lock name is carried over from the request.
 */
package com.sellaren.sdkdemo.lock;

import com.sellaren.sdkdemo.api.HttpResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GuestPasswordResponse extends HttpResult {
    private String lockName;
    private int ackCode;
    private String message;
    private String instructionId;

    public GuestPasswordResponse(SetGuestPasswordRequest request, String onLockName, String responseBody) {
        super(request, responseBody);

        // lockName is stored from the request, but this class has no getter for it.
        lockName = onLockName;

        // parse json string
        try {
            JSONObject jsonObject = (JSONObject) new JSONTokener(responseBody).nextValue();
            ackCode = Integer.parseInt(jsonObject.getString("ack"));
            message = jsonObject.getString("msg");

            // A nonzero ack skips the id, so getInstructionId returns null and the caller relies
            // on msg.
            if (ackCode != 0) {
                return;
            }

            // A missing info object or id is swallowed. With ack 0 and no id, requestGuestPassword
            // returns null without setting errorMessage.
            try {
                JSONObject infoObject = jsonObject.getJSONObject("info");
                instructionId = infoObject.getString("s_instruction_id");
            } catch (Exception e) {
            }

        } catch (JSONException e) {
            // A malformed body sets ackCode to -1 and a local message, which the caller handles
            // like a server failure.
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
