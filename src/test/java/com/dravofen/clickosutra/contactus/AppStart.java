/*
 * Robolectric run that launches the app, optionally against a server named by a system property,
 * and selects each action bar tab in turn. For each tab it renders the window's decor view into a
 * bitmap and writes it to a PNG named by tab position and title. Native graphics mode makes the
 * drawing produce real pixels, and the qualifiers fix the screen at 480 by 800 dp.
 */
package com.dravofen.clickosutra.contactus;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: launches the app, selects each tab and saves a PNG of each screen under target/screens/.
 * Run by name: mvn -B test -Dtest=AppStart [-Dhelplines.server=http://127.0.0.1:8080]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        String server = System.getProperty("helplines.server");
        // Without the property the app keeps its built-in server URLs.
        if (server != null && !server.isEmpty()) {
            AppTestSupport.pointAtServer(server);
        }
        TabViewActivity activity = AppTestSupport.startApp();
        ActionBar actionBar = activity.getActionBar();
        File screens = new File("target/screens");
        screens.mkdirs();
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            actionBar.getTabAt(i).select();
            Bitmap bitmap = null;
            // The pager scrolls to the tab as it is drawn: draw until the scroll is done.
            for (int frame = 0; frame < 20; frame++) {
                // Each frame advances the main looper by 50 ms, so 20 frames give one second of
                // simulated time. Only the last bitmap is saved.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                bitmap = draw(activity.getWindow().getDecorView());
            }
            // For example, the tab at index 1 with the text " Search " is saved as 2-Search.png.
            File png = new File(screens, (i + 1) + "-" + actionBar.getTabAt(i).getText().toString().trim() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png.getAbsolutePath());
        }
    }

    private static Bitmap draw(View decor) {
        int width = decor.getResources().getDisplayMetrics().widthPixels;
        int height = decor.getResources().getDisplayMetrics().heightPixels;
        // The decor is measured and laid out at the display size each time, so the drawing does
        // not depend on an earlier layout pass.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }
}
