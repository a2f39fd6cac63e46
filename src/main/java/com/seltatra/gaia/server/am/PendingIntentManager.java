/*
 * Keeps guest PendingIntent records in two maps under one lock. byUuid gets a record when
 * createRecord makes it. byTarget gets it only after addPendingIntent links the uuid to the host
 * PendingIntent's target binder. Every method is synchronized on the manager, so the two maps
 * change together. Send info can be read through either key, so it can be found before a record is
 * linked to a target.
 */
package com.seltatra.gaia.server.am;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

/** Guest PendingIntent records by uuid and by the host PendingIntent's target binder. */
final class PendingIntentManager {

    private final HashMap<String, PendingIntentRecord> byUuid = new HashMap<>();
    private final HashMap<IBinder, PendingIntentRecord> byTarget = new HashMap<>();

    /**
     * The record of an equal request (type, user, package, resultWho, requestCode and the last intent and
     * resolved type), as the platform keys a PendingIntent; FLAG_NO_CREATE makes none, FLAG_CANCEL_CURRENT
     * drops the existing one, FLAG_UPDATE_CURRENT gives it the new intents.
     */
    synchronized PendingIntentRecord createRecord(int type, int vuserId, String packageName, String resultWho, int requestCode,
                                                  Intent[] intents, String[] resolvedTypes, int flags) {
        // Only the last intent and the last resolved type are compared. For example, requests with
        // intents [A, B] and [C, B] match each other.
        Intent intent = last(intents);
        String resolvedType = last(resolvedTypes);
        // A linear scan over every record, so each create costs time in proportion to the number
        // of records.
        for (PendingIntentRecord r : byUuid.values()) {
            Intent other = last(r.intents);
            if (r.type == type && r.vuserId == vuserId && r.requestCode == requestCode && Objects.equals(r.getPackageName(), packageName)
                    && Objects.equals(r.resultWho, resultWho) && Objects.equals(r.resolvedType, resolvedType)
                    && (intent == null ? other == null : intent.filterEquals(other))) {
                // Cancel-current removes the match from both maps and leaves the loop, so a new
                // record is made below. With FLAG_NO_CREATE also set, the old record is dropped
                // and null is returned.
                if ((flags & PendingIntent.FLAG_CANCEL_CURRENT) != 0) {
                    byUuid.remove(r.getUuid());
                    byTarget.remove(r.target, r);
                    break;
                }
                // Only the intents array is replaced. The key fields already matched, so they stay
                // the same.
                if ((flags & PendingIntent.FLAG_UPDATE_CURRENT) != 0) {
                    r.intents = intents;
                }
                return r;
            }
        }
        // This is reached when nothing matched, or after a cancel.
        if ((flags & PendingIntent.FLAG_NO_CREATE) != 0) {
            return null;
        }
        // The new record has no target yet and so is not in byTarget. getRecord and removeRecord
        // cannot find it until addPendingIntent runs.
        PendingIntentRecord r = new PendingIntentRecord(UUID.randomUUID().toString(), type, vuserId, packageName, intents);
        r.resultWho = resultWho;
        r.requestCode = requestCode;
        r.resolvedType = resolvedType;
        byUuid.put(r.getUuid(), r);
        return r;
    }

    /**
     * Returns null for a null or empty array. Two requests that both have no intents then match
     * through the intent == null branch.
     */
    private static <T> T last(T[] array) {
        return array == null || array.length == 0 ? null : array[array.length - 1];
    }

    /**
     * A uuid with no record is ignored without any error.
     */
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

    /**
     * Only records already linked to a target can be found and removed here. The record is then
     * also removed from byUuid.
     */
    synchronized void removeRecord(IBinder target) {
        PendingIntentRecord r = byTarget.remove(target);
        if (r != null) {
            byUuid.remove(r.getUuid());
        }
    }

    /**
     * Each send replaces the stored SendInfo, so only the latest send's arguments are kept. An
     * unknown target is ignored.
     */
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

    /**
     * Looks up by uuid, so it also works for records that have no target yet.
     */
    synchronized PendingIntentRecord.SendInfo getSendInfoByUuid(String uuid) {
        PendingIntentRecord r = byUuid.get(uuid);
        return r != null ? r.sendInfo : null;
    }
}
