/*
 * Runs the app on demand against an account given on the command line; it checks nothing. The
 * phone and password are read from system properties, the login screen is driven through AppStart,
 * and the test waits until the home screen's address field settles on a real place. show then
 * prints every text on the screen and renders the screen to a PNG. On a failed login it does this
 * for the login screen too, so that screen is captured before the assertion error.
 */
package com.obsalin.watch2.Iflytek;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start command (README "Start"), not part of mvn test:
 * mvn -q -B test -Dtest=StartApp -Dphone=... -Dpassword=...
 * Starts the stub server with its seed, launches the launcher pointed at it, types the phone and
 * password into the login screen and presses login, idles until MainActivity shows the watch's
 * place, prints the texts on the screen and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppStartTestBase {

    @Test
    public void start() throws IOException {
        String phone = System.getProperty("phone");
        String password = System.getProperty("password");
        // Both properties are required: if either is missing, the run fails before any activity is
        // launched.
        if (phone == null || password == null) {
            throw new AssertionError("give the account: -Dphone=... -Dpassword=...");
        }
        LoginActivity login = AppStart.launch();
        AppStart.typeLogin(login, phone, password);
        MainActivity main = AppStart.awaitMain(login);
        // A null from awaitMain is taken to mean the login never left the login screen. That
        // screen is dumped first so the failure can be inspected.
        if (main == null) {
            show(login);
            throw new AssertionError("the login failed and stays on the login screen");
        }
        final TextView address = (TextView) main.findViewById(R.id.tv_address);
        final String parsing = main.getString(R.string.parsing_address);
        final String getting = main.getString(R.string.get_location);
        // The address first reads empty or shows one of two placeholder strings, for parsing the
        // address or getting the location. Idling goes on until it holds some other text.
        AppStart.idleUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                String text = address.getText().toString();
                return text.length() > 0 && !text.equals(parsing) && !text.equals(getting);
            }
        });
        show(main);
    }

    private static void show(Activity activity) throws IOException {
        View screen = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        AppStart.collectTexts(screen, texts);
        System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // The bitmap takes the decor view's current pixel size, which follows from the @Config
        // screen qualifiers. ARGB_8888 keeps full colour and alpha for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        // mkdirs creates target/ when it is missing. FileOutputStream truncates, so each run
        // replaces the previous image.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
