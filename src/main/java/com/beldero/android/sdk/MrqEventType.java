/*
 * Lists the kinds of event an MrqEvent can carry; the writer sends the constant's name, such as
 * "FLIGHT".
 */
package com.beldero.android.sdk;

public enum MrqEventType {
    FLIGHT, HOTEL;
}
