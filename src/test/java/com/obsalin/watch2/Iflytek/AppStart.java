/*
 * Runs the app's login flow inside Robolectric. launch builds LoginActivity, and typeLogin feeds
 * key events into its fields and clicks login. awaitMain idles until the screen either starts
 * another Activity or shows a message, then builds MainActivity from that Intent. Waiting
 * everywhere is a loop of main-looper idles and short TestBackend sleeps, bounded to 2000 rounds.
 * collectTexts gathers a view tree's visible texts so tests can check what a screen shows.
 */
package com.obsalin.watch2.Iflytek;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Login.LoginActivity;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The real start, for the tests and the start command: the launcher, the login typed in as a user
 * would, and MainActivity. The stub server is started before the Application, which fetches the
 * feature configs at its start: startServer in a @BeforeClass.
 */
public final class AppStart {

    private AppStart() {
    }

    /**
     * TestBackend.startServer, for a @BeforeClass.
     */
    public static StubServer startServer() {
        return TestBackend.startServer();
    }

    public static LoginActivity launch() {
        // setup() takes the Activity to resumed, the state a user would see.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Types phone and password key by key into their fields and presses the login button.
     */
    public static void typeLogin(LoginActivity login, String phone, String password) {
        type(login, R.id.et_login_phone, phone);
        type(login, R.id.et_login_password, password);
        login.findViewById(R.id.btn_login).performClick();
    }

    private static void type(Activity activity, int fieldId, String text) {
        EditText field = (EditText) activity.findViewById(fieldId);
        // Focus comes first because dispatchKeyEvent delivers keys to the focused view.
        field.requestFocus();
        // Turns the text into the key events a virtual keyboard would send, so input goes through
        // the field's own key handling instead of setText.
        KeyEvent[] keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray());
        for (KeyEvent key : keys) {
            activity.dispatchKeyEvent(key);
        }
        // Fails with the field's actual content if the keys did not produce exactly the text.
        if (!field.getText().toString().equals(text)) {
            throw new AssertionError("typed \"" + field.getText() + "\" instead of \"" + text + "\"");
        }
    }

    /**
     * Idles until the login has ended: MainActivity, set up, when the login opened it; null when
     * the login screen stays with a message.
     */
    public static MainActivity awaitMain(final LoginActivity login) {
        final TextView message = (TextView) login.findViewById(R.id.tv_login_message);
        idleUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // peek leaves the Intent in place so that getNextStartedActivity can take it
                // below.
                return shadowOf(login).peekNextStartedActivity() != null || message.getText().length() > 0;
            }
        });
        Intent next = shadowOf(login).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        // Robolectric only records the start, so the Intent is replayed into a new MainActivity,
        // and idling afterwards runs what its setup posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /**
     * The start with the seed's account, up to MainActivity.
     */
    public static MainActivity startLoggedIn() {
        LoginActivity login = launch();
        typeLogin(login, TestBackend.PHONE, TestBackend.PASSWORD);
        MainActivity main = awaitMain(login);
        // Null means the login stayed on its screen, and the shown message goes into the failure.
        if (main == null) {
            throw new AssertionError("login failed: " + ((TextView) login.findViewById(R.id.tv_login_message)).getText());
        }
        return main;
    }

    /**
     * Lets the watch-list poll that MainActivity starts on resume end before a test changes a
     * watch: an equal request shares a pending one's reply, so the second fetch reads the server
     * after it, and no older reply is left to overwrite the change.
     */
    public static void awaitWatchList() {
        for (int i = 0; i < 2; i++) {
            ApiRequest request = new ApiRequest();
            AppManager.getInstance().getWatchManager().fetchWatchList(request);
            // Each fetch is awaited through TestBackend and must report result code 10000, or the
            // test stops with the code it got.
            if (TestBackend.await(request).resultCode != 10000) {
                throw new AssertionError("watch list: " + request.resultCode);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper, letting the stub server answer, until the condition holds.
     */
    public static void idleUntil(BooleanSupplier condition) {
        // 2000 rounds with 5 ms sleeps bound the wait near ten seconds plus idle time. The
        // condition is checked after each idle, so it can pass in the first round without
        // sleeping.
        for (int i = 0; i < 2000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            TestBackend.sleep(5);
        }
        throw new AssertionError("condition not met");
    }

    /**
     * The texts of the shown TextViews (buttons and fields included) under the view, in order, as
     * they are shown.
     */
    public static void collectTexts(View view, List<String> texts) {
        // A hidden view, and with it its whole subtree, adds nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            // An empty EditText contributes its hint, since that is what shows. A non-empty field
            // with a transformation contributes the transformed text.
            if (text.length() == 0 && view instanceof EditText) {
                text = textView.getHint();
            } else if (textView.getTransformationMethod() != null) {
                // as shown: a password as dots
                text = textView.getTransformationMethod().getTransformation(text, textView);
            }
            // Empty texts and missing hints are skipped.
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited depth-first in index order, so the result follows the tree
            // order.
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
