package com.brinedor.analysist.getuuid;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Stand-in for the maker's analytics library (served by no registry): an id of this installation,
 * made once and kept in a file of the app.
 */
public final class Installation {
    private static final String FILE_NAME = "INSTALLATION";

    private Installation() {
    }

    public static synchronized String id(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        try {
            if (!file.exists()) {
                Files.write(file.toPath(),
                        UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
            }
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
