package com.privizo.util;

import android.content.Context;

import java.util.UUID;

public final class TokenUtils {

    /**
     * A new random token for a client that has none yet.
     */
    public static String generateToken(Context context) {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
