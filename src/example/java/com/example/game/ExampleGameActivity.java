// Example: the part of a game's Activity that calls the SDK, no more.
package com.example.game;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.lorbebex.nxtomosdk.Lorbebex;

public class ExampleGameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The isDev extra chooses the dev or prod configuration; a launch intent without it gets
        // true, so a plain launch uses dev.
        Lorbebex.THIS().Init(this, getIntent().getBooleanExtra("isDev", true));
    }

    void signIn() {
        // The callback reads the account ID only once sign-in has finished, so the log line shows
        // the new account, not an empty one.
        Lorbebex.THIS().Login(() -> Log.i("ExampleGame", "signed in as " + Lorbebex.THIS().getLorbebexID()));
    }

    void showEvent() {
        Lorbebex.THIS().UpdateCurrentEventID(true, true);
    }

    void gameOver(int score) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        String history = "1,2,3";
        // The last argument is the hex String.hashCode of score, timestamp and history joined in
        // that order; with score 1234 the hashed text begins with "1234", then the millis, then
        // "1,2,3".
        Lorbebex.THIS().SendScore(score, timestamp, history, Integer.toHexString((score + timestamp + history).hashCode()));
    }

    void openLeaderBoard() {
        Lorbebex.THIS().ShowLeaderBoard();
    }

    void moreGames() {
        Lorbebex.THIS().gotoLorbebexGames();
    }

    void signOut() {
        Lorbebex.THIS().LogOut(() -> Log.i("ExampleGame", "signed out"));
    }
}
