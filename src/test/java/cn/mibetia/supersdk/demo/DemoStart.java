/*
 * Starts the app the way its launcher does, with extras taken from system properties, then draws
 * the activity's decor view into a bitmap saved as a PNG. It then prints each visible text view's
 * class and text, walking the view tree depth-first, followed by the latest toast.
 */
package cn.mibetia.supersdk.demo;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zykj.wujin.AppRunner;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): the app as a phone starts it, the Application and then MainActivity from
 * the launcher intent with the extras it reads (-Dapp.id, -Dsign.key, -Dpacket.id, -Ddebug.mode),
 * against the stand-in server. Writes target/screens/main.png and prints what the screen shows.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each extra falls back to its default when the property is unset; debug.mode must parse
        // as an int or Integer.parseInt throws.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra(MainActivity.KEY_APP_ID, System.getProperty("app.id", "10001"))
                .putExtra(MainActivity.KEY_SIGN_KEY, System.getProperty("sign.key", "demo-sign-key"))
                .putExtra(MainActivity.KEY_PACKET_ID, System.getProperty("packet.id", "1"))
                .putExtra(MainActivity.KEY_DEBUG_MODE, Integer.parseInt(System.getProperty("debug.mode", "1")));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        View root = a.getWindow().getDecorView();
        // Sized from the decor view after setup has laid it out; a width or height of 0 would make
        // createBitmap throw.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        new File("target/screens").mkdirs();
        File png = new File("target/screens/main.png");
        try (FileOutputStream o = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("== screen (" + png + ") ==");
        print(root);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Only proves the PNG was written with some bytes, not what it shows.
        assertTrue(png.length() > 0);
    }

    static void print(View v) {
        // A hidden or gone view ends the walk there, so its children are skipped too.
        if (v.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextViews too, so they print as [Button] or [EditText]
        // followed by their text.
        if (v instanceof TextView) System.out.println("[" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
