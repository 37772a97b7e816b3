/*
 * Stand-in for the analytics service's event logger, which needs a registered app id. It does
 * nothing.
 */
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

    public static void activateApp(Application application) {
    }
}
