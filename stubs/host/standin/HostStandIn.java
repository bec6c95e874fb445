// Stand-in for the part of the Android host that Robolectric leaves out: its WebView loads nothing,
// so this plays the browser for the SDK's WebView (fetches the page without following redirects,
// hands a redirect's Location to the WebViewClient, calls onPageStarted and onPageFinished for a page,
// answers the sign-in form with a given user id, hands the back key to the view), and idles the main looper, where answers arrive.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

public class HostStandIn {

    /** Idles the main looper until done says so, for ten seconds at most; tells whether it did. */
    public static boolean idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The WebView the SDK has laid over the activity, or null. */
    public static WebView webView(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            View child = decor.getChildAt(i);
            if (child instanceof WebView) return (WebView) child;
        }
        return null;
    }

    /** Loads the URL the SDK's WebView last loaded, as a browser would; on the sign-in form the user
     *  signs in as userId. Gives that URL, or null when no WebView is open. */
    public static String load(Activity activity, String userId) throws IOException {
        WebView view = webView(activity);
        if (view == null) return null;
        String url = shadowOf(view).getLastLoadedUrl();
        HttpURLConnection page = fetch(url);
        // A real WebView shows the form and waits for input; here the user id is submitted at once
        // as a user query parameter.
        if (page.getResponseCode() == 200 && read(page.getInputStream()).contains("name=\"user\"")) {
            page = fetch(url + (url.contains("?") ? "&" : "?") + "user=" + userId);
        }
        if (page.getResponseCode() / 100 == 3) {
            // The client's return value is ignored and the Location is never loaded, whereas a
            // WebView loads the target itself when the client returns false.
            view.getWebViewClient().shouldOverrideUrlLoading(view, page.getHeaderField("Location"));
        } else {
            view.getWebViewClient().onPageStarted(view, url, null);
            view.getWebViewClient().onPageFinished(view, url);
        }
        return url;
    }

    /** Presses back on the WebView: its provider, which Robolectric leaves out, hands keys to the view's OnKeyListener. */
    public static boolean pressBack(WebView view) {
        View.OnKeyListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mListenerInfo"), "mOnKeyListener");
        // Only a key-down event is sent; a real back press also sends a key-up to the listener.
        return listener.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static HttpURLConnection fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
