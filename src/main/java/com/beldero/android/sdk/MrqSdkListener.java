/*
 * Callback for activities that receive the SDK instance when they are created.
 */
package com.beldero.android.sdk;

public interface MrqSdkListener {

    void onMrqSdkListenerActivityCreated(MrqSdk initializedMrqSdk);
}
