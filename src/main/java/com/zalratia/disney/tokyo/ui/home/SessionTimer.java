package com.zalratia.disney.tokyo.ui.home;

/**
 * A timer holding a count and the time it was started.
 */
public class SessionTimer {

    public static SessionTimer getInstance() {
        return InstanceHolder.INSTANCE;
    }

    static final class InstanceHolder {
        static SessionTimer INSTANCE = new SessionTimer();
    }

    private SessionTimer() {
    }

    /**
     * Used by detach to copy the running session.
     */
    private SessionTimer(int count, long startTime) {
        this.count = count;
        this.startTime = startTime;
    }

    private int count;
    private long startTime;

    public int getCount() {
        return count;
    }

    public long getElapsed() {
        return System.currentTimeMillis() - startTime;
    }

    public void start(int count) {
        this.count = count;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Detach current session.
     *
     * @return the session
     */
    public SessionTimer detach() {
        // Returns the session as it was and resets this one, so isActive is false until start is
        // called again.
        SessionTimer session = new SessionTimer(count, startTime);
        count = 0;
        startTime = 0;
        return session;
    }

    public boolean isActive() {
        // A zero count means no session; a start time in the future, e.g. after the clock moved
        // back, also counts as inactive.
        return count != 0 && getElapsed() >= 0;
    }
}
