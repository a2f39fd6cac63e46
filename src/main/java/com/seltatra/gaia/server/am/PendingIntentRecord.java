/*
 * Holds one guest PendingIntent request. The uuid, type, user and package are fixed when it is
 * made. PendingIntentManager sets or changes the other fields later: intents on
 * FLAG_UPDATE_CURRENT, target once the record is linked, and sendInfo on each send. SendInfo is an
 * unchanging record of one send's arguments.
 */
package com.seltatra.gaia.server.am;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/** A guest PendingIntent: what the guest asked for, and the last send's info. */
public class PendingIntentRecord {

    final int type;
    final int vuserId;
    private final String uuid;
    private final String packageName;
    /**
     * The array passed in is stored as is, not copied. getIntents returns this same array.
     */
    Intent[] intents;
    String resultWho;
    int requestCode;
    String resolvedType;
    /**
     * Null until PendingIntentManager.addPendingIntent links the record.
     */
    IBinder target;
    /**
     * Null before the first send, then replaced by each later send.
     */
    SendInfo sendInfo;

    PendingIntentRecord(String uuid, int type, int vuserId, String packageName, Intent[] intents) {
        this.uuid = uuid;
        this.type = type;
        this.vuserId = vuserId;
        this.packageName = packageName;
        this.intents = intents;
    }

    public String getUuid() {
        return uuid;
    }

    public String getPackageName() {
        return packageName;
    }

    public Intent[] getIntents() {
        return intents;
    }

    /** What a send of the PendingIntent added: fill-in intent, result target, flags, options. */
    public static class SendInfo {
        public final Intent fillIntent;
        public final String resolvedType;
        public final IBinder resultTo;
        public final String resultWho;
        public final int resultCode;
        public final int flagsMask;
        public final int flagsValues;
        public final Bundle options;

        SendInfo(Intent fillIntent, String resolvedType, IBinder resultTo, String resultWho, int resultCode, int flagsMask, int flagsValues, Bundle options) {
            this.fillIntent = fillIntent;
            this.resolvedType = resolvedType;
            this.resultTo = resultTo;
            this.resultWho = resultWho;
            this.resultCode = resultCode;
            this.flagsMask = flagsMask;
            this.flagsValues = flagsValues;
            this.options = options;
        }
    }
}
