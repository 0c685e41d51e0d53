/*
 * Stand-in for the maker's tracker library (com.wakoopa.pokey), which is not served: the callbacks
 * through which the stand-in Tracker answers registration.
 */
package com.wakoopa.pokey;

public interface TrackerEventListener {
    void acceptedUserAgreement();

    void hasAccepted(boolean hasAccepted);

    void registered(String participantId);

    void registeredByPincode(String participantId, Tracker.DeviceTypes deviceType, Tracker.UsageTypes usageType);

    void registeredDevices(boolean smartphone1, boolean smartphone2, boolean tablet1, boolean tablet2);

    void error(String msg, String detail);
}
