/*
 * A singleton that writes engine error reports to the error log under the tag Gaia.ErrorReporter,
 * with the type and the extras bundle in the message.
 */
package com.seltatra.gaia.client.report;

import android.os.Bundle;

import com.seltatra.gaia.GaiaHelper;
import com.seltatra.gaia.helper.utils.LogUtils;

/** Reports errors of the engine: each report is written to the log under its type. */
public final class ErrorReporter {

    private static final String TAG = GaiaHelper.getTag(ErrorReporter.class);
    private static final ErrorReporter sInstance = new ErrorReporter();

    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        return sInstance;
    }

    public void report(Throwable e, String type, Bundle extras) {
        LogUtils.error(TAG, "[" + type + "] " + extras, e);
    }

    /**
     * Folds package and process into the type text: type crash, pkg a.b and process a.b:x log as
     * [crash pkg=a.b process=a.b:x] followed by the extras.
     */
    public void reportError(Throwable e, String pkg, String process, String type, Bundle extras) {
        report(e, type + " pkg=" + pkg + " process=" + process, extras);
    }
}
