/*
 * Singleton client for a remote account and event service, driven through one Activity. Init loads
 * saved IDs from shared preferences and starts a background download of a per-package config. If
 * the installed version is not older than the configured one, or the config is in review mode,
 * StartUpSetting picks the auth base URL and then either re-runs login in a hidden WebView or
 * shows house ads. One WebView overlaid on the decor view serves login, logout, ads and the
 * leaderboard, and its URL hook turns "tomoauth_" links into stored IDs followed by a user-info
 * fetch. All state is kept in instance fields shared by background threads, Volley callbacks and
 * the UI thread.
 */
package com.lorbebex.nxtomosdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.auth0.android.jwt.JWT;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The instance is lazily created by THIS(), and Init registers the caller's own object as the
 * singleton when none exists yet; callbacks below read state through THIS(), so they only see
 * Init's fields when that object is the stored one.
 */
public class Lorbebex {
    public static final String USER_AGENT_FAKE = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_4) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/13.1 Safari/605.1.15";

    static Lorbebex _instance;
    /**
     * Creates the instance on the first call and returns the same object afterwards.
     */
    public static Lorbebex THIS() {
        if(_instance == null) _instance = new Lorbebex();
        return _instance;
    }

    /**
     * The single overlay WebView, or null when none is attached; ShowWebview builds a fresh one
     * and CloseWebview removes it and sets it back to null.
     */
    private WebView myWebview = null;
    private View myRootView = null;
    private String myJsString = "";
    private Activity myActivity = null;
    /**
     * Account ID taken from the last "tomoauth_" link, persisted under the key "LORBEBEX_ID_v7";
     * an empty string means logged out, and most calls below check its length.
     */
    private String LORBEBEX_ID = "";
    private String OMO_ID = "";
    private String OMO_TOKEN = "";
    /**
     * Base URL for every server call. It stays empty until StartUpSetting or SetServer fills it,
     * and the event, score and leaderboard methods return early while it is empty.
     */
    private String TOMO_AUTH_URL = "";
    private String TOMO_AUTH_URL_DEV = "";
    private String TOMO_AUTH_URL_PROD = "";
    /**
     * Becomes true once startup reaches a usable state: right away when no ID is saved, or after
     * user info decodes when one is.
     */
    private boolean isInit = false;
    public static String HOUSE_ADS_URL = "";

    private SharedPreferences _settings = null;
    /**
     * Static, so it is shared across instances; Login and Logout write it before posting
     * ShowWebview, which reads it back on the UI thread.
     */
    private static String myUrlString = "";
    private static boolean myIsAnimation = false;
    private ActionComplete myLoginCallBack = null;
    private ActionComplete myLogoutCallBack = null;
    /**
     * Read by decodeUserInfo to skip showing house ads a second time; ShowHouseAds sets it only
     * under the condition checked there.
     */
    private boolean myIsHouseShow = false;

    private String myCurrentEventID = "";
    private String myEventName = "";
    private String myEventBannerUri = "";
    private String myCurrentLeaderBoardPage = "";
    /**
     * False while an event request is in flight and true after its response or error, which lets
     * callers poll isMsgDone.
     */
    private boolean myEventMsgIsDone = false;
    private ActionComplete myEventApiCallBack = null;

    /**
     * Result of compareVersionNames on the installed and configured versions: -1 older, 0 equal, 1
     * newer. DownloadConfig sets it to 1 before the download starts.
     */
    private int versionStatus = 0;
    private boolean isReviewVersion = false;
    private String logoImageUrl = "";
    private String loginImageUrl = "";
    private String nxtomolink = "";

    private String adMobAppId = "";
    private String adMobBannerId = "";
    private String adMobInterId = "";
    private String adMobRewardId = "";
    private String vungleInterId = "";
    private String vungleRewardId = "";

    /**
     * True only after decodeUserInfo parses a user record, and false again after a logout or an
     * empty ID.
     */
    private boolean myIsLogin = false;
    public boolean myIsDev = false;

    private LorbebexUserData myUserData = new LorbebexUserData();

    /**
     * Script run when a page finishes loading; it is cleared on any navigation the page starts, so
     * it runs only on the page ShowWebview opened.
     */
    private String myJavaScriptString = "";
    /**
     * Script run when a page starts loading, but only for pages under TOMO_AUTH_URL + "/".
     */
    private String myPreJavaScriptString = "";

    String myHouseLink = "";
    public String myJsonString = "";
    public boolean myIsShowLeaderBoard = false;



    // ---------------------------------------------------------------------------------------------
    public interface ActionComplete {
        /**
         * Called when a login, logout or event update reaches its completion point; nothing is
         * passed back, so callers read results through the getters.
         */
        void onTaskCompleted();
    }

    public void Init(Activity activity, boolean _isDev)
    {
        // Only fills the singleton when empty; an earlier THIS() call keeps its own object as the
        // singleton.
        if(_instance == null)
        {
            _instance = this;
        }

        myIsDev = _isDev;
        myActivity = activity;
        // All three saved values live in the private "TOMO_AUTH" preferences; missing keys read as
        // empty strings, which the code treats as logged out.
        _settings = myActivity.getSharedPreferences("TOMO_AUTH", Context.MODE_PRIVATE);

        OMO_ID = _settings.getString("OMO_ID", "");
        LORBEBEX_ID = _settings.getString("LORBEBEX_ID_v7", "");
        OMO_TOKEN = _settings.getString("OMO_TOKEN", "");

        // Stored for later use; the overlay WebView itself is always attached to the decor view.
        myRootView = myActivity.getWindow().getDecorView().getRootView();
        // Starts the chain config download, then version check, then StartUpSetting; none of the
        // server URLs exist until this finishes on its background thread.
        DownloadConfig(myIsDev);
    }

    private void StartUpSetting(boolean _isDev)
    {
        // Runs on a plain thread because it does blocking network I/O; the code after the download
        // hops back to the UI thread where views are touched.
        Thread startUpThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The server list is read as data.attributes.servers, each entry giving an id
                    // and a tomoAuthUrl.
                    URL url = new URL("https://auth-config.example/server.cfg.json");
                    String json = inputStreamToString(url.openStream());

                    JSONObject o = new JSONObject(json);
                    JSONObject data = o.optJSONObject("data");
                    JSONObject attributes = data.optJSONObject("attributes");
                    JSONArray array = attributes.optJSONArray("servers");
                    // TOMO_AUTH_URL is reassigned on every pass, so after the loop it holds the
                    // dev or prod URL that matches myIsDev. For example, with myIsDev false and
                    // servers [aws-dev, prod], it ends as the prod URL, and it stays empty if the
                    // matching id is absent.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject x = (JSONObject) array.get(i);
                        String id = x.getString("id");
                        if(id.compareTo("aws-dev") == 0) TOMO_AUTH_URL_DEV = x.getString("tomoAuthUrl");
                        else if(id.compareTo("prod") == 0) TOMO_AUTH_URL_PROD = x.getString("tomoAuthUrl");
                        if(myIsDev)
                        {
                            TOMO_AUTH_URL = TOMO_AUTH_URL_DEV;
                        }
                        else
                        {
                            TOMO_AUTH_URL = TOMO_AUTH_URL_PROD;
                        }
                    }

                    // ---------------------------------------------------------------------------------------------
                    if(LORBEBEX_ID.length() > 0)
                    {
                        // A saved ID means an earlier login, so the login page is loaded again
                        // hidden to refresh the token; isInit is then set later, in
                        // decodeUserInfo.
                        RefreshToken();
                    }
                    else
                    {
                        ShowHouseAds();
                        UpdateUserInfo();
                        isInit = true;
                    }

                } catch (Exception e) {
                    // Any failure here, whether network, bad JSON or missing keys, leaves
                    // TOMO_AUTH_URL as it was and isInit false, and no retry follows.
                    e.printStackTrace();
                }
            }
        });
        startUpThread.start();

    }



    /**
     * Joins lines with no separator, because readLine drops line ends; this is harmless for JSON.
     * On an IOException it returns what was read so far, and it always closes the stream.
     */
    private String inputStreamToString(InputStream inputStream) {
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        try {
            for (String line; (line = in.readLine()) != null; sb.append(line));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try { inputStream.close(); } catch (IOException e) { }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------------------------------------
    private void SetUpWebview(int _visibility)
    {
        // Must run on the UI thread; every caller reaches it through ShowWebview from a
        // runOnUiThread block. Adding the view to the decor view lays it over the whole window.
        ViewGroup parent = (ViewGroup) myActivity.getWindow().getDecorView();
        myWebview = new WebView(myActivity);
        WebSettings webSettings = myWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        myWebview.setVisibility(_visibility);
        // Remote debugging is turned on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((myActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Third-party cookies can be set per WebView only from API 21; older devices get the
        // global cookie switch instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(myWebview,true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        parent.addView(myWebview);

        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        myWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if(myPreJavaScriptString.length() > 0 && myWebview != null && url.startsWith(TOMO_AUTH_URL + "/"))
                {
                    myWebview.evaluateJavascript(myPreJavaScriptString, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // This runs on any URL, with no host check; ShowHouseAds uses it to call LoadAd on
                // the ad page.
                if(myJavaScriptString.length() > 0 && myWebview != null)
                {
                    myWebview.evaluateJavascript(myJavaScriptString, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Cleared first, so a page the user navigates to after the opened one does not run
                // the post-load script again.
                myJavaScriptString = "";
                // A login result is accepted only when the page currently shown is under the auth
                // host. For example, ".../tomoauth_A%%B%%C" reached from "TOMO_AUTH_URL/..."
                // stores A, B and C and closes the overlay.
                if(url.contains("tomoauth_") && view.getUrl() != null && view.getUrl().startsWith(TOMO_AUTH_URL + "/"))
                {
                    SetupTomoauthUrl(url);
                    CloseWebview();
                }
                else if(url.contains("closeWebview") || url.contains("logout"))
                {
                    // Any URL containing these words closes the overlay; the IDs are not changed
                    // here, since Logout clears them itself.
                    CloseWebview();
                }

                // Checked separately from the branches above, so the link opens in an external app
                // through ACTION_VIEW and the overlay is closed too.
                if(url.contains("OpenBrowser"))
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    myActivity.startActivity(browserIntent);
                    CloseWebview();
                }

                // Returns the default answer, so the WebView still starts loading the URL; the
                // overlay is removed by CloseWebview, which here runs on the UI thread.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        myWebview.setWebChromeClient(new WebChromeClient());
        myWebview.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {

                // Only key-down events count, so one press does not act twice.
                if (event.getAction()==KeyEvent.ACTION_DOWN)
                {

                    if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        // Back walks the WebView history first. At the start of history it closes
                        // the overlay and returns false, which passes the key on to the activity
                        // as well.
                        if(myWebview.canGoBack())
                        {
                            myWebview.goBack();
                            return true;
                        }
                        else
                            CloseWebview();
                    }
                }
                return false;
            }

        });

    }

    // ---------------------------------------------------------------------------------------------
    private void ShowWebview(String _url, boolean _isOpenAnimation, String _javaScriptString, String _preJavaScriptString, int _visibility)
    {
        // Stored before the old view is closed because SetUpWebview's client reads the two script
        // fields on every page event.
        myUrlString = _url;
        myIsAnimation = _isOpenAnimation;
        myJavaScriptString = _javaScriptString;
        myPreJavaScriptString = _preJavaScriptString;

        // ShowWebview always runs on the UI thread, and runOnUiThread runs inline there, so
        // CloseWebview removes the old view and nulls the field at once, and a fresh WebView is
        // built below.
        if(myWebview != null)
        {
            CloseWebview();
        }

        if(myWebview == null)
        {
            SetUpWebview(_visibility);
        }
        else
        {
            myWebview.setVisibility(_visibility);
        }

        // Any URL containing "login" gets this Android mobile user agent string instead of the
        // WebView default.
        if(myUrlString.contains("login"))
        {
            myWebview.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19");
        }

        if(myWebview == null) return;
        myWebview.loadUrl(myUrlString);
        myWebview.requestFocus();
        // The slide-in plays only for visible, animated openings such as Login, house ads and the
        // leaderboard.
        SlideIn(myWebview, _isOpenAnimation);
    }

    // ---------------------------------------------------------------------------------------------
    public void CloseWebview()
    {
        // Calling this when nothing is attached does nothing.
        if(myWebview == null) return;

        // From a background thread the removal runs later on the UI thread; on the UI thread it
        // runs at once.
        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup parent = (ViewGroup) myActivity.getWindow().getDecorView();
                parent.removeView(myWebview);
                myWebview = null;
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    private void RefreshToken()
    {
        // The URL includes the saved ID, and the overlay stays invisible, so the refresh happens
        // without the user seeing it. A "tomoauth_" link reached from this page is handled like a
        // normal login.
        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = TOMO_AUTH_URL + "/tomoauth/" + myActivity.getPackageName() + "/" + LORBEBEX_ID + "/login";
                ShowWebview(url, false, "", "", View.INVISIBLE);
            }
        });

    }

    // ---------------------------------------------------------------------------------------------
    private void SetupTomoauthUrl(String _tomoauthUrl)
    {
        // Takes everything after the first "tomoauth_" and splits it on "%%". For example,
        // "x/tomoauth_A1%%B2%%T3" gives account A1, OMO ID B2 and token T3; parts beyond the third
        // are ignored.
        String headStr = "tomoauth_";
        String data = _tomoauthUrl.substring(_tomoauthUrl.indexOf(headStr) + headStr.length());
        String[] token = data.split("%%");
        // With fewer than three parts the stored IDs stay unchanged and nothing else happens.
        if(token.length < 3)
        {
            Log.d("LorbebexSDK", "ERROR!!! there MUST have 2 IDs and 1 token!!: " + data);
            return;
        }

        SetLorbebexID(token[0], token[1], token[2]);
    }

    // ---------------------------------------------------------------------------------------------
    public void Login()
    {
        // The URL is built from TOMO_AUTH_URL at call time, so calling this before startup has set
        // it gives a URL with no host.
        myUrlString = TOMO_AUTH_URL + "/tomoauth/" + myActivity.getPackageName() + "/login";
        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShowWebview(myUrlString, true, "", "", View.VISIBLE);
            }
        });

        // The plain overload drops any earlier callback. The callback overload sets its own right
        // after this returns, before the posted ShowWebview runs.
        myLoginCallBack = null;
    }

    // ---------------------------------------------------------------------------------------------
    public void Login(ActionComplete _callBack)
    {
        Login();
        myLoginCallBack = _callBack;
    }
    public void Logout()
    {
        // The region is read from the current user data before SetLorbebexID below resets it;
        // swapping these steps would always send an empty region.
        myUrlString = TOMO_AUTH_URL + "/tomoauth/" + myActivity.getPackageName() + "/logout?region=" + myUserData.myRegion;
        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShowWebview(myUrlString, false, "", "", View.INVISIBLE);
            }
        });

        // Clears the stored IDs at once, without waiting for the logout page. Because the ID is
        // empty, SetLorbebexID resets the user data and fires any pending login callback before it
        // is cleared on the next lines.
        SetLorbebexID("", "", "");

        myLoginCallBack = null;
        myLogoutCallBack = null;

    }

    public void LogOut(ActionComplete _callBack)
    {
        Logout();
        myLogoutCallBack = _callBack;
        // The callback runs right after Logout returns, before the posted logout page has loaded.
        myLogoutCallBack.onTaskCompleted();
    }

    // ---------------------------------------------------------------------------------------------
    public boolean isLogin()
    {
        return myIsLogin;
    }
    public String getLorbebexID()
    {
        return LORBEBEX_ID;
    }
    public String getOMOID()
    {
        return OMO_ID;
    }
    public String getOMOToken()
    {
        return  OMO_TOKEN;
    }

    // ---------------------------------------------------------------------------------------------
    private void SetLorbebexID(String _nxtomID, String _omoID, String _omoToken)
    {
        // The three values are set together and written with commit, which writes synchronously,
        // so the saved copy matches memory before any reload.
        LORBEBEX_ID = _nxtomID;
        OMO_ID = _omoID;
        OMO_TOKEN = _omoToken;
        _settings.edit()
                .putString("LORBEBEX_ID_v7", LORBEBEX_ID)
                .putString("OMO_ID", OMO_ID)
                .putString("OMO_TOKEN", OMO_TOKEN)
                .commit();

        // A non-empty ID starts a user-info fetch, and the login callback fires later from
        // decodeUserInfo once that parses. An empty ID resets the user at once and fires the
        // callback here.
        if(LORBEBEX_ID.length() > 0)
        {
            UpdateUserInfo();
        }
        else
        {
            myUserData = new LorbebexUserData();
            myIsLogin = false;

            if(myLoginCallBack != null)
            {
                myLoginCallBack.onTaskCompleted();
            }
        }
    }


    // ---------------------------------------------------------------------------------------------
    private void SlideIn(WebView view, boolean _isOpenAnimation) {
        // Without animation the WebView just appears; ShowWebview has already loaded the URL.
        if(!_isOpenAnimation) return;
        Animation slidein = AnimationUtils.loadAnimation(myActivity, R.anim.slide_in_left);
        view.startAnimation(slidein);
    }
    private void SlideOut(WebView view, boolean _isOpenAnimation) {
        if(!_isOpenAnimation) CloseWebview();

        // When the slide-out ends, the listener removes the view through CloseWebview.
        Animation slideout = AnimationUtils.loadAnimation(myActivity, R.anim.slide_out_right);
        slideout.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                CloseWebview();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(slideout);

    }

    // ---------------------------------------------------------------------------------------------
    public void ShowHouseAds()
    {
        // House ads are marked as shown only when no auth URL is set, the config is in review mode
        // and the installed version is newer than the configured one.
        if(TOMO_AUTH_URL.length() <= 0 && isReviewVersion && versionStatus > 0)
        {
            myIsHouseShow = true;
        }

        String appname = myActivity.getPackageName();
        // Logged-out form: TOMO_AUTH_URL/<package>/ad. For example, with package "p" and ID "A"
        // the logged-in form below is TOMO_AUTH_URL/tomo/A/p/ad.
        String url = TOMO_AUTH_URL + "/" + appname + "/ad";

        if(LORBEBEX_ID.length() > 0)
        {
            url = TOMO_AUTH_URL + "/tomo/" + LORBEBEX_ID + "/" + appname + "/ad";
        }

        RequestQueue requestQueue;
        // Redirects are not followed so the ad page link can be read from the Location header
        HurlStack hurlStack = new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection httpURLConnection = super.createConnection(url);
                httpURLConnection.setInstanceFollowRedirects(false);
                return httpURLConnection;
            }
        };

        // Each call builds its own request queue.
        requestQueue = Volley.newRequestQueue(myActivity, hurlStack);
        StringRequest req = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // With redirects off, a 3xx reply reaches Volley's error listener, since Volley
                // treats non-2xx replies as errors. Errors with no response at all, such as no
                // network, are dropped here.
                if(error.networkResponse == null) return;

                // The Location header is stored for any status; only a 302 below opens it.
                myHouseLink = error.networkResponse.headers.get("Location");
                // The page behind the redirect is shown visible and animated, and LoadAd is called
                // on it once it finishes loading.
                if(error.networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_TEMP)
                {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String appname = THIS().myActivity.getPackageName();
                            String url = THIS().TOMO_AUTH_URL + "/" + appname;

                            if(LORBEBEX_ID.length() > 0)
                            {
                                url = THIS().TOMO_AUTH_URL + "/tomo/" + THIS().LORBEBEX_ID + "/" + appname;
                            }
                            // JSONObject.quote turns both values into quoted string literals. For
                            // example, a logged-out user gives LoadAd("TOMO_AUTH_URL/p", "na").
                            String jsStr = "LoadAd(" + JSONObject.quote(url) + ", " + JSONObject.quote(getUserRegion()) + ")";

                            THIS().ShowWebview(myHouseLink,true, jsStr, "", View.VISIBLE);
                        }
                    });
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("accept", "text/html");
                // Sends "na" when logged out, through getUserRegion.
                headers.put("X-Game-Region", getUserRegion());

                return headers;
            }

            @Override
            protected com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs for every reply that reaches parsing, so it logs successful status codes
                // too.
                Log.d("LorbebexSDK", "House Ads api Error!! statusCode: " + response.statusCode);
                return super.parseNetworkResponse(response);
            }


        };

        requestQueue.add(req);
    }

    // ---------------------------------------------------------------------------------------------
    public void SetServer(int _idx)
    {
        // Index 0 selects prod and any other value selects dev; myIsDev is left as it is.
        if(_idx == 0)
        {
            TOMO_AUTH_URL = TOMO_AUTH_URL_PROD;
        }
        else
        {
            TOMO_AUTH_URL = TOMO_AUTH_URL_DEV;
        }
    }

    // ---------------------------------------------------------------------------------------------
    public void UpdateCurrentEventID(boolean isCurrent, boolean _isShowLeaderBoard)
    {
        UpdateCurrentEventID(isCurrent, _isShowLeaderBoard, null);
    }
    public void UpdateCurrentEventID(boolean isCurrent, boolean _isShowLeaderBoard, ActionComplete _callback)
    {
        // Nothing is requested and isMsgDone keeps its old value until the auth URL is known.
        if(TOMO_AUTH_URL.length() <= 0) return;

        String appname = myActivity.getPackageName();
        // Kept in a field, and the response reads it back through THIS().
        myIsShowLeaderBoard = _isShowLeaderBoard;
        String eventlink = "";
        // "current" asks for the event running now and "nearest" for the closest one.
        if(isCurrent)
            eventlink = TOMO_AUTH_URL + "/games/" + appname + "/events?filter=current";
        else
            eventlink = TOMO_AUTH_URL + "/games/" + appname + "/events?filter=nearest";

        myEventMsgIsDone = false;

        // Only the callback is stored here; the listener below uses the _callback parameter
        // directly.
        myEventApiCallBack = _callback;

        Log.d("LorbebexSDK", "eventLink: " + eventlink);

        RequestQueue queue = Volley.newRequestQueue(myActivity);
        StringRequest req = new StringRequest(Request.Method.GET, eventlink,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try
                        {
                            JSONObject obj = new JSONObject(response);
                            JSONObject data = obj.optJSONObject("data");
                            JSONObject attr = data.optJSONObject("attributes");
                            JSONArray events = attr.optJSONArray("events");
                            // Only the first event is used. An empty list clears all four fields,
                            // so getCurrentEventID returns "" afterwards.
                            if(events.length() > 0)
                            {
                                JSONObject curEvent = events.getJSONObject(0);
                                myCurrentEventID = curEvent.optString("id");
                                myEventName = curEvent.optString("name");
                                myEventBannerUri = curEvent.optString("bannerUri");
                                myCurrentLeaderBoardPage = curEvent.optString("pageUri");
                            }
                            else
                            {
                                myCurrentEventID = "";
                                myEventName = "";
                                myEventBannerUri = "";
                                myCurrentLeaderBoardPage = "";
                            }

                            if(THIS().myIsShowLeaderBoard)
                                ShowLeaderBoard();

                            // The callback runs only when parsing succeeds; on a parse exception
                            // or a request error it is skipped, so a pending SendScore never
                            // posts.
                            if(_callback != null)
                            {
                                _callback.onTaskCompleted();
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        // Set after the try block, so it becomes true even when parsing fails.
                        myEventMsgIsDone = true;
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("LorbeBexSDK", "UpdateCurrentEventID Error!! " + error.getMessage());
                // The callback is not called on error; isMsgDone still turns true so polling
                // callers stop waiting.
                myEventMsgIsDone = true;
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("accept", "text/html");
                headers.put("X-Game-Region", getUserRegion());

                return headers;
            }

            @Override
            protected com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {
                Log.d("LorbeBexSDK", "Update Event ID Error!! StatusCode: " + response.statusCode);

                return super.parseNetworkResponse(response);
            }
        };

        queue.add(req);
    }

    // ---------------------------------------------------------------------------------------------
    public void SendScore(int score, String timestamp, String history, String checksum)
    {
        // A logged-out player never triggers the event lookup.
        if(TOMO_AUTH_URL.length() <= 0) return;
        if(LORBEBEX_ID.length() <= 0)
        {
            Log.d("LorbeBexSDK", "SendScore fail: Player does not Login!!");
            return;
        }

        // The current event is looked up again first, so the score goes to the event running when
        // it is sent; the parameters are captured by the callback.
        UpdateCurrentEventID(true, false, new ActionComplete() {
            @Override
            public void onTaskCompleted() {
                SendScoreCallBack(score, timestamp, history, checksum);
            }
        });

    }
    private void SendScoreCallBack(int score, String timestamp, String history, String checksum)
    {
        if(TOMO_AUTH_URL.length() <= 0) return;
        // Checked again because the fresh lookup may have found no current event.
        if(myCurrentEventID.length() <= 0)
        {
            Log.d("LorbeBexSDK", "SendScore fail: No Event in Current Time");
            return;
        }
        if(LORBEBEX_ID.length() <= 0)
        {
            Log.d("LorbeBexSDK", "SendScore fail: Player does not Login!!");
            return;
        }

        String appname = myActivity.getPackageName();
        String url = TOMO_AUTH_URL + "/games/" + appname + "/events/" + myCurrentEventID + "/scores";

        // The body is built as text, with every string run through JSONObject.quote and the score
        // written as a bare number. For example, score 120 with ID "A" gives
        // "tomoAccountId":"A","score":120, and the id field is always 1.
        String response = "{\"data\":{\"type\":\"GameEventScore\",\"id\":1,\"attributes\":{\"tomoAccountId\":" + JSONObject.quote(LORBEBEX_ID) + ",\"score\":" + score + ",\"timestamp\":" + JSONObject.quote(timestamp) + ",\"history\":" + JSONObject.quote(history) + ",\"checksum\":" + JSONObject.quote(checksum) + "}}}";
        RequestQueue requestQueue = Volley.newRequestQueue(myActivity);
        try {

            // Both listeners are null, so the server's reply and any error are not seen by this
            // code.
            JsonObjectRequest objectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    new JSONObject(response),

                    null,
                    null
            ) {

                @Override
                protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    return super.parseNetworkResponse(response);
                }


                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }
            };

            requestQueue.add(objectRequest);
        }
        catch (Exception ex)
        {
            // This catches a JSONException if the built body fails to parse.
            Log.d("LorbeBexSDK", "SendScore Error!! " + ex.getMessage());
        }
    }

    // ---------------------------------------------------------------------------------------------
    public void ShowLeaderBoard()
    {
        // Requires a current event from an earlier UpdateCurrentEventID; with no event it only
        // logs.
        if(TOMO_AUTH_URL.length() <= 0) return;
        if(myCurrentEventID.length() <= 0)
        {
            Log.d("LorbeBexSDK", "No Event Now");
            return;
        }

        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String appname = myActivity.getPackageName();
                // The ID is appended as it is, without URL encoding.
                String url = TOMO_AUTH_URL + "/games/" + appname + "/events/" + myCurrentEventID + "/scores?account=" + LORBEBEX_ID;
                // Passed as the start-of-page script, so window.TomoAuth with the ID and token is
                // set only on pages under TOMO_AUTH_URL.
                String jsString = "window.TomoAuth = { accountId:"+JSONObject.quote(LORBEBEX_ID)+", omoAccountId:"+JSONObject.quote(OMO_ID)+", omoAccessToken:"+JSONObject.quote(OMO_TOKEN)+" }";
                ShowWebview(url, true, "", jsString, View.VISIBLE);
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    public String getCurrentEventID()
    {
        return myCurrentEventID;
    }
    public String getCurrentBannerUrl()
    {
        return myEventBannerUri;
    }
    public String getCurrentEventName()
    {
        return myEventName;
    }

    // ---------------------------------------------------------------------------------------------
    public boolean isMsgDone() { return myEventMsgIsDone; }

    // ---------------------------------------------------------------------------------------------
    private void DownloadConfig(boolean _isDev)
    {
        // Set to 1 before the download, so until the compare finishes, or for good if it fails,
        // the installed version counts as newer.
        versionStatus = 1;
        Thread downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String pkgName = myActivity.getPackageName();
                // The config comes from the "android" folder, or "android_dev" in dev mode, under
                // a file named after the package.
                String cfgKey = "android";
                if(Lorbebex.THIS().myIsDev)
                {
                    cfgKey = "android_dev";
                }

                String cfgUrlStr = "https://game-config.example/" + cfgKey + "/" + pkgName + ".json";
                InputStream inputStream = null;
                try {
                    URL cfgUrl = new URL(cfgUrlStr);
                    URLConnection conn = cfgUrl.openConnection();
                    // The read timeout is 5 s and the connect timeout 10 s; a timeout throws into
                    // the catch below.
                    conn.setReadTimeout(5000 /* milliseconds */);
                    conn.setConnectTimeout(10000 /* milliseconds */);
                    inputStream = conn.getInputStream();

                    String jsonStr = inputStreamToString(inputStream);
                    JSONObject o = new JSONObject(jsonStr);
                    o = o.optJSONObject("data");
                    o = o.optJSONObject("attributes");
                    // optBoolean and optString give false and "" for missing keys, so an absent
                    // key turns review mode off and leaves the IDs empty.
                    isReviewVersion = o.optBoolean("isReviewMode"); logoImageUrl = o.optString("logoImage");
                    loginImageUrl = o.optString("loginImage");
                    nxtomolink = o.optString("nxtomolink");

                    adMobAppId = o.optString("adMobAppId");
                    adMobBannerId = o.optString("adMobBannerId");
                    adMobInterId = o.optString("adMobInterId");
                    adMobRewardId = o.optString("adMobRewardId");

                    vungleInterId = o.optString("vungleInterId");
                    vungleRewardId = o.optString("vungleRewardId");

                    // -------------------------------------------------------------------------------------
                    PackageInfo pInfo =  myActivity.getPackageManager().getPackageInfo(myActivity.getPackageName(), 0);
                    // The installed versionName is the left side of the compare, so a result of -1
                    // means the installed build is older.
                    String version = pInfo.versionName;
                    String serverString = o.optString("version");
                    versionStatus = compareVersionNames(version, serverString);
                    // Startup goes on when the installed build is not older or review mode is on;
                    // otherwise only the update dialog appears and TOMO_AUTH_URL stays empty.
                    if(versionStatus >= 0 || isReviewVersion) {
                        StartUpSetting(Lorbebex.THIS().myIsDev);
                    }
                    else
                    {
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Lorbebex.THIS().ShowForceUpdateDialog();
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    // Any failure here stops the chain: StartUpSetting never runs and isInit stays
                    // false.
                    e.printStackTrace();}
            }
        });
        downloadThread.start();
    }


    public int compareVersionNames(String oldVersionName, String newVersionName)
    {
        int res = 0;

        // Each side is split on dots and only the shared leading parts are compared one by one.
        String[] oldNumbers = oldVersionName.split("\\.");
        String[] newNumbers = newVersionName.split("\\.");

        int minIndex = Math.min(oldNumbers.length, newNumbers.length);

        for (int i = 0; i < minIndex; i++)
        {
            // Each part is cut at its first non-digit, and the leading "0" makes an empty result
            // parse as 0. For example, "2rc1" becomes 2, "beta" becomes 0, and "1.4.2" vs "1.10"
            // gives -1 because 4 < 10.
            int oldVersionPart = Integer.valueOf("0" + oldNumbers[i].replaceAll("\\D.*", ""));
            int newVersionPart = Integer.valueOf("0" + newNumbers[i].replaceAll("\\D.*", ""));

            if (oldVersionPart < newVersionPart) {
                res = -1;
                break;
            } else if (oldVersionPart > newVersionPart) {
                res = 1;
                break;
            }
        }

        // When all shared parts are equal, the version with more parts counts as higher, so "1.2"
        // vs "1.2.0" gives -1.
        if (res == 0 && oldNumbers.length != newNumbers.length)
        {
            res = (oldNumbers.length > newNumbers.length)?1:-1;
        }

        return res;
    }

    private void ShowForceUpdateDialog()
    {
        // No cancel or negative button is added.
        AlertDialog.Builder dialog = new AlertDialog.Builder(myActivity);
        dialog.setTitle("Update");
        dialog.setMessage("Please update the new version in store!");

        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The market: URI opens the store page for this package, and the dialog is then
                // shown again.
                myActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + myActivity.getPackageName())));
                ShowForceUpdateDialog();
            }
        });

        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    // ---------------------------------------------------------------------------------------------
    public String getLogoImageUrl()
    {
        return logoImageUrl;
    }
    public String getLoginImageUrl()
    {
        return loginImageUrl;
    }
    public void gotoLorbebexGames()
    {
        // The link comes from the config's "nxtomolink" and is empty until DownloadConfig parses
        // it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(nxtomolink));
        myActivity.startActivity(browserIntent);
    }

    // ---------------------------------------------------------------------------------------------
    public String getAdmobAppID() {return adMobAppId; }
    public String getAdmobBannerID() {return adMobBannerId; }
    public String getAdmobInterstitialID() {return adMobInterId; }
    public String getAdmobRewardID() {return adMobRewardId; }
    public String getVungleInterstitialID() {return vungleInterId; }
    public String getVungleRewardID() {return vungleRewardId; }

    // ---------------------------------------------------------------------------------------------
    public boolean getIsInit()
    {
        // Can be polled to see whether startup has finished; see the isInit field.
        return isInit;
    }

    // ---------------------------------------------------------------------------------------------
    public void UpdateUserInfo()
    {
        // With no ID the user is reset and no request is sent; myIsLogin is left unchanged.
        if(LORBEBEX_ID.length() <= 0)
        {
            myUserData = new LorbebexUserData();
            return;
        }

        // The reply body is treated as a JWT and handed to decodeUserInfo.
        String url = TOMO_AUTH_URL + "/tomoauth/" + LORBEBEX_ID + "/info";
        RequestQueue queue = Volley.newRequestQueue(myActivity);
        StringRequest req = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Runs on Volley's main-thread delivery, so the login callback and the
                        // later ShowWebview calls happen on the UI thread.
                        decodeUserInfo(response);
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("LorbeBexSDK", "UpdateUserInfo Error!! " + error.getMessage());
            }
        });

        queue.add(req);
    }

    // ---------------------------------------------------------------------------------------------
    private void decodeUserInfo(String jwt) {
        // Only the payload of the returned token is read, as JSON.
        JWT tokenData = new JWT(jwt);
        String content = tokenData.getPayloadString();

        // Replaced before parsing, so a failure partway leaves a partly filled user and myIsLogin
        // unchanged.
        myUserData = new LorbebexUserData();

        try {
            JSONObject obj = new JSONObject(content);
            JSONObject data = obj.optJSONObject("data");
            JSONObject attributes = data.optJSONObject("attributes");
            myUserData.myPhone = attributes.optString("phone");
            myUserData.myRegion = attributes.optString("region");
            myUserData.myInvitationCode = attributes.optString("invitationCode");
            myUserData.myInvitationCodeClaimedAt = attributes.optString("invitationCodeClaimedAt");
            myUserData.myId = attributes.optString("id");
            myUserData.myIsSubscriber = attributes.optBoolean("isSubscriber");
            myUserData.myName = attributes.optString("name");

            // A missing snsAccounts array, or an entry without id, accountId, type or user_id,
            // throws and is caught below, so the steps after it are skipped.
            JSONArray arr = attributes.optJSONArray("snsAccounts");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject x = (JSONObject) arr.get(i);
                NxSNSAccount snsAccount = new NxSNSAccount();
                snsAccount.myId = x.getString("id");
                snsAccount.myAccountId = x.getString("accountId");
                snsAccount.myType = x.getString("type");
                snsAccount.myUserId = x.getString("user_id");

                myUserData.myLst_SNSAccount.add(snsAccount);
            }

            // Login counts as done only after the whole record, SNS accounts included, has parsed.
            myIsLogin = true;
            if (myLoginCallBack != null) {
                myLoginCallBack.onTaskCompleted();
            }

            // Marks startup as finished for the saved-ID path started by StartUpSetting.
            isInit = true;

            // Refreshes the current event without opening the leaderboard and without a callback.
            UpdateCurrentEventID(true, false);

            // House ads are shown after login unless ShowHouseAds already marked them shown.
            if(!myIsHouseShow)
            {
                ShowHouseAds();
            }
        }
        catch (Exception e)
        {
            Log.d("LorbebexSDK", "User Data Json decode Error!!\njson: " + content);
            Log.d("LorbebexSDK", e.getMessage());
        }
    }

    // ---------------------------------------------------------------------------------------------
    public String getUserRegion()
    {
        // Returns "na" when logged out; that value goes into the X-Game-Region header and the
        // LoadAd call.
        if(myUserData == null) return "na";
        if(!isLogin()) return "na";
        return  myUserData.myRegion;
    }

    public boolean getIsSubscriber()
    {
        if(!isLogin()) return false;
        return myUserData.myIsSubscriber;
    }

}
