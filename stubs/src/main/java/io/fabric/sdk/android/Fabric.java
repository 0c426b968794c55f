package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric SDK (a crash-report and analytics service, served by no registry): keeps
 * the kits it was started with and sends nothing anywhere.
 */
public class Fabric {
    private static Fabric singleton;

    private final Kit[] kits;
    private final boolean debuggable;

    private Fabric(Kit[] kits, boolean debuggable) {
        this.kits = kits;
        this.debuggable = debuggable;
    }

    public static Fabric with(Fabric fabric) {
        // Each call replaces it; the real Fabric keeps only the first.
        singleton = fabric;
        return fabric;
    }

    public static class Builder {
        private Kit[] kits = new Kit[0];
        private boolean debuggable;

        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            this.kits = kits;
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(kits, debuggable);
        }
    }
}
