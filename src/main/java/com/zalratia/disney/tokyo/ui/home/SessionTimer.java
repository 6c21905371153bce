package com.zalratia.disney.tokyo.ui.home;

/**
 * A timer holding the screen last opened and the time it was opened.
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
    private SessionTimer(int screen, long startTime) {
        this.screen = screen;
        this.startTime = startTime;
    }

    private int screen;
    private long startTime;

    public int getScreen() {
        return screen;
    }

    public long getElapsed() {
        return System.currentTimeMillis() - startTime;
    }

    public void start(int screen) {
        this.screen = screen;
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
        SessionTimer session = new SessionTimer(screen, startTime);
        screen = 0;
        startTime = 0;
        return session;
    }

    public boolean isActive() {
        // A zero screen means no session; a start time in the future, e.g. after the clock moved
        // back, also counts as inactive.
        return screen != 0 && getElapsed() >= 0;
    }
}
