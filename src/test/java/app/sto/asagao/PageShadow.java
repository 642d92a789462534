package app.sto.asagao;

import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the page's part for the tests and the start: records every javascript: call that the
 * activity makes to its WebView, and calls the activity's jsObj bridge as the page would.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    public static final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            scripts.add(decode(url.substring("javascript:".length())));
        }
        super.loadUrl(url);
    }

    /** Undoes the activity's \\u escapes, so that a call reads as the page gets it. */
    static String decode(String s) {
        Matcher m = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        return m.appendTail(sb).toString();
    }

    /** Calls a method of the bridge that the activity hands to its page as jsObj. */
    static Object call(MainActivity activity, String name, String... args) throws Exception {
        WebView view = activity.findViewById(R.id.Webcontent);
        Object jsObj = shadowOf(view).getJavascriptInterface("jsObj");
        for (Method m : jsObj.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(jsObj, (Object[]) args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs the main looper for up to ms milliseconds, until a recorded call starts with prefix. */
    static String await(String prefix, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (String s : scripts) {
                if (s.startsWith(prefix)) {
                    scripts.remove(s);
                    return s;
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
