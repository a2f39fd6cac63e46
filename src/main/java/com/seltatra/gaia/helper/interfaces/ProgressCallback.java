/*
 * Receives progress values; FileCompat passes byte counts as Long.
 */
package com.seltatra.gaia.helper.interfaces;

public interface ProgressCallback<T> {
    void onProgress(T value);
}
