package uk.prirato.ze.dataapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Plays React Native's part in AppTest's session and prints what reached JS. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        AppTest reactNative = new AppTest();
        reactNative.session();
        reactNative.js.forEach(System.out::println);
    }
}
