package com.seltatra.gaia;

/** Measures the steps of a long operation: each mark tells the time since the previous one. */
public class PerfTracker {
    private final String label;
    private long last;
    private String text;

    public PerfTracker(String label) {
        this.label = label;
    }

    /**
     * Call this before the first mark. Otherwise last is 0 and that mark reports the whole
     * wall-clock time since the epoch.
     */
    public void start() {
        last = System.currentTimeMillis();
    }

    /**
     * Returns this so text() can follow; text stays null until the first mark.
     */
    public PerfTracker mark(String step) {
        long now = System.currentTimeMillis();
        text = label + ": " + step + (now - last) + "ms";
        last = now;
        return this;
    }

    public String text() {
        return text;
    }
}
