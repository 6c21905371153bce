/*
 * Stand-in for the Answers analytics service (Fabric), written for this project.
 * It sends nothing: events are dropped and nothing is kept.
 */
package com.crashlytics.android.answers;

/** No-op Answers. */
public class Answers {

    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    /** Always returns the same inert instance, whether or not Fabric was started. */
    public static Answers getInstance() {
        return INSTANCE;
    }

    /** Drops the event: nothing is sent or stored. Safe with null. */
    public void logCustom(CustomEvent event) {
    }
}
