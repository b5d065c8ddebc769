package com.velbevex.workgendafieldops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import com.velbevex.workgendafieldops.model.Workgenda;
import com.velbevex.workgendafieldops.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubkeystore.AndroidKeyStore;
import stubserver.StubRpcServer;

/**
 * Runs each test against a fresh stub RPC server, with nobody logged in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected StubRpcServer server;

    @Before
    public void startServer() throws Exception {
        AndroidKeyStore.install();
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
     * The user grants what the screen asked for last, in the dialog that the request opened.
     */
    public static void grantRequested(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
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

    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        return fragment(activity.getSupportFragmentManager(), type);
    }

    /**
     * The fragment of the type that shows, in the manager or nested in one of its fragments.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return (T) fragment;
            }
            T nested = fragment(fragment.getChildFragmentManager(), type);
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

    /**
     * The row of a list that shows the text.
     */
    public static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (screen(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The message of the dialog on screen, or null.
     */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message != null ? message.getText().toString() : null;
    }

    /**
     * A picture of the QR code of the text, for the stand-in camera.
     */
    public static Bitmap qrCode(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            int[] pixels = new int[240 * 240];
            for (int y = 0; y < 240; y++) {
                for (int x = 0; x < 240; x++) {
                    pixels[y * 240 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, 240, 0, 0, 240, 240);
            return bitmap;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
