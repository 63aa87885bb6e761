/*
 * Lists the kinds of event that EventDispatcher hands to listeners.
 */
package com.dorrodex.bluecarkey;

/**
 * 本类声明：EventType各种类型
 */
public enum EventType {
    BROADCAST, DEVICE_STATUS, DEVICE_DELETE, DEVICE_ADD, DEVICE_UPDATE, LOGOUT, LOGIN, DEVICE_RESET
}
