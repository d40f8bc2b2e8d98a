// Stand-in for the BuildConfig that Gradle generates for react-native-android-widget: old architecture.
package com.reactnativeandroidwidget;

public final class BuildConfig {
    public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
