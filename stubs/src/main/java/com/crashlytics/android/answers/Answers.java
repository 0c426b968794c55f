package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

/** Stand-in for the Answers analytics kit of Fabric (served by no registry): sends nothing. */
public class Answers extends Kit {
}
