package com.brinedor.analysist.getuuid;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the maker's analytics library (served by no registry): an id of the device, the
 * same for every app that asks, derived from the device's ANDROID_ID (or, without one, from the
 * installation id).
 */
public final class UniversalID {

    private UniversalID() {
    }

    public static String getUniversalID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String seed = androidId == null ? Installation.id(context) : androidId;
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
