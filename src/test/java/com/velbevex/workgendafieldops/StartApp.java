package com.velbevex.workgendafieldops;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (README): the stub RPC server, then the app as a user starts it; prints what the
 * screen shows.
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> true);
        System.out.println("=== Workgenda FieldOps shows ===\n" + screen(activity.getWindow().getDecorView()));
    }
}
