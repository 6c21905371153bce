/*
 * Stand-in for the Fabric service (host of Crashlytics and Answers), written for this project.
 * It sends nothing.
 */
package io.fabric.sdk.android;

/** Type of the things handed to {@link Fabric.Builder#kits}; it has no behaviour. */
public abstract class Kit {
}
