/*
 * Server reply listing devices, with location fields, a paging cursor and hasMore, and a token
 * alongside BaseResponse's fields.
 */
package com.dorrodex.netapi;

import java.util.ArrayList;

public class DeviceListResponse extends BaseResponse {

    public String token;
    public String city;
    public String country;
    public String region;
    public String cursor;
    public boolean hasMore;
    public ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
}
