package com.peldemex;

import com.facebook.soloader.SoLoader;

/** The app's own Application, with SoLoader in test mode: the JVM has no native library folder. */
public class TestApplication extends MainApplication {
    @Override
    public void onCreate() {
        // Test mode must be on before super.onCreate calls SoLoader.init.
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
