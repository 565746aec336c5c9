/*
 * Adds JSON helpers to WebServiceUtil for the data services. They read a reply's Result and OutMsg
 * fields, or one named field, and log parse errors instead of throwing them.
 */
package com.welvoto.core.data;

import android.util.Log;

import com.welvoto.core.WebServiceUtil;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ServiceBase extends WebServiceUtil {

    public ResponseResult jsonDeserialize(String json) {
        ResponseResult responseResult = null;
        try {
            // The object is created before parsing, so a failure still returns a non-null
            // ResponseResult. Only fields set before the failing step hold values from the JSON.
            responseResult = new ResponseResult();
            JSONTokener jsonParser = new JSONTokener(json);
            JSONObject result = (JSONObject) jsonParser.nextValue();
            responseResult.setResult(result.getString("Result"));
            responseResult.setOutMsg(result.getString("OutMsg"));
        } catch (Exception ex) {
            Log.i("jsonDeserialize", "异常：" + ex.toString());
        }

        return responseResult;
    }


    public String getJsonParam(String json, String param) {
        String resultValue = null;
        try {
            JSONTokener jsonParser = new JSONTokener(json);
            JSONObject result = (JSONObject) jsonParser.nextValue();
            // Returns null when the text is not a JSON object or lacks the field.
            resultValue = result.getString(param);
        } catch (Exception ex) {
            Log.i("getJsonParam", "异常：" + ex.toString());
        }

        return resultValue;
    }
}
