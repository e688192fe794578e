/*
 * Stand-in for the ad-wall service's client, which no package registry serves. It has only the
 * members that the app calls and opens no ad screen.
 */
package net.app_c.cloud.sdk;

import android.app.Activity;

public class AppCCloud {

    public final Ad Ad = new Ad();

    public AppCCloud(Activity activity) {
    }

    public AppCCloud start() {
        return this;
    }

    public void finish() {
    }

    public class Ad {

        public void callWebActivity() {
        }
    }
}
