package com.seltatra.commons.exception;

import java.io.IOException;

/** A file operation failed because the disk is full. */
public class DiskNoSpaceException extends IOException {
    /**
     * An IOException, so any handler catching IOException also sees a full disk.
     */
    public DiskNoSpaceException(String message) {
        super(message);
    }
}
