/*
 * Holds the five parts of a context update unchanged from construction, for MrqJsonWriter to write
 * as one JSON object. The client id is always written, while a null push id is left out of the
 * output entirely.
 */
package com.beldero.android.sdk;

/**
 * <p>
 * An immutable object containing the client, push, device, location and user context information sent in a
 * context update.
 * </p>
 * 
 */
class MrqContextUpdateRequest {

    private final String clientId;
    private final String pushId;
    private final MrqDevice device;
    private final MrqDeviceLocation location;
    private final MrqUserContext userContext;

    /**
     * Stores every argument as given without checks, so any of them may be null. The writer then
     * emits a JSON null for it or, for the push id, omits the key.
     */
    public MrqContextUpdateRequest(String clientId, String pushId, MrqDevice device, MrqDeviceLocation location,
            MrqUserContext userContext) {
        
        this.clientId = clientId;
        this.pushId = pushId;
        this.device = device;
        this.location = location;
        this.userContext = userContext;
    }

    public String getClientId() {
        return clientId;
    }
    
    public String getPushId() {
        return pushId;
    }

    public MrqDevice getDevice() {
        return device;
    }

    public MrqDeviceLocation getLocation() {
        return location;
    }

    public MrqUserContext getUserContext() {
        return userContext;
    }
}
