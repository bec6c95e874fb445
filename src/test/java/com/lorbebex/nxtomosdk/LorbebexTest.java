package com.lorbebex.nxtomosdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.HostStandIn;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LorbebexTest {
    static final String PKG = "com.lorbebex.nxtomosdk";
    static final String DEV = "https://localhost/dev";
    Activity activity;
    Lorbebex sdk;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        Lorbebex._instance = null;
        sdk = Lorbebex.THIS();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    WebView webView() {
        return HostStandIn.webView(activity);
    }

    @Test
    public void compareVersionNames() {
        assertEquals(-1, sdk.compareVersionNames("1.2.3", "1.10.0"));
        assertEquals(1, sdk.compareVersionNames("2.0", "1.9.9"));
        assertEquals(0, sdk.compareVersionNames("1.0.0", "1.0.0"));
        assertEquals(1, sdk.compareVersionNames("1.0.0.1", "1.0.0"));
    }

    @Test
    public void initReadsConfigAndPicksDevServer() throws Exception {
        sdk.Init(activity, true);
        assertTrue(HostStandIn.idleUntil(() -> sdk.getIsInit() && webView() != null));
        assertEquals("https://localhost/dev/img/logo.png", sdk.getLogoImageUrl());
        assertEquals("dev-admob-banner", sdk.getAdmobBannerID());
        assertFalse(sdk.isLogin());
        System.out.println(shadowOf(webView()).getLastLoadedUrl());
        HostStandIn.load(activity, "u1");
        System.out.println(shadowOf(webView()).getLastEvaluatedJavascript());
    }
}
