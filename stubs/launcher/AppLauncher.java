package standin;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valmelin.live.weather.forecast.widget.network.UrlBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README: "Start"): starts the stand-in server, launches the app as the device
 * would (see {@link Device}) until it settles, taps the views whose id names the property "taps"
 * lists (comma-separated) in turn, then prints the visible texts of the screen and writes a picture
 * of its window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        UrlBuilder.baseUrl = "http://127.0.0.1:" + StandInServer.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            Device.launchApp();
            Activity current = Device.settle();
            for (String id : System.getProperty("taps", "").split(",")) {
                if (id.trim().isEmpty()) {
                    continue;
                }
                View view = current.findViewById(app.getResources().getIdentifier(id.trim(), "id", app.getPackageName()));
                System.out.println("tap " + id + (view == null ? ": not on the screen" : ""));
                if (view != null) {
                    view.performClick();
                    current = Device.settle();
                }
            }
            show(current);
        } finally {
            StandInServer.stop();
        }
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("screen of " + activity.getClass().getSimpleName() + ":");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + file.getAbsolutePath());
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
