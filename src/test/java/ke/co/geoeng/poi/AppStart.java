package ke.co.geoeng.poi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import ke.co.geoeng.poi.ui.MainActivity;

/**
 * The app's start here, with Robolectric as its host (README: mvn -B test -Dtest=AppStart).
 * It does the host's part and no more: starts the stand-in servers, registers the MediaStore
 * stand-in, grants the location permission, launches the main activity, gives a fix near
 * Nairobi, runs what the app starts, then prints the main list's rows and saves
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.startServers();
        Host.setUpDevice();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runStarted();
        Host.giveFix(-1.2864, 36.8172);
        Host.runStarted();
        Host.settle();

        RecyclerView list = (RecyclerView) activity.findViewById(android.R.id.list);
        System.out.println("Main list: " + list.getAdapter().getItemCount() + " places");
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            System.out.println("  " + row);
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Glide fades each photo in over the placeholder from the first frame drawn; the
        // screenshot is the frame a second later.
        root.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static void texts(View view, StringBuilder row) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) row.append(row.length() > 0 ? " | " : "").append(text);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }
}
