/*
 * Shows the game on a SurfaceView, with the surface's lifecycle starting and stopping a loop
 * thread. Each pass of that loop locks the canvas, paints it white, lets Gamemanager draw, then
 * calls Gamemanager.update, and sleeps out the rest of a fixed frame time. Touches go to
 * Gamemanager only while the shared static state is STATE_GAMERUN. Construction takes the screen
 * size from Tool, registers the surface callbacks, shows the banner, and resets and loads the
 * game.
 */
package com.example.a2048;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Static and volatile; the loop thread reads it, and surfaceDestroyed clears it to stop the
     * loop.
     */
    static volatile boolean isRun = true; // 线程循环
    /** The one loop thread that may run; a loop that a newer surface replaced ends at its check. */
    static volatile Thread loopThread;

    /**
     * Frame period in milliseconds: the loop sleeps off whatever part of it drawing and updating
     * did not use, so 33 gives at most about 30 frames a second.
     */
    long speedTime = 33; // 线程速度

    SurfaceHolder holder;
    Gamemanager gameManager;

    /**
     * Static, so every GameView shares it; it stays -1 until a view is constructed, and only
     * STATE_GAMERUN makes drawing, updating and touch handling do anything.
     */
    public static int currentState = -1;
    public static final int STATE_GAMERUN = 5;  //游戏进行中
    int screenWidth = 800; // 屏幕分辨率
    int screenHeight = 800; // 屏幕分辨率

    // last touch position
    int lastTouchX;
    int lastTouchY;

    public GameView(Context context) {
        super(context);
        screenWidth = Tool.screenWidth;
        screenHeight = Tool.screenHeight;
        holder = this.getHolder();
        holder.addCallback(this);
        currentState = STATE_GAMERUN;
        gameManager = Gamemanager.getGamemanager();
        // The banner goes up first, so that the help screen of a first run hides it again.
        MainActivity.app.showADS();
        gameManager.resetGame();
        gameManager.LoadGameData();

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Set back to true because surfaceDestroyed cleared it; without this a recreated surface's
        // loop would exit on its first check.
        isRun = true;
        // Assigning the new thread before starting it makes any older loop fail its identity check
        // and end, so only one loop draws.
        loopThread = new Thread(new MyThread());
        loopThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isRun = false;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        switch (currentState) {
            case STATE_GAMERUN:
                gameManager.onTouchEvent(me);
                break;
        }

        // Returns true in every state, so this view consumes each touch event whatever
        // currentState holds.
        return true;
    }

    @SuppressLint("WrongCall")
    class MyThread implements Runnable {
        @Override
        public void run() {
            while (isRun && loopThread == Thread.currentThread()) {
                try {
                    long lastTime = System.currentTimeMillis();
                    onDraw();
                    onUpdate();
                    // If the frame took 10 ms the loop sleeps 23 ms; at 40 ms the difference is
                    // negative and it does not sleep.
                    long useTime = (System.currentTimeMillis() - lastTime);
                    if (speedTime - useTime > 0) {
                        Thread.sleep(speedTime - useTime);
                    }

                } catch (Exception e) {
                    // An exception in one frame is only printed, and the loop goes on with the
                    // next frame.
                    e.printStackTrace();
                }
            }
        }
    }

    public void onDraw() {
        // lockCanvas can return null when no surface is available, and then the frame is skipped.
        Canvas c = holder.lockCanvas(null);
        if (c != null) {
            try {
                cleanScreen(c);
                switch (currentState) {
                    case STATE_GAMERUN:
                        gameManager.draw(c);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // In finally, so the canvas is posted and unlocked even when drawing throws,
                // leaving the surface unlocked for the next frame.
                holder.unlockCanvasAndPost(c);
            }
        }
    }

    public void cleanScreen(Canvas c) {
        Paint mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        // Fills from the origin to Tool.screenWidth1 by Tool.screenHeight1 with white, wiping the
        // previous frame before the game draws.
        c.drawRect(new Rect(0, 0, Tool.screenWidth1, Tool.screenHeight1), mPaint);
    }

    public void onUpdate() {
        switch (currentState) {
            case STATE_GAMERUN:
                gameManager.update();
                break;
        }
    }

}
