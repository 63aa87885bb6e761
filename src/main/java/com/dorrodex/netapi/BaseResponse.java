/*
 * Common reply envelope: code and message come from the JSON "code" and "msg" keys, and null or
 * empty input leaves code at 1.
 */
package com.dorrodex.netapi;

import com.dorrodex.utils.JsonHelper;

public class BaseResponse {

    public int code = 1;
    public String message;
    public String data;

    public BaseResponse() {}

    public BaseResponse(String json) {
        if (json != null && json.length() != 0) {
            JsonHelper jsonHelper = new JsonHelper(json);
            code = jsonHelper.getIntOrDefault("code", 1999);
            message = jsonHelper.getString("msg");
        }
    }
}
