/*
 * Plain holder for an update's download url, version, size and timestamp.
 */
package com.dorrodex.netapi;

public class UpdateInfo {

    public String url;
    public String versionName;
    public int versionCode;
    public long size;
    public long timestamp;
}
