/*
 * Lets the host app supply the current user context whenever it is asked for.
 */
package com.beldero.android.sdk;

public interface MrqDataProvider {
    MrqUserContext currentUserContext();
}
