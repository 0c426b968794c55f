package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/** Stand-in for the Crashlytics crash-report kit of Fabric (served by no registry): reports nothing. */
public class Crashlytics extends Kit {
}
