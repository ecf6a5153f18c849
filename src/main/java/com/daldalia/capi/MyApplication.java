/*
 * Forces the US locale for the whole process when the app starts and again on every configuration
 * change.
 */
package com.daldalia.capi;

import android.app.Application;
import android.content.res.Configuration;

import java.util.Locale;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Both the JVM default and the base context's resources are set, so text formatting and
        // resource lookup use the same locale.
        Locale.setDefault(Locale.US);
        Configuration config = new Configuration(getBaseContext().getResources().getConfiguration());
        config.locale = Locale.US;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        Locale.setDefault(Locale.US);
        // The incoming configuration is copied and rewritten with US, because a change such as a
        // device language switch would otherwise bring back the system locale.
        Configuration newConfig = new Configuration(config);
        newConfig.locale = Locale.US;
        getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
    }
}
