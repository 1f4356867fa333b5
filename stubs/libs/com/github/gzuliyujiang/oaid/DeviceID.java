// Stand-in for the OAID library (com.github.gzuliyujiang.oaid), which no registry serves. The real
// one asks a phone vendor's identifier service; this one answers from what the device itself has,
// its Settings.Secure.ANDROID_ID.
package com.github.gzuliyujiang.oaid;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public final class DeviceID {
    private DeviceID() {}

    private static String androidId(Context context) {
        if (context == null) return null;
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Supported when there is a context and the device has an identifier to give. */
    public static boolean supportedOAID(Context context) {
        return !TextUtils.isEmpty(androidId(context));
    }

    public static void getOAID(Context context, IGetter getter) {
        String id = androidId(context);
        if (TextUtils.isEmpty(id)) {
            getter.onOAIDGetError(new IllegalStateException("no device identifier available"));
        } else {
            getter.onOAIDGetComplete(id);
        }
    }
}
