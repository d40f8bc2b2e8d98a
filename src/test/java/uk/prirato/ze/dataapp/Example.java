package uk.prirato.ze.dataapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Plays React Native's part, which can't run here: calls the module as JS would and prints what reaches JS. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        AppTest rn = new AppTest();
        rn.start("example-access-key");
        AppTest.loud = true;
        AppTest.until(() -> rn.js.size() > 0);
        AppTest.say("what is on my screen");
        rn.module.resume();
        rn.module.startConversation(false);
        AppTest.until(() -> true);
        AppTest.say("tell me more");
        rn.module.pauseConversation();
        rn.module.resumeConversation();
        rn.module.stopConversation();
        rn.module.stop();
        rn.service.destroy();
        rn.js.forEach(System.out::println);
    }
}
