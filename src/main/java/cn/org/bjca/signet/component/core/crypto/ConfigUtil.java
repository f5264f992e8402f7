/*
 * Reads and writes the SDK's string settings in one private preferences file named signet_config,
 * which HttpClient reads for its server base URLs.
 */
package cn.org.bjca.signet.component.core.crypto;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, in one SharedPreferences file. A missing key reads as "".
 */
public class ConfigUtil {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("signet_config", Context.MODE_PRIVATE);
    }

    public static String getValue(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    public static void setValue(Context context, String key, String value) {
        // commit() writes synchronously, so the value is stored before this returns and a getValue
        // that follows sees it.
        preferences(context).edit().putString(key, value).commit();
    }
}
