/*
 * Stand-in for the sign-in and analytics service's SDK, which needs a registered app id. It does
 * nothing.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
