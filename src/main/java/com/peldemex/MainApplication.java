/*
 * Sets up React Native for the app. Each Application gets one ReactNativeHost, and
 * getReactNativeHost returns it. Its package list gives React the core modules, the splash screen
 * module and an inline package whose only native module is RNPurchaseManager. onCreate prepares
 * SoLoader for React's native libraries.
 */
package com.peldemex;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.SoLoader;
import com.peldemex.inapppurchase.RNPurchaseManager;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // False turns React Native's developer support off, so the bundle packaged with the app runs
      // instead of one from a dev server.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.<ReactPackage>asList(
          new MainReactPackage(),
          new SplashScreenReactPackage(),
          new ReactPackage() {
            @Override
            public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
              // Each call builds a new RNPurchaseManager for the context it is given.
              return Collections.<NativeModule>singletonList(new RNPurchaseManager(reactContext));
            }

            @Override
            public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
              // This package adds no view managers.
              return Collections.emptyList();
            }
          });
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    SoLoader.init(this, /* native exopackage */ false);
  }
}
