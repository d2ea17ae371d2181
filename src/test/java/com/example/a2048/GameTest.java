/*
 * Drives the game end to end under Robolectric. Each test may write a save file, then starts
 * MainActivity, finds its GameView and feeds it touches in layout coordinates times SCALE. It
 * reads the board back through the file the game saves. freshProcess resets Gamemanager's static
 * state and makes new tiles predictable, a shadow SoundPool lets played sounds be matched to their
 * assets, and AdService's log lines record the ads asked for.
 */
package com.example.a2048;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The game as its users play it: MainActivity started under Robolectric on a 1080x1920 screen
 * (layout scale 2.25), touched at layout coordinates times the scale.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = GameTest.ShadowAssetSoundPool.class)
public class GameTest {
    /**
     * Screen width over layout width; touches are multiplied by it, and drawn pixels are probed at
     * layout points times it.
     */
    static final float SCALE = 1080 / 480f;
    static final int[][] EMPTY = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
    // A swipe left fills the last cell with a 2 and leaves no merge.
    static final int[][] LOCKING = {{4, 8, 4, 8}, {8, 4, 8, 4}, {4, 8, 4, 8}, {0, 16, 32, 16}};

    /** Gives sounds loaded from an asset a path to be found by, "asset@" and its offset. */
    @Implements(SoundPool.class)
    public static class ShadowAssetSoundPool extends ShadowSoundPool {
        /**
         * The pool that loaded last, which played asks. It stays null until a sound is loaded, and
         * soundOffPlaysNothing relies on that.
         */
        static ShadowAssetSoundPool last;

        @Implementation
        protected int load(AssetFileDescriptor afd, int priority) {
            last = this;
            // Keying the sound by the descriptor's start offset lets played find it again from a
            // fresh descriptor of the same asset.
            return load("asset@" + afd.getStartOffset(), priority);
        }
    }

    MainActivity app;
    GameView view;
    Gamemanager gm = Gamemanager.getGamemanager();

    @Before
    public void freshProcess() {
        // Gamemanager's state is static, as in one process; each test starts as a new one.
        Gamemanager.currentGamestate = Gamemanager.STATE_GAME_RUN;
        Gamemanager.score = 0;
        Gamemanager.bestScore = 0;
        Gamemanager.isSoundopen = true;
        // New tiles are 2s and go to the first empty cell, column by column.
        gm.rnd = new Random() {
            @Override
            public int nextInt(int bound) {
                return 0;
            }
        };
        // Cleared so that a test sees only a pool created during its own run.
        ShadowAssetSoundPool.last = null;
    }

    void start() {
        // setup takes the activity through create, start and resume, so onCreate has run before
        // the test looks for the view.
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setContentView makes the GameView the first child of android.R.id.content.
        view = (GameView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
    }

    File saveFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "gamedata.sav");
    }

    /** Writes gamedata.sav as saveGameData does; rows[y][x] holds tile values, 0 for empty. */
    void save(boolean sound, int best, int score, int[][] rows) throws Exception {
        byte[] save = new byte[1024];
        save[1] = (byte) (sound ? 1 : 0);
        // Best score goes from offset 5 and score from 10, in the byte order intToBytes uses;
        // willFailSavesAndTheNextStartLoads reads them back with bytesToInt(..., false).
        Gamemanager.intToBytes(save, 5, best);
        Gamemanager.intToBytes(save, 10, score);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                // A tile stores its exponent minus one: 2 gives 0, 8 gives
                // numberOfTrailingZeros(8) - 1 = 2, and an empty cell gives -1. Cell (x, y) sits
                // at 20 + x * 4 + y, so each column's four cells are consecutive.
                save[20 + x * 4 + y] = (byte) (rows[y][x] == 0 ? -1 : Integer.numberOfTrailingZeros(rows[y][x]) - 1);
            }
        }
        // The files directory may not exist before anything has been written to it.
        saveFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(saveFile())) {
            out.write(save);
        }
    }

    /** The board as rows[y][x] of tile values, read back from the file the game saves. */
    int[][] board() throws Exception {
        // Saving first makes the file show the board as it is now, not as it was last written.
        gm.saveGameData();
        byte[] save = Files.readAllBytes(saveFile().toPath());
        int[][] rows = new int[4][4];
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                // Inverse of save: a stored 2 gives 2 << 2 = 8, and any negative byte gives an
                // empty cell.
                rows[y][x] = save[20 + x * 4 + y] < 0 ? 0 : 2 << save[20 + x * 4 + y];
            }
        }
        return rows;
    }

    void touch(int action, int x, int y) {
        // Layout coordinates are multiplied by SCALE into screen pixels, and dispatchTouchEvent
        // delivers the event as the system would.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * SCALE, y * SCALE, 0));
    }

    void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
    }

    /** A swipe in layout px from the board's middle, then one frame of the loop. */
    void swipe(int dx, int dy) {
        touch(MotionEvent.ACTION_DOWN, 240, 460);
        // No ACTION_UP follows, so the tests expect the move alone to make the swipe.
        touch(MotionEvent.ACTION_MOVE, 240 + dx, 460 + dy);
        // Calling onUpdate here, instead of waiting for the loop thread, makes the result ready
        // for the next assertion.
        view.onUpdate();
    }

    List<String> ads() {
        List<String> lines = new ArrayList<String>();
        // ShadowLog keeps each Log call, so the AdService lines list the ads asked for, in order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdService")) {
            lines.add(item.msg);
        }
        return lines;
    }

    boolean played(String asset) throws Exception {
        try (AssetFileDescriptor afd = app.getAssets().openFd(asset)) {
            // Builds the same key the shadow made when loading. This needs a pool to have loaded a
            // sound first, since last is otherwise null.
            return ShadowAssetSoundPool.last.wasPathPlayed("asset@" + afd.getStartOffset());
        }
    }

    @Test
    public void startShowsSavedGameFullScreen() throws Exception {
        save(true, 40, 12, new int[][]{{2, 4, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 8}, {0, 0, 0, 0}});
        start();
        // The window flag shows that the game hides the status bar.
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(Gamemanager.STATE_GAME_RUN, Gamemanager.currentGamestate);
        assertEquals(12, Gamemanager.score);
        assertArrayEquals(new int[][]{{2, 4, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 8}, {0, 0, 0, 0}}, board());
    }

    @Test
    public void aQuicklyRecreatedSurfaceRunsOneLoop() throws Exception {
        start();
        // The surface is created, destroyed and created again at once. The sleeps give threads
        // time to start or end before loopThreads counts them.
        view.surfaceCreated(view.getHolder());
        view.surfaceDestroyed(view.getHolder());
        view.surfaceCreated(view.getHolder());
        Thread.sleep(200);
        // Only one loop thread may survive the quick recreation, and none may remain after the
        // final destroy.
        assertEquals(1, loopThreads());
        view.surfaceDestroyed(view.getHolder());
        Thread.sleep(200);
        assertEquals(0, loopThreads());
    }

    int loopThreads() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // A thread counts once for each frame of its stack in GameView's inner MyThread
                // class, so a stack with two such frames would count twice.
                if (frame.getClassName().equals(GameView.class.getName() + "$MyThread")) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void swipeMergesScoresAndDrawsScaled() throws Exception {
        // Moving left, row 0 [2, 2, 4, 0] becomes [4, 4, 0, 0]: the 2s merge for 4 points and the
        // existing 4 is not merged again. The 64 slides to column 0, and the new 2 takes the first
        // empty cell column by column, (0, 1).
        save(true, 2, 0, new int[][]{{2, 2, 4, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 64}});
        start();
        swipe(-100, 0);
        assertArrayEquals(new int[][]{{4, 4, 0, 0}, {2, 0, 0, 0}, {0, 0, 0, 0}, {64, 0, 0, 0}}, board());
        assertEquals(4, Gamemanager.score);
        // bestScore rises from the saved 2 to the new score of 4.
        assertEquals(4, Gamemanager.bestScore);

        // The 64 now stands in the bottom-left cell, layout (36, 574) to (126, 664).
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        gm.draw(new Canvas(bitmap));
        // (46, 584) is 10 px inside the 64's cell, so the tile's colour is expected there. (364,
        // 584) lies in the same row away from any tile.
        assertEquals(0xFFFF4500, bitmap.getPixel((int) (46 * SCALE), (int) (584 * SCALE)));
        assertEquals(0xFFCDC5BF, bitmap.getPixel((int) (364 * SCALE), (int) (584 * SCALE)));
    }

    @Test
    public void topStageTilesMergeAndStillDraw() throws Exception {
        save(true, 0, 0, new int[][]{{4096, 4096, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        start();
        swipe(-100, 0);
        assertEquals(8192, board()[0][0]);
        assertEquals(8192, Gamemanager.score);
        // The test passes if draw finishes without throwing for the 8192 tile.
        gm.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void swipeNeedsMoreThan90LayoutPx() throws Exception {
        save(true, 0, 0, new int[][]{{0, 0, 0, 2}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        start();
        // 80 layout px is under the threshold, so nothing moves and no tile is added. 95 down is
        // over it: the 2 moves to the bottom right and a new 2 appears at (0, 0).
        swipe(-80, 0);
        assertArrayEquals(new int[][]{{0, 0, 0, 2}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}, board());
        swipe(0, 95);
        assertArrayEquals(new int[][]{{2, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 2}}, board());
    }

    @Test
    public void eachTileMergesOncePerMoveInEveryDirection() throws Exception {
        save(true, 0, 0, new int[][]{{2, 2, 2, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        start();
        // Three 2s moving left: the first two merge and the third only slides, giving [4, 2, 0,
        // 0]. The new 2 goes to row 1 of column 0, so row 0 is unchanged.
        swipe(-100, 0);
        assertArrayEquals(new int[]{4, 2, 0, 0}, board()[0]);

        save(true, 0, 0, new int[][]{{0, 2, 2, 2}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        start();
        // Moving right merges the pair nearest the wall: [0, 2, 2, 2] becomes [0, 0, 2, 4], and
        // the new 2 fills (0, 0).
        swipe(100, 0);
        assertArrayEquals(new int[]{2, 0, 2, 4}, board()[0]);

        save(true, 0, 0, new int[][]{{0, 0, 0, 2}, {0, 0, 0, 2}, {0, 0, 0, 2}, {0, 0, 0, 0}});
        start();
        swipe(0, -100);
        // Column 3 [2, 2, 2, 0] moving up gives [4, 2, 0, 0]; the new 2 lands at (0, 0).
        assertArrayEquals(new int[][]{{2, 0, 0, 4}, {0, 0, 0, 2}, {0, 0, 0, 0}, {0, 0, 0, 0}}, board());

        save(true, 0, 0, new int[][]{{0, 0, 0, 0}, {0, 0, 0, 2}, {0, 0, 0, 2}, {0, 0, 0, 2}});
        start();
        swipe(0, 100);
        assertArrayEquals(new int[][]{{2, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 2}, {0, 0, 0, 4}}, board());
        // Each save written before start sets the score to 0, so only the last merge counts.
        assertEquals(4, Gamemanager.score);
    }

    @Test
    public void nothingMovedAddsNoTile() throws Exception {
        save(true, 0, 0, new int[][]{{2, 4, 0, 0}, {8, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        start();
        // [2, 4] and [8] already sit at the left with no equal neighbours, so nothing changes.
        swipe(-100, 0);
        assertArrayEquals(new int[][]{{2, 4, 0, 0}, {8, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}, board());
        assertEquals(0, Gamemanager.score);
    }

    @Test
    public void moveAndMergePlayTheirSounds() throws Exception {
        save(true, 0, 0, new int[][]{{0, 2, 0, 4}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        start();
        // [0, 2, 0, 4] slides left to [2, 4, 0, 0] with no merge, so only move.wav is expected.
        swipe(-100, 0);
        assertTrue(played("sound/move.wav"));
        assertFalse(played("sound/merge.wav"));
        // The new 2 lands under the first 2, and a swipe up merges them.
        swipe(0, -100);
        assertTrue(played("sound/merge.wav"));
    }

    @Test
    public void soundOffPlaysNothing() throws Exception {
        save(false, 0, 0, new int[][]{{2, 2, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        start();
        swipe(-100, 0);
        assertEquals(4, Gamemanager.score);
        // With sound off, no SoundPool load happens at all, so the shadow never records a pool.
        assertNull(ShadowAssetSoundPool.last);
    }

    @Test
    public void settingsButtons() throws Exception {
        save(true, 0, 100, new int[][]{{2, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 32}});
        start();
        // Five 90 px buttons with 25 px gaps, centred in the 853 px high layout from y = 151.
        tap(250, 135);
        assertEquals(Gamemanager.STATE_GAME_SETTING, Gamemanager.currentGamestate);
        // Button tops run 151, 266, 381, 496 and 611, each 115 below the last, so taps at 196,
        // 311, 426, 541 and 656 hit their centres. The third button toggles sound.
        tap(240, 426);
        assertFalse(Gamemanager.isSoundopen);
        tap(240, 656);
        assertEquals("game wall shown", ads().get(ads().size() - 1));
        // The first button returns to the game with the score and board kept.
        tap(240, 196);
        assertEquals(Gamemanager.STATE_GAME_RUN, Gamemanager.currentGamestate);
        assertEquals(100, Gamemanager.score);
        tap(250, 135);
        // The fourth button opens help, and a tap at (240, 600) leaves it.
        tap(240, 541);
        assertEquals(Gamemanager.STATE_GAME_HELP, Gamemanager.currentGamestate);
        tap(240, 600);
        tap(250, 135);
        // The second button restarts the game: the score is 0 and three 2s stand in column 0, as
        // the fixed rnd places them.
        tap(240, 311);
        assertEquals(Gamemanager.STATE_GAME_RUN, Gamemanager.currentGamestate);
        assertEquals(0, Gamemanager.score);
        assertArrayEquals(new int[][]{{2, 0, 0, 0}, {2, 0, 0, 0}, {2, 0, 0, 0}, {0, 0, 0, 0}}, board());
    }

    @Test
    public void firstRunShowsHelpUntilBackToGame() {
        // With no save file present, the game starts in help.
        start();
        assertEquals(Gamemanager.STATE_GAME_HELP, Gamemanager.currentGamestate);
        tap(240, 600);
        assertEquals(Gamemanager.STATE_GAME_RUN, Gamemanager.currentGamestate);
    }

    @Test
    public void shareOffersBestScore() throws Exception {
        save(true, 1234, 10, EMPTY);
        start();
        // (400, 135) is the share button. The text offered is expected to carry the best score,
        // not the current 10.
        tap(400, 135);
        // Share starts a chooser, and its EXTRA_INTENT carries the ACTION_SEND intent.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("1234"));
    }

    @Test
    public void lockedBoardFailsAfterASecondAndRetryStartsAgain() throws Exception {
        save(true, 0, 0, LOCKING);
        start();
        // Moving left slides [0, 16, 32, 16] to [16, 32, 16, 0], and the new 2 fills (3, 3). That
        // leaves no empty cell and no equal neighbours, so the game enters WILLFAIL.
        swipe(-100, 0);
        assertEquals(Gamemanager.STATE_GAME_WILLFAIL, Gamemanager.currentGamestate);
        view.onUpdate();
        assertEquals(Gamemanager.STATE_GAME_WILLFAIL, Gamemanager.currentGamestate);
        // Only after more than a second does the next onUpdate switch to FAIL.
        Thread.sleep(1100);
        view.onUpdate();
        assertEquals(Gamemanager.STATE_GAME_FAIL, Gamemanager.currentGamestate);

        // A tap on the fail screen retries: an interstitial is asked for and the board restarts as
        // in settingsButtons.
        tap(240, 600);
        assertEquals(Gamemanager.STATE_GAME_RUN, Gamemanager.currentGamestate);
        assertEquals("interstitial shown", ads().get(ads().size() - 1));
        assertArrayEquals(new int[][]{{2, 0, 0, 0}, {2, 0, 0, 0}, {2, 0, 0, 0}, {0, 0, 0, 0}}, board());
    }

    @Test
    public void fullBoardWithAMergeLeftIsNotLost() throws Exception {
        save(true, 0, 0, new int[][]{{4, 8, 4, 8}, {8, 4, 8, 4}, {4, 8, 4, 8}, {0, 16, 32, 2}});
        start();
        // [0, 16, 32, 2] moves to [16, 32, 2, 0], and the new 2 at (3, 3) stands beside that 2, so
        // a merge is left.
        swipe(-100, 0);
        assertEquals(Gamemanager.STATE_GAME_RUN, Gamemanager.currentGamestate);
    }

    @Test
    public void makingTheMarriageTileWins() throws Exception {
        // 1024 + 1024 makes 2048 and wins. The save's first cell then holds exponent 11 minus one,
        // which is 10.
        save(true, 0, 0, new int[][]{{1024, 1024, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        start();
        swipe(-100, 0);
        assertEquals(Gamemanager.STATE_GAME_WIN, Gamemanager.currentGamestate);
        assertEquals(10, Files.readAllBytes(saveFile().toPath())[20]);
        tap(240, 600);
        assertEquals(Gamemanager.STATE_GAME_RUN, Gamemanager.currentGamestate);
        // Play continues after the win screen, and the 2048 slides right to column 3.
        swipe(100, 0);
        assertEquals(2048, board()[0][3]);
    }

    @Test
    public void marriageTileOnALockedBoardStillFails() throws Exception {
        save(true, 0, 0, new int[][]{{1024, 1024, 4, 8}, {8, 2, 4, 16}, {2, 4, 8, 32}, {4, 8, 16, 64}});
        start();
        // The 2048 is made, yet the board is left with no move, and the test expects the lock to
        // prevail over the win.
        swipe(-100, 0);
        assertEquals(Gamemanager.STATE_GAME_WILLFAIL, Gamemanager.currentGamestate);
        Thread.sleep(1100);
        view.onUpdate();
        assertEquals(Gamemanager.STATE_GAME_FAIL, Gamemanager.currentGamestate);
    }

    @Test
    public void willFailSavesAndTheNextStartLoads() throws Exception {
        save(false, 500, 100, LOCKING);
        start();
        // The lock makes the game save at once. The file keeps sound off, best 500 and score 100
        // as loaded.
        swipe(-100, 0);
        byte[] saved = Files.readAllBytes(saveFile().toPath());
        assertEquals(0, saved[1]);
        assertEquals(500, Gamemanager.bytesToInt(saved, 5, false));
        assertEquals(100, Gamemanager.bytesToInt(saved, 10, false));

        // Resetting the statics and starting again imitates a new process, which must load all of
        // this back.
        freshProcess();
        start();
        assertFalse(Gamemanager.isSoundopen);
        assertEquals(500, Gamemanager.bestScore);
        assertEquals(100, Gamemanager.score);
        assertArrayEquals(new int[][]{{4, 8, 4, 8}, {8, 4, 8, 4}, {4, 8, 4, 8}, {16, 32, 16, 2}}, board());
        // Loading and then saving again gives back the same bytes.
        assertArrayEquals(saved, Files.readAllBytes(saveFile().toPath()));
    }

    @Test
    public void bannerOnlyWhileTheGameRuns() {
        start();
        tap(240, 600);
        tap(250, 135);
        // Starting logs a show and then a hide as help opens. Leaving help shows the banner again,
        // and opening settings hides it.
        assertEquals(Arrays.asList("banner shown", "banner hidden", "banner shown", "banner hidden"), ads());
    }
}
