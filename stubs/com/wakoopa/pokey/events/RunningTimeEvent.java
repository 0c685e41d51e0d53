/*
 * Stand-in for the maker's tracker library (com.wakoopa.pokey), which is not served: posted on
 * EventBus by TrackerService each second while the tracker runs.
 */
package com.wakoopa.pokey.events;

public class RunningTimeEvent {
    private final long runningTime;

    public RunningTimeEvent(long runningTime) {
        this.runningTime = runningTime;
    }

    /**
     * Seconds since the tracker started running.
     */
    public long getRunningTime() {
        return runningTime;
    }
}
