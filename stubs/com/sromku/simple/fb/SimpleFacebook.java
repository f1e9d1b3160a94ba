/*
 * Stand-in for com.sromku.simple.fb.SimpleFacebook (a Facebook sign-in and sharing library). Facebook
 * sign-in is not rebuilt: this stand-in never starts a login or share flow, so no activity result
 * is ever its own and onActivityResult leaves every result to the activity.
 */
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

public class SimpleFacebook {

    private static SimpleFacebook instance;

    private SimpleFacebook() {
    }

    public static SimpleFacebook getInstance(Activity activity) {
        if (instance == null) {
            instance = new SimpleFacebook();
        }
        return instance;
    }

    /** Returns whether the result belonged to a Facebook flow: never, here. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
