/*
 * Acts as the app's Application: it gives React Native a host with developer support off and a
 * fixed list of native packages, and gives WorkManager a default configuration through
 * Configuration.Provider.
 */
package uk.prirato.ze.dataapp;

import android.app.Application;

import androidx.work.Configuration;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.reactnativeandroidwidget.AndroidWidgetPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication, Configuration.Provider {

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // AppTest takes the package at index 2 of this list as WakeWordPackage, so adding or
            // reordering packages ahead of it breaks that test.
            return Arrays.asList(new MainReactPackage(), new AndroidWidgetPackage(), new WakeWordPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    // For WorkManager, which runs the widget's JS task.
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
