/*
 * Callback that receives a parsed BaseResponse together with the raw body bytes.
 */
package com.dorrodex.bluecarkey;

import com.dorrodex.netapi.BaseResponse;

interface ResponseCallback {
    void onResponse(BaseResponse response, byte[] body);
}
