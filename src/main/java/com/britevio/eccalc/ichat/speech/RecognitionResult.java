package com.britevio.eccalc.ichat.speech;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON params of an "asr.partial" or "asr.finish" event: results_recognition (the candidate
 * texts, best first), result_type ("partial_result", "final_result" or "nlu_result", the last
 * carrying its text in the event's bytes), origin_result, and for a failed finish error,
 * sub_error and desc.
 */
public class RecognitionResult {
    private static final String TYPE_PARTIAL = "partial_result";
    private static final String TYPE_FINAL = "final_result";
    private static final String TYPE_TEXT = "nlu_result";

    private String origalJson;
    private String[] results;
    private String resultType;
    private String origalResult;
    private int error = -1;
    private int subError = -1;
    private String description;

    /** Text that is no JSON object gives a result with no type, no results and no error. */
    public static RecognitionResult parse(String jsonStr) {
        RecognitionResult result = new RecognitionResult();
        result.origalJson = jsonStr;
        if (jsonStr == null) {
            return result;
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            result.error = json.optInt("error", -1);
            result.subError = json.optInt("sub_error", -1);
            result.description = json.optString("desc", null);
            result.resultType = json.optString("result_type", null);
            result.origalResult = json.optString("origin_result", null);
            JSONArray array = json.optJSONArray("results_recognition");
            if (array != null) {
                result.results = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    result.results[i] = array.getString(i);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** An error code of 0 or absent (-1) means no error. */
    public boolean hasError() {
        return error > 0;
    }

    public boolean isPartialResult() {
        return TYPE_PARTIAL.equals(resultType);
    }

    public boolean isFinalResult() {
        return TYPE_FINAL.equals(resultType);
    }

    public boolean isTextResult() {
        return TYPE_TEXT.equals(resultType);
    }

    public String[] getResults() {
        return results;
    }

    public int getError() {
        return error;
    }

    public int getSubError() {
        return subError;
    }

    public String getDescription() {
        return description;
    }

    public String getOrigalJson() {
        return origalJson;
    }

    public String getOrigalResult() {
        return origalResult;
    }
}
