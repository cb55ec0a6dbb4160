/*
 * Parses a guest-password reply from the server's JSON text into an ack code, message, instruction
 * id and guest password. The constructor does all the parsing, and the getters only return what it
 * stored.
 */
package com.sellaren.sdkdemo.lock;

import com.sellaren.sdkdemo.api.HttpResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Same parsing rules as LocalTimeGuestPasswordResponse: the id and password are only read on ack
 * 0, and a parse failure gives ack -1.
 */
public class GuestPasswordKeyResponse extends HttpResult {

    private String lockName;
    private int ackCode;
    private String message;
    private String instructionId;
    private String guestPassword;

    public GuestPasswordKeyResponse(GuestPasswordRequest request, String lockName, String content) {
        super(request, content);
        this.lockName = lockName;

        try {
            JSONObject json = (JSONObject) new JSONTokener(content).nextValue();

            // getString coerces, so ack may arrive as a JSON number or as a numeric string; a
            // missing ack or msg throws JSONException and lands in the -1 branch below, replacing
            // any ack already read.
            this.ackCode = Integer.parseInt(json.getString("ack"));
            this.message = json.getString("msg");

            if (this.ackCode != 0) {
                return;
            }

            // If s_instruction_id is absent, s_guest_passwd is skipped and both stay null.
            try {
                // A missing info object or key throws here and is swallowed, keeping the ack and
                // message; if only s_guest_passwd is missing, instructionId keeps its value.
                JSONObject obj = json.getJSONObject("info");
                this.instructionId = obj.getString("s_instruction_id");
                this.guestPassword = obj.getString("s_guest_passwd");
            } catch (Exception e) {

            }
        } catch (JSONException e) {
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
