/*
 * Tracks one package's install progress and is sent between the side doing the work and the side
 * watching it as a parcelable. The worker enters each stage with setProgresses and moves progress
 * within it. The watcher copies a received report into its own object with updProgress, which
 * leaves its package name alone. proceedEnd flags that the install has ended.
 */
package com.seltatra.gaia.remote;

import android.os.Parcel;
import android.os.Parcelable;

/** Progress (0..1) of one package's install: the current stage's slice and its time estimate. */
public class GInstallProgress implements Parcelable {
    private String pkgName;
    private float progress;
    private float stageStart;
    private float stageEnd;
    private long estimatedTime;
    private boolean proceedEnd;

    public GInstallProgress() {
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public boolean isProceedEnd() {
        return proceedEnd;
    }

    public void setProceedEnd(boolean proceedEnd) {
        this.proceedEnd = proceedEnd;
    }

    /** Enters a stage covering start..end, estimated to take estimatedTime ms. */
    public void setProgresses(float start, float end, long estimatedTime, boolean moveToStart) {
        this.stageStart = start;
        this.stageEnd = end;
        this.estimatedTime = estimatedTime;
        if (moveToStart) {
            this.progress = start;
        }
    }

    /**
     * Clears the numbers and the end flag but keeps pkgName, so the object can be reused for the
     * same package.
     */
    public void reset() {
        progress = stageStart = stageEnd = 0;
        estimatedTime = 0;
        proceedEnd = false;
    }

    /** Takes the progress reported by the side that does the work. */
    public void updProgress(GInstallProgress p) {
        // Every field but pkgName is copied.
        progress = p.progress;
        stageStart = p.stageStart;
        stageEnd = p.stageEnd;
        estimatedTime = p.estimatedTime;
        proceedEnd = p.proceedEnd;
    }

    @Override
    public String toString() {
        return pkgName + ": " + progress + " [" + stageStart + ", " + stageEnd + "] ended=" + proceedEnd;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pkgName);
        dest.writeFloat(progress);
        dest.writeFloat(stageStart);
        dest.writeFloat(stageEnd);
        dest.writeLong(estimatedTime);
        dest.writeInt(proceedEnd ? 1 : 0);
    }

    public static final Creator<GInstallProgress> CREATOR = new Creator<GInstallProgress>() {
        @Override
        public GInstallProgress createFromParcel(Parcel in) {
            // Fields are read back in the order writeToParcel wrote them.
            GInstallProgress p = new GInstallProgress();
            p.pkgName = in.readString();
            p.progress = in.readFloat();
            p.stageStart = in.readFloat();
            p.stageEnd = in.readFloat();
            p.estimatedTime = in.readLong();
            p.proceedEnd = in.readInt() != 0;
            return p;
        }

        @Override
        public GInstallProgress[] newArray(int size) {
            return new GInstallProgress[size];
        }
    };
}
