/*
 * Robolectric tests of the SDK singleton, run against StandInServer and the browser that
 * HostStandIn plays. setUp clears the static instance so that each test gets a fresh SDK, then
 * builds a bare Activity for the SDK to lay its WebView over. Each test drives the SDK through its
 * public calls and pumps the main looper with idleUntil until the asynchronous answers land. It
 * then checks the getters, the stored preferences, the URL the WebView last loaded and the script
 * it last evaluated. The helpers init, signIn and evaluated wrap these common sequences, and tests
 * that sign in call init first.
 */
package com.lorbebex.nxtomosdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.HostStandIn;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LorbebexTest {
    /**
     * PKG must match the test application's package, because the expected URLs embed it and the
     * update test edits that package's version name.
     */
    static final String PKG = "com.lorbebex.nxtomosdk";
    /**
     * DEV and PROD are the base URLs the expected values are built from; StandInServer serves both
     * on one host and tells them apart by the first path segment.
     */
    static final String DEV = "https://localhost/dev";
    static final String PROD = "https://localhost/prod";
    Activity activity;
    Lorbebex sdk;
    /**
     * JUnit makes a new test object for each test, so this count starts at zero every time.
     */
    int callbacks;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // THIS() is called after the static field is cleared, so it builds a new object and no IDs
        // or server choice carry over from the previous test.
        Lorbebex._instance = null;
        sdk = Lorbebex.THIS();
        // setup() takes the activity through create, start and resume, so its window and decor
        // view exist before the SDK adds a WebView.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    WebView webView() {
        return HostStandIn.webView(activity);
    }

    String webViewUrl() {
        // Gives null while no WebView is open, so callers can check for that before they call
        // contains.
        return webView() == null ? null : shadowOf(webView()).getLastLoadedUrl();
    }

    SharedPreferences stored() {
        // Mode 0 is MODE_PRIVATE; this opens the same preferences file the SDK writes its IDs and
        // token to.
        return activity.getSharedPreferences("TOMO_AUTH", 0);
    }

    void init(boolean dev) {
        sdk.Init(activity, dev);
        // Waits for both the init flag and the WebView; if either is missing after about ten
        // seconds, the assertion fails.
        assertTrue(HostStandIn.idleUntil(() -> sdk.getIsInit() && webView() != null));
    }

    /** Waits for what sign-in starts: the user info, the current event and the house ad. */
    void awaitSignedIn() {
        assertTrue(HostStandIn.idleUntil(() -> sdk.isLogin() && sdk.isMsgDone() && webViewUrl() != null && webViewUrl().contains("/adpage")));
    }

    void signIn(String user) throws Exception {
        sdk.Login(() -> callbacks++);
        // Submits the sign-in form as this user and hands the redirect to the SDK, which then
        // loads the user info, the current event and the house ad.
        HostStandIn.load(activity, user);
        awaitSignedIn();
    }

    String evaluated() throws Exception {
        // Reloading with no user fires onPageFinished again, so the returned value is the script
        // the SDK evaluates for the current page.
        HostStandIn.load(activity, "");
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    @Test
    public void compareVersionNames() {
        // Parts are compared as numbers, not text: 2 is less than 10 in the second part, so 1.2.3
        // is older than 1.10.0.
        assertEquals(-1, sdk.compareVersionNames("1.2.3", "1.10.0"));
        assertEquals(1, sdk.compareVersionNames("2.0", "1.9.9"));
        assertEquals(0, sdk.compareVersionNames("1.0.0", "1.0.0"));
        // An extra part makes the longer version newer when the shared parts are equal.
        assertEquals(1, sdk.compareVersionNames("1.0.0.1", "1.0.0"));
        // A suffix such as -beta is expected to be ignored, so these compare equal.
        assertEquals(0, sdk.compareVersionNames("1.0.0-beta", "1.0.0"));
        assertEquals(1, sdk.compareVersionNames("1.0.0", "")); // a config without a version
    }

    @Test
    public void initWithoutStoredIdReadsConfigAndShowsHouseAds() throws Exception {
        init(true);
        assertEquals(DEV + "/img/logo.png", sdk.getLogoImageUrl());
        assertEquals(DEV + "/img/login.png", sdk.getLoginImageUrl());
        assertEquals("dev-admob-app", sdk.getAdmobAppID());
        assertEquals("dev-admob-banner", sdk.getAdmobBannerID());
        assertEquals("dev-admob-inter", sdk.getAdmobInterstitialID());
        assertEquals("dev-admob-reward", sdk.getAdmobRewardID());
        assertEquals("dev-vungle-inter", sdk.getVungleInterstitialID());
        assertEquals("dev-vungle-reward", sdk.getVungleRewardID());
        assertFalse(sdk.isLogin());
        assertEquals("", sdk.getLorbebexID());
        assertEquals(DEV + "/adpage?region=na", webViewUrl());
        // The script gets the ad base URL with its slashes JSON-escaped as \/ plus the package,
        // and the region na that the house-ad URL used before any sign-in.
        assertEquals("LoadAd(\"https:\\/\\/localhost\\/dev\\/" + PKG + "\", \"na\")", evaluated());
    }

    @Test
    public void olderAppGetsUpdateDialogUnlessReviewMode() throws Exception {
        // Lowers the installed version name so the version check finds the app out of date.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(PKG).versionName = "0.9.0";
        sdk.Init(activity, true);
        assertTrue(HostStandIn.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update", shadowOf(dialog).getTitle().toString());
        // Pressing Update is expected to open the store page and show the dialog again, so the
        // game stays blocked: init stays false and no WebView appears.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + PKG, shadowOf(activity).getNextStartedActivity().getDataString());
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(sdk.getIsInit());
        assertNull(webView());

        Lorbebex._instance = null;
        sdk = Lorbebex.THIS();
        // The same out-of-date 0.9.0 app passes on prod because the prod configuration is in
        // review mode, so init finishes and the house ad loads.
        init(false); // the prod config is in review mode
        assertEquals(PROD + "/adpage?region=na", webViewUrl());
    }

    @Test
    public void storedIdRestoresSession() throws Exception {
        // A stored ID under this key makes Init restore that session instead of waiting for Login.
        stored().edit().putString("LORBEBEX_ID_v7", "u2").commit();
        sdk.Init(activity, true);
        assertTrue(HostStandIn.idleUntil(() -> webView() != null));
        // The restore runs in a WebView that stays invisible, so the player sees no sign-in page.
        assertEquals(View.INVISIBLE, webView().getVisibility());
        // With a stored ID, the sign-in path carries the user segment, so StandInServer redirects
        // straight away without showing the form.
        assertEquals(DEV + "/tomoauth/" + PKG + "/u2/login", HostStandIn.load(activity, ""));
        awaitSignedIn();
        assertTrue(sdk.getIsInit());
        assertEquals("u2", sdk.getLorbebexID());
        assertEquals("omo-2", sdk.getOMOID());
        assertEquals("us", sdk.getUserRegion());
    }

    @Test
    public void loginSignsInAndFillsUserData() throws Exception {
        init(true);
        // Adds 1 only if the SDK reports signed-in when the callback runs, so the check for
        // exactly 1 proves the callback came after sign-in.
        sdk.Login(() -> callbacks += sdk.isLogin() ? 1 : 0);
        // Login animates the WebView in; a non-null animation is the only sign of that the test
        // can read.
        assertNotNull(webView().getAnimation());
        // Without a stored ID the sign-in path has no user segment, so the form is served and load
        // fills it in as u1.
        assertEquals(DEV + "/tomoauth/" + PKG + "/login", HostStandIn.load(activity, "u1"));
        awaitSignedIn();
        assertEquals(1, callbacks);
        assertEquals("u1", sdk.getLorbebexID());
        assertEquals("omo-1", sdk.getOMOID());
        // The token is a random UUID that StandInServer makes fresh for each sign-in, so the test
        // checks only that it is present and stored.
        assertFalse(sdk.getOMOToken().isEmpty());
        assertEquals("u1", stored().getString("LORBEBEX_ID_v7", ""));
        assertEquals(sdk.getOMOToken(), stored().getString("OMO_TOKEN", ""));
        // Region jp and the subscriber flag come from the record StandInServer returns for u1,
        // which differs from the na used before sign-in.
        assertEquals("jp", sdk.getUserRegion());
        assertTrue(sdk.getIsSubscriber());
        assertEquals("ev-winter", sdk.getCurrentEventID());
        assertEquals(DEV + "/adpage?region=jp", webViewUrl());
        // Once signed in, the ad base URL includes the user ID segment before the package.
        assertEquals("LoadAd(\"https:\\/\\/localhost\\/dev\\/tomo\\/u1\\/" + PKG + "\", \"jp\")", evaluated());
    }

    @Test
    public void tomoauthUrlIsIgnoredWithoutThreePartsOrOffTheAuthServer() {
        init(true);
        // The WebView is moved to another host so the next redirect comes from off the configured
        // server.
        webView().loadUrl("https://game-config.example/"); // the house ad goes to another site
        // Even with three parts, this redirect is on the wrong host, so nothing is stored.
        webView().getWebViewClient().shouldOverrideUrlLoading(webView(), "https://game-config.example/tomoauth_u1%%omo-1%%t");
        assertEquals("", stored().getString("LORBEBEX_ID_v7", ""));
        sdk.Login();
        // This one is on the right host but has only two parts, so sign-in is still expected to
        // fail.
        webView().getWebViewClient().shouldOverrideUrlLoading(webView(), DEV + "/tomoauth_u1%%omo-1");
        assertFalse(sdk.isLogin());
        assertEquals("", sdk.getLorbebexID());
        assertEquals("", stored().getString("LORBEBEX_ID_v7", ""));
    }

    @Test
    public void logOutClearsIds() throws Exception {
        init(true);
        signIn("u1");
        // The earlier signIn callback already added 1, so the count becomes 11 if LogOut calls
        // back once; the check uses >= to allow that.
        sdk.LogOut(() -> callbacks += 10);
        // The logout URL carries the signed-in user's region, jp.
        assertEquals(DEV + "/tomoauth/" + PKG + "/logout?region=jp", webViewUrl());
        assertEquals(View.INVISIBLE, webView().getVisibility());
        assertFalse(sdk.isLogin());
        assertEquals("", sdk.getLorbebexID());
        assertEquals("", stored().getString("LORBEBEX_ID_v7", "x"));
        assertEquals("", stored().getString("OMO_TOKEN", "x"));
        assertTrue(callbacks >= 10);

        Lorbebex._instance = null; // sign-out while a stored session is still being restored
        sdk = Lorbebex.THIS();
        stored().edit().putString("LORBEBEX_ID_v7", "u2").commit();
        sdk.Init(activity, true);
        // load is never called, so the restore stops with its URL loaded but no user info
        // received.
        assertTrue(HostStandIn.idleUntil(() -> webViewUrl().endsWith("/u2/login")));
        // Logging out during that restore sends an empty region, because no user info has arrived
        // yet.
        sdk.Logout();
        assertEquals(DEV + "/tomoauth/" + PKG + "/logout?region=", webViewUrl());
    }

    @Test
    public void currentEventFeedsGettersAndLeaderBoard() {
        init(true);
        // With both flags true and no user signed in, the current event is looked up and its
        // leaderboard opens with an empty account.
        sdk.UpdateCurrentEventID(true, true, () -> callbacks++);
        assertTrue(HostStandIn.idleUntil(sdk::isMsgDone));
        assertEquals(1, callbacks);
        assertEquals("ev-winter", sdk.getCurrentEventID());
        assertEquals("Winter Cup", sdk.getCurrentEventName());
        assertEquals(DEV + "/img/winter.png", sdk.getCurrentBannerUrl());
        assertEquals(DEV + "/games/" + PKG + "/events/ev-winter/scores?account=", webViewUrl());
    }

    @Test
    public void serverChoiceAndEventFilters() {
        init(false);
        // With the first flag false, the nearest event that has not ended is taken even if it has
        // not started, so prod gives ev-summer.
        sdk.UpdateCurrentEventID(false, false);
        assertTrue(HostStandIn.idleUntil(sdk::isMsgDone));
        assertEquals("ev-summer", sdk.getCurrentEventID()); // prod's nearest event has not started
        // With the first flag true, only a running event counts; prod has none, so all three event
        // getters are cleared to empty.
        sdk.UpdateCurrentEventID(true, false);
        assertTrue(HostStandIn.idleUntil(sdk::isMsgDone));
        assertEquals("", sdk.getCurrentEventID());
        assertEquals("", sdk.getCurrentEventName());
        assertEquals("", sdk.getCurrentBannerUrl());
        // SetServer(1) switches to the dev data after an init with prod, which the running
        // ev-winter confirms.
        sdk.SetServer(1);
        sdk.UpdateCurrentEventID(true, false);
        assertTrue(HostStandIn.idleUntil(sdk::isMsgDone));
        assertEquals("ev-winter", sdk.getCurrentEventID());
    }

    @Test
    public void sendScorePostsToCurrentEvent() throws Exception {
        init(true);
        signIn("u1");
        sdk.SendScore(4242, "2026-12-16T10:00:00Z", "1,2,3", "c0ffee");
        assertTrue(HostStandIn.idleUntil(() -> StandInServer.scores("ev-winter").stream().anyMatch(s -> s.optInt("score") == 4242)));
        String sent = StandInServer.scores("ev-winter").stream().filter(s -> s.optInt("score") == 4242).findFirst().get().toString();
        assertTrue(sent, sent.contains("\"tomoAccountId\":\"u1\"") && sent.contains("\"history\":\"1,2,3\"") && sent.contains("\"checksum\":\"c0ffee\""));
    }

    @Test
    public void sendScoreNeedsSignInAndEvent() throws Exception {
        init(true);
        // The score store is static and is never cleared between tests, so ev-winter may already
        // hold entries; the test compares against this count.
        int before = StandInServer.scores("ev-winter").size();
        sdk.SendScore(1, "t", "h", "c"); // signed out
        signIn("u1");
        // SetServer(0) selects prod, where no event is running, so the second score has no event
        // to go to; isMsgDone waits for that lookup.
        sdk.SetServer(0); // prod has no event running
        sdk.SendScore(2, "t", "h", "c");
        assertTrue(HostStandIn.idleUntil(sdk::isMsgDone));
        assertEquals(before, StandInServer.scores("ev-winter").size());
        assertTrue(StandInServer.scores("ev-summer").isEmpty());
    }

    @Test
    public void leaderBoardNeedsCurrentEvent() throws Exception {
        init(true);
        signIn("u1");
        sdk.SetServer(0);
        sdk.UpdateCurrentEventID(true, false);
        assertTrue(HostStandIn.idleUntil(sdk::isMsgDone));
        sdk.ShowLeaderBoard();
        // With no current event, ShowLeaderBoard leaves the house ad in place.
        assertEquals(DEV + "/adpage?region=jp", webViewUrl());
        sdk.SetServer(1);
        sdk.UpdateCurrentEventID(true, false);
        assertTrue(HostStandIn.idleUntil(sdk::isMsgDone));
        sdk.ShowLeaderBoard();
        // A page start on another host must not receive the script, so the last evaluated script
        // stays null.
        webView().getWebViewClient().onPageStarted(webView(), "https://game-config.example/", null);
        assertNull(shadowOf(webView()).getLastEvaluatedJavascript()); // the token stays off other sites
        assertEquals(DEV + "/games/" + PKG + "/events/ev-winter/scores?account=u1", webViewUrl());
        // On the leaderboard page the SDK evaluates a script that sets the account ID, the second
        // ID and the token.
        assertEquals("window.TomoAuth = { accountId:\"u1\", omoAccountId:\"omo-1\", omoAccessToken:\"" + sdk.getOMOToken() + "\" }", evaluated());
    }

    @Test
    public void webViewLinksAndBackClose() {
        init(true);
        // Both links are expected to close the WebView at once.
        for (String link : new String[] {DEV + "/closeWebview", DEV + "/tomoauth/logout"}) {
            sdk.Login();
            webView().getWebViewClient().shouldOverrideUrlLoading(webView(), link);
            assertNull(link, webView());
        }
        sdk.Login();
        // An OpenBrowser link is handed to an outside activity with the full URL, and the WebView
        // closes.
        webView().getWebViewClient().shouldOverrideUrlLoading(webView(), DEV + "/OpenBrowser?to=store");
        assertEquals(DEV + "/OpenBrowser?to=store", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(webView());
        sdk.Login();
        // Back with history goes back one page and keeps the WebView; back without history closes
        // it.
        shadowOf(webView()).setCanGoBack(true);
        assertTrue(HostStandIn.pressBack(webView()));
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        shadowOf(webView()).setCanGoBack(false);
        HostStandIn.pressBack(webView());
        assertNull(webView());
        sdk.Login();
        // CloseWebview removes the view that Login opened.
        sdk.CloseWebview();
        assertNull(webView());
    }

    @Test
    public void gotoLorbebexGamesOpensConfigLink() {
        init(true);
        sdk.gotoLorbebexGames();
        assertEquals(DEV + "/games", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
