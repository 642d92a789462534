package app.sto.asagao;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here (see README). Launches MainActivity as
 * Android does, then plays the page: each call in -Dcalls (";"-separated, "name arg...") goes to
 * the jsObj bridge, and for -Dseconds after each one the main looper runs and every javascript:
 * call the activity makes to the page is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long seconds = Long.parseLong(System.getProperty("seconds", "5"));
        for (String call : System.getProperty("calls", "SearchInv").split(";")) {
            String[] words = call.trim().split("\\s+");
            String[] args = java.util.Arrays.copyOfRange(words, 1, words.length);
            Object result = PageShadow.call(activity, words[0], args);
            System.out.println("> jsObj." + call.trim() + (result == null ? "" : " -> " + result));
            long end = System.currentTimeMillis() + seconds * 1000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                while (!PageShadow.scripts.isEmpty()) {
                    System.out.println("< page: " + PageShadow.scripts.remove(0));
                }
                Thread.sleep(100);
            }
        }
    }
}
