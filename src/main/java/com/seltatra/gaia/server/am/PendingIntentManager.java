package com.seltatra.gaia.server.am;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.UUID;

/** Guest PendingIntent records by uuid and by the host PendingIntent's target binder. */
final class PendingIntentManager {

    private final HashMap<String, PendingIntentRecord> byUuid = new HashMap<>();
    private final HashMap<IBinder, PendingIntentRecord> byTarget = new HashMap<>();

    synchronized PendingIntentRecord createRecord(int type, int vuserId, String packageName, String resultWho, int requestCode,
                                                  Intent[] intents, String[] resolvedTypes, int flags) {
        PendingIntentRecord r = new PendingIntentRecord(UUID.randomUUID().toString(), type, vuserId, packageName, intents);
        byUuid.put(r.getUuid(), r);
        return r;
    }

    synchronized void addPendingIntent(String uuid, String packageName, IBinder target, PendingIntent pendingIntent) {
        PendingIntentRecord r = byUuid.get(uuid);
        if (r != null) {
            r.target = target;
            byTarget.put(target, r);
        }
    }

    synchronized PendingIntentRecord getRecord(IBinder target) {
        return byTarget.get(target);
    }

    synchronized PendingIntentRecord getRecordByKey(String uuid) {
        return byUuid.get(uuid);
    }

    synchronized void removeRecord(IBinder target) {
        PendingIntentRecord r = byTarget.remove(target);
        if (r != null) {
            byUuid.remove(r.getUuid());
        }
    }

    synchronized void addPendingIntentSend(IBinder target, Intent fillIntent, String resolvedType, IBinder resultTo, String resultWho,
                                           int resultCode, int flagsMask, int flagsValues, Bundle options) {
        PendingIntentRecord r = byTarget.get(target);
        if (r != null) {
            r.sendInfo = new PendingIntentRecord.SendInfo(fillIntent, resolvedType, resultTo, resultWho, resultCode, flagsMask, flagsValues, options);
        }
    }

    synchronized PendingIntentRecord.SendInfo getSendInfo(IBinder target) {
        PendingIntentRecord r = byTarget.get(target);
        return r != null ? r.sendInfo : null;
    }

    synchronized PendingIntentRecord.SendInfo getSendInfoByUuid(String uuid) {
        PendingIntentRecord r = byUuid.get(uuid);
        return r != null ? r.sendInfo : null;
    }
}
