/*
 * Forwards straight to Application.registerActivityLifecycleCallbacks; the callbacks fire for
 * lifecycle events from then on.
 */
package com.oblevex.justinkey.sdk.util.activitylifecyclecallbackscompat;

import android.app.Application;

public class ApplicationHelper {

    public static void registerActivityLifecycleCallbacks(Application application, Application.ActivityLifecycleCallbacks callbacks) {
        application.registerActivityLifecycleCallbacks(callbacks);
    }
}
