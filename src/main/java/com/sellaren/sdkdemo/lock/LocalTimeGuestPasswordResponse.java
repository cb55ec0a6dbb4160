/*
 * Parses the reply to a LocalTimeGuestPasswordRequest into an int ack code, a message and, only
 * when ack is 0, an instruction id and guest password read from "info". A reply that is not valid
 * JSON gives ackCode -1 and a locally written message.
 */
package com.sellaren.sdkdemo.lock;

import com.sellaren.sdkdemo.api.HttpResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LocalTimeGuestPasswordResponse extends HttpResult {

    private String lockName;
    private int ackCode;
    private String message;
    private String instructionId;
    private String guestPassword;

    public LocalTimeGuestPasswordResponse(LocalTimeGuestPasswordRequest request, String lockName, String content) {
        super(request, content);
        this.lockName = lockName;

        try {
            JSONObject json = (JSONObject) new JSONTokener(content).nextValue();

            // The ack value is read as a string and converted, so "0" means success.
            this.ackCode = Integer.parseInt(json.getString("ack"));
            this.message = json.getString("msg");

            // On failure, instructionId and guestPassword both stay null.
            if (this.ackCode != 0) {
                return;
            }

            // The two reads happen in order. If s_instruction_id is present but s_guest_passwd is
            // missing, instructionId is set, guestPassword stays null, and the error is swallowed.
            try {
                JSONObject obj = json.getJSONObject("info");
                this.instructionId = obj.getString("s_instruction_id");
                this.guestPassword = obj.getString("s_guest_passwd");
            } catch (Exception e) {

            }
        } catch (JSONException e) {
            // -1 stands for a local parse failure, and the message includes the JSONException
            // text.
            this.ackCode = -1;
            this.message = "Error happens locally when parsing JSON: " + e.getMessage();
        }
    }

    public int getAckCode() {
        return ackCode;
    }

    public String getMessage() {
        return message;
    }

    public String getInstructionId() {
        return instructionId;
    }

    public String getGuestPassword() {
        return guestPassword;
    }

}
