/*
 * Loads the asset configuration at most once per process for code started without the activity,
 * using the loader's two static flags as the guard.
 */
package cn.org.bjca.amiibo.h;

import android.content.Context;

import cn.org.bjca.signet.component.core.config.AppConfigLoader;

/**
 * Loads the asset configuration once per process, for tasks started without the activity.
 */
public class SdkInitializer {

    public static synchronized void init(Context context) {
        if (AppConfigLoader.configLoaded || AppConfigLoader.configLoading) {
            return;
        }
        AppConfigLoader.configLoading = true;
        try {
            AppConfigLoader.loadAssetConfig(context);
            AppConfigLoader.configLoaded = true;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            // The in-progress flag is cleared even on failure, and configLoaded stays false, so a
            // later call tries again.
            AppConfigLoader.configLoading = false;
        }
    }
}
