package io.fabric.sdk.android;

/**
 * Stand-in for the Fabric SDK (a crash-report and analytics service, served by no registry): a
 * service that Fabric starts.
 */
public abstract class Kit {
}
