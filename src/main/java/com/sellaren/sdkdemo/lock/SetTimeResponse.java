/*
 * Parses the reply to a SetTimeRequest into an int ack code and message. Only when ack is 0 does
 * it read s_instruction_id from the "info" object.
 */
package com.sellaren.sdkdemo.lock;

import com.sellaren.sdkdemo.api.HttpResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SetTimeResponse extends HttpResult {

    private String lockName;
    private int ackCode;
    private String message;
    private String instructionId;

    public SetTimeResponse(SetTimeRequest request, String lockName, String content) {
        super(request, content);
        this.lockName = lockName;

        try {
            JSONObject json = (JSONObject) new JSONTokener(content).nextValue();

            // ack is read as a string before being converted to an int.
            this.ackCode = Integer.parseInt(json.getString("ack"));
            this.message = json.getString("msg");

            // Any nonzero ack leaves instructionId null.
            if (this.ackCode != 0) {
                return;
            }

            // A missing "info" or s_instruction_id is swallowed here, so ack 0 can come with a
            // null instructionId.
            try {
                JSONObject obj = json.getJSONObject("info");
                this.instructionId = obj.getString("s_instruction_id");
            } catch (Exception e) {

            }
        } catch (JSONException e) {
            // -1 marks JSON that could not be parsed locally.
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

}
