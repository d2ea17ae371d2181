/*
 * Starts the game. On creation it publishes itself through static fields, records the display size
 * in Tool, derives a layout size at most 480 wide, prepares SoundManager and shows a GameView as
 * the whole content. The other methods pass ad requests on to AdService and open a share chooser
 * for a text.
 */
package com.example.a2048;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.ads.AdService;
import com.sound.SoundManager;

/**
 * The launcher activity: sizes the layout to the display and shows the GameView full screen.
 */
public class MainActivity extends Activity {
    public static MainActivity app;
    public static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // app and context are static, so a later onCreate replaces the references that other code
        // reaches through them.
        app = this;
        context = this;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Tool.screenWidth1 = dm.widthPixels;
        Tool.screenHeight1 = dm.heightPixels;
        Tool.screenWidth = Tool.screenWidth1;
        Tool.screenHeight = Tool.screenHeight1;
        // Wider screens keep the 480-wide layout and scale it up.
        if (Tool.screenWidth1 > 480) {
            Tool.screenWidth = 480;
            // Height keeps the screen's aspect ratio: a 1080x1920 display gives 1920 * 480 / 1080
            // = 853 in integer division.
            Tool.screenHeight = Tool.screenHeight1 * 480 / Tool.screenWidth1;
        }
        // init runs before the GameView exists, so the context and pool that LoadSoundEffect and
        // PlayEffect use are already set when the view is created.
        SoundManager.init(this);
        setContentView(new GameView(this));
    }

    public void showADS() {
        AdService.showBanner();
    }

    public void hideADS() {
        AdService.hideBanner();
    }

    public void showSpotAds() {
        AdService.showInterstitial();
    }

    public void showRecommendGameWall() {
        AdService.showGameWall();
    }

    public void Share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Wrapping the send intent in a chooser lists the apps that accept plain text, with the
        // given string as the chooser's title.
        startActivity(Intent.createChooser(intent, "分享"));
    }
}
