/*
 * Stand-in (stubs/): the hidden telephony binder interface of old Android versions, with the three
 * calls PhoneStateBroadcastReceiver makes on API 25 and below. See README.
 */
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall();

    void cancelMissedCallsNotification();

    void showCallScreen();
}
