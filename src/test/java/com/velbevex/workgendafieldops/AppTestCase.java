package com.velbevex.workgendafieldops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevex.workgendafieldops.model.Workgenda;
import com.velbevex.workgendafieldops.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubRpcServer;

/**
 * Runs each test against a fresh stub RPC server, with nobody logged in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected StubRpcServer server;

    @Before
    public void startServer() throws Exception {
        server = StubRpcServer.start();
        // The settings are one object for the whole JVM, which outlives a test's application
        Settings.getInstance().clear().setCompanyShortName(null);
        Settings.getInstance().save();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Lets the UI thread run, animations included, until done holds; requests run on threads of
     * their own meanwhile.
     */
    public static void await(BooleanSupplier done) {
        long timeout = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > timeout) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The app as it starts again for a user who logged in before.
     */
    protected MainActivity startLoggedIn(String username, String password) throws Exception {
        Settings settings = Settings.getInstance();
        settings.setCompanyShortName("acme");
        settings.setUsername(username);
        settings.setPassword(password);
        assertEquals(200, Workgenda.updateProfile());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The texts of the views shown, in order, an empty field by its hint.
     */
    public static String screen(View view) {
        StringBuilder text = new StringBuilder();
        if (!view.isShown()) {
            return "";
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence shown = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (shown != null && shown.length() > 0) {
                text.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(screen(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
