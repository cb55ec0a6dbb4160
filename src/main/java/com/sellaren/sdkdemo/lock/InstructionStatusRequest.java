package com.sellaren.sdkdemo.lock;

import com.sellaren.sdkdemo.api.HttpRequest;
import com.sellaren.sdkdemo.api.HttpResult;
import com.sellaren.sdkdemo.api.ServerConfig;

import org.json.JSONObject;

/**
 * GET on the instruction endpoint. The id is not in the URL; it is carried only as instruction_id
 * in getContent.
 */
public class InstructionStatusRequest extends HttpRequest {

    private String instructionId;

    public InstructionStatusRequest(String instructionId) {
        super(0, "GET");
        url = "https://" + ServerConfig.getHost() + "/ilocks/api/apps/v1/instruction";
        this.instructionId = instructionId;
    }

    @Override
    public String getContent() {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("instruction_id", instructionId);
            return jsonObj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when building the JSON throws.
        return null;
    }

    @Override
    public HttpResult parseResponse(String responseBody) {
        return new InstructionStatusResponse(this, responseBody);
    }

}
