package com.seltatra.gaia.client.stub;

/** A registered broadcast receiver. */
interface GuestIntentReceiver {
    void performReceive(in Intent intent, int resultCode, String data, in Bundle extras, boolean ordered, boolean sticky, int sendingUser);
}
