package com.quarara.simplyaandroidcloud;

import com.google.firebase.FirebaseApp;

/** Robolectric runs no content provider before the Application: this does Firebase's init provider's part. */
public class TestCombiTablet extends CombiTablet {
    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
