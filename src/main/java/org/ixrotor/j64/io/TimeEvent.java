package org.ixrotor.j64.io;

/**
 * Event executed at an absolute time; events are ordered by that time.
 *
 */
public abstract class TimeEvent implements Comparable<TimeEvent> {

    private boolean scheduled = false;
    protected long time = 0;

    /**
     * Compares instead of subtracting so very distant times cannot overflow; equal times compare
     * as 0.
     */
    @Override
    public int compareTo(TimeEvent t) {
        if (time < t.time) {
            return -1;
        }
        if (time > t.time) {
            return 1;
        }
        return 0;
    }

    public abstract void execute(long delta);

    /**
     * Creates a timer event for the given time.
     *
     * @param time absolute time for execution
     */
    public TimeEvent(long time) {
        this.time = time;
    }

    /**
     * True if the event is scheduled for execution.
     *
     * @return true if the event is scheduled for execution.
     */
    public boolean isScheduled() {
        return scheduled;
    }

    /**
     * Tell whether the event has been scheduled.
     *
     * @param scheduled
     */
    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    /**
     * Set absolute time for execution
     *
     * @param time
     */
    public void setTime(long time) {
        // Changing the time alters the ordering, so an event held in a sorted collection should be
        // taken out before and put back after.
        this.time = time;
    }

    /**
     * Gets the scheduled absolute moment for execution
     *
     * @return time
     */
    public long getTime() {
        return time;
    }
}
