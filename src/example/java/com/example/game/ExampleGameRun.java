// Runs the example game under Robolectric (Android's host here) against the stand-ins of stubs/ and
// prints what each SDK call gave back. Settings: -Dexample.user (who signs in), -Dexample.dev (isDev).
package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.lorbebex.nxtomosdk.Lorbebex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import standin.HostStandIn;
import standin.StandInServer;

/**
 * StandInServer is started before the activity is built because onCreate calls Init at once, and
 * the run then waits for configuration and the house-ad page to arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {
    ExampleGameActivity game;

    @Test
    public void run() throws Exception {
        String user = System.getProperty("example.user", "u1");
        // Boolean.parseBoolean gives true only for "true" in any letter case, so any other value,
        // such as yes, selects prod.
        boolean dev = Boolean.parseBoolean(System.getProperty("example.dev", "true"));
        StandInServer.start();
        Lorbebex sdk = Lorbebex.THIS();

        Intent start = new Intent().putExtra("isDev", dev);
        game = Robolectric.buildActivity(ExampleGameActivity.class, start).setup().get();
        // Start-up counts as finished only when the init flag is set and the WebView has loaded
        // the house-ad page, not when only one of the two has happened.
        await("start-up", () -> sdk.getIsInit() && webViewShows("/adpage"));
        print("isDev", dev);
        print("getIsInit", sdk.getIsInit());
        print("logo, login image", sdk.getLogoImageUrl() + " " + sdk.getLoginImageUrl());
        print("AdMob app, banner, interstitial, reward", sdk.getAdmobAppID() + " " + sdk.getAdmobBannerID() + " "
                + sdk.getAdmobInterstitialID() + " " + sdk.getAdmobRewardID());
        print("Vungle interstitial, reward", sdk.getVungleInterstitialID() + " " + sdk.getVungleRewardID());
        printWebView("house ad");

        game.signIn();
        // load finds the sign-in form, submits it as this user and hands the redirect to the SDK's
        // WebViewClient; it returns the URL the WebView had loaded, not the redirect target.
        String signInPage = HostStandIn.load(game, user);
        print("sign-in WebView", signInPage);
        // The text before the sign-in path segment is the base URL the SDK picked; if that segment
        // were missing, indexOf would give -1 and substring would throw, which stops the run.
        print("tomoAuthUrl picked", signInPage.substring(0, signInPage.indexOf("/tomoauth/")));
        await("sign-in", () -> sdk.isLogin() && sdk.isMsgDone() && webViewShows("/adpage"));
        print("isLogin", sdk.isLogin());
        print("Lorbebex ID, OMO ID, OMO token", sdk.getLorbebexID() + " " + sdk.getOMOID() + " " + sdk.getOMOToken());
        print("region, subscriber", sdk.getUserRegion() + " " + sdk.getIsSubscriber());
        printWebView("house ad");

        game.showEvent();
        await("event", sdk::isMsgDone);
        print("current event ID, name, banner", sdk.getCurrentEventID() + " " + sdk.getCurrentEventName() + " " + sdk.getCurrentBannerUrl());
        String eventId = sdk.getCurrentEventID();
        // An empty event ID means no event is running, so the score and leaderboard steps are
        // skipped rather than sent to an event that does not exist.
        if (eventId.isEmpty()) {
            print("no event is running", "no score is sent, no leaderboard opens");
        } else {
            print("leaderboard WebView", shadowOf(HostStandIn.webView(game)).getLastLoadedUrl());
            game.gameOver(1234);
            // Polls the scores StandInServer holds until an entry from this user appears, which
            // shows that the post reached the server.
            await("score", () -> StandInServer.scores(eventId).stream().anyMatch(s -> s.optString("tomoAccountId").equals(user)));
            print("scores the stand-in holds for " + eventId, StandInServer.scores(eventId));
            game.openLeaderBoard();
            printWebView("leaderboard");
        }

        game.moreGames();
        // getNextStartedActivity returns the intent that moreGames started and removes it from the
        // queue, so it is read only once here.
        print("browser intent", shadowOf(game).getNextStartedActivity().getDataString());

        game.signOut();
        print("sign-out WebView", shadowOf(HostStandIn.webView(game)).getLastLoadedUrl());
        print("isLogin", sdk.isLogin());
        StandInServer.stop();
    }

    boolean webViewShows(String part) {
        WebView view = HostStandIn.webView(game);
        return view != null && shadowOf(view).getLastLoadedUrl().contains(part);
    }

    void printWebView(String what) throws Exception {
        // Passing an empty user reloads the current page and fires onPageStarted and
        // onPageFinished, so the page script the SDK evaluates can then be read from the shadow.
        print(what + " WebView", HostStandIn.load(game, ""));
        print(what + " script", shadowOf(HostStandIn.webView(game)).getLastEvaluatedJavascript());
    }

    static void await(String what, BooleanSupplier done) {
        // idleUntil gives up after about ten seconds, so a missing answer fails the run with the
        // step's name instead of hanging.
        if (!HostStandIn.idleUntil(done)) throw new AssertionError("no answer in time: " + what);
    }

    static void print(String what, Object value) {
        System.out.println("[example] " + what + ": " + value);
    }
}
