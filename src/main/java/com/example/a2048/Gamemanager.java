/*
 * Runs a 4x4 sliding-tile merge game in which tiles show named stages instead of numbers. One
 * lazily created shared instance holds the board, and static fields hold the score and screen
 * state. onTouchEvent turns touches into either a queued move or a button action. update applies
 * the queued move on the next tick and advances the delayed fail state, and draw paints the board
 * plus the overlay for the current state. A move slides and merges tiles, adds a random tile and
 * may switch to win or will-fail; entering either of those saves the board, sound flag and scores
 * to one fixed-layout file, which LoadGameData reads back.
 */
package com.example.a2048;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import com.sound.SoundManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;

public class Gamemanager {
    /**
     * Screen states. Every state draws the board, and fail, win, settings and help add an overlay
     * on top; swipes are read only in the run state.
     */
    public static final int STATE_GAME_RUN = 2;
    public static final int STATE_GAME_WILLFAIL = 3;
    public static final int STATE_GAME_FAIL = 4;
    public static final int STATE_GAME_WIN = 5;
    public static final int STATE_GAME_SETTING = 6;
    public static final int STATE_GAME_HELP = 7;
    private static Gamemanager gameManager=null;
    /**
     * These are static, so the state, score and best score are shared by every caller and are not
     * tied to the single instance.
     */
    public static int currentGamestate = STATE_GAME_RUN; //游戏开始场景
    public static int score = 0; //游戏分数
    public static int bestScore = 0; //游戏最高分
    static boolean isRun = true; //游戏是否运行

    /**
     * Last touch-down point, already divided by the width scale so it is in the 480-wide layout
     * coordinates that draw uses.
     */
    int lastTouchX;
    int lastTouchY;
    /**
     * Pending swipe direction, one of the MOVE_ constants or -1 for none; onTouchEvent sets it and
     * update consumes and clears it only while the game runs.
     */
    public int movetype = -1;

    /**
     * Cell contents: -1 is empty, and any other value is a level used as an index into data_num
     * and the name and colour tables; the first index is the column and the second the row,
     * matching the x and y that draw uses.
     */
    private int[][] gamedata = new int[4][4];
    /**
     * Frames of grow animation left per cell. draw scales the tile by (maxEffect - effect) /
     * maxEffect and counts it down by one per frame until it reaches 0.
     */
    private float gamedataEffect[][] = new float[4][4];
    /**
     * Tile value for each level; a merge scores the new level's value, so index 0 is 2 and index
     * 10 is the winning 2048.
     */
    private int data_num[] = {2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192};
    /**
     * The table has one entry fewer than data_num, so a tile past index 11 is drawn with the last
     * name.
     */
    private String data_string[] = {"单身", "搭讪", "约会", "暧昧", "表白", "恋爱", "牵手", "拥抱", "接吻", "订婚", "结婚", "爱爱"};
    /**
     * Text colour per level: the two lowest levels get dark text and the rest white.
     */
    private int data_num_color[] = {0xFF616161, 0xFF616161, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
    /**
     * Tile background colour per level, indexed like data_num.
     */
    private int data_numbg_color[] = {0xFFFFEFDB, 0xFFFFE7BA, 0xFFFF8C69, 0xFFFF7256, 0xFFFF6347, 0xFFFF4500, 0xFFEEDC82, 0xFFEEC900, 0xFFEEAD0E, 0xFFEE9A00, 0xFFFFA54F, 0xFFB3EE3A, 0xFFB3EE3A};
    public static boolean isSoundopen = true;
    /**
     * Allows one swipe per touch-down: set on ACTION_DOWN and cleared as soon as a swipe is
     * recognised, so a long drag yields a single move.
     */
    boolean isEnable = false;
    Random rnd=new Random();
    /**
     * Cleared once saved data has been loaded.
     */
    boolean isfirst = true;

    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static Gamemanager getGamemanager(){
        if (gameManager==null){
            gameManager=new Gamemanager();
        }
        return gameManager;
    }

    /**
     * Empties every cell and clears animations before placing three starting tiles; the score is
     * reset but the best score is kept.
     */
    public void resetGame() {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                gamedata[i][j] = -1;
                gamedataEffect[i][j] = 0;
            }
        }
        score = 0;
        createANewData();
        createANewData();
        createANewData();
    }

    /**
     * Does nothing if no cell is empty. A new tile starts at the full effect count, so it grows
     * from scale 0 over maxEffect frames. If it fills the last gap and no neighbours match, the
     * game moves to the will-fail state.
     */
    private void createANewData() {
        Position newTemp = getNullPosition();
        if (newTemp != null) {
            gamedata[newTemp.x][newTemp.y] = createNewnum();
            gamedataEffect[newTemp.x][newTemp.y] = maxEffect;
            if (isDie()) {
                changeState(STATE_GAME_WILLFAIL);
            }
        }
    }

    /**
     * Picks the level of a new tile: nextInt(8) has eight equally likely results and only 3 gives
     * level 1 (a 4), so a 4 appears one time in eight and a 2 otherwise.
     */
    private int createNewnum() {
        int newNum = (rnd.nextInt(8)==3)?1:0;
        Tool.Log("newNum==" + newNum);
        return newNum;
    }

    /**
     * Picks an empty cell uniformly at random, or returns null when none is empty. The first pass
     * counts empty cells and a random rank below that count is drawn. The second pass walks the
     * cells in the same column-then-row order to the cell with that rank; with three empty cells
     * and rank 2, the third empty cell met is chosen.
     */
    private Position getNullPosition() {
        int numNullnum = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                if (gamedata[i][j] == -1) {
                    numNullnum++;
                }
            }
        }
        if (numNullnum == 0) {
            return null;
        } else {
            int rannum = rnd.nextInt(numNullnum);
            Tool.Log("numNullnum==" + numNullnum + "     rannum=" + rannum);
            // Reused as the rank of the empty cell currently being looked at.
            numNullnum = 0;
            Position tp = new Position();
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    if (gamedata[i][j] == -1) {
                        if (numNullnum == rannum) {
                            tp.setXY(i, j);
                            Tool.Log("x==" + i + "   y==" + j);
                            return tp;
                        } else {
                            numNullnum++;
                        }
                    }
                }
            }
            return tp;
        }
    }

    public static final int MOVE_LEFT = 1;
    public static final int MOVE_RIGHT = 2;
    public static final int MOVE_UP = 3;
    public static final int MOVE_DOWN = 4;

    /**
     * Applies one swipe. For each direction, a first pass only decides whether some tile has an
     * empty cell ahead of it. A second pass compacts each line toward the swipe edge, merging
     * equal neighbours at most once. A new tile and the move sound follow only if something slid
     * or merged, so a swipe that changes nothing adds no tile.
     */
    private void move(int type) {
        boolean isCanMove = false;
        boolean isSynthesis = false;
        boolean isWin = false;
        switch (type) {
            case MOVE_LEFT:
                // Scanning each row from the left edge, a tile found after an empty cell can slide
                // left; one such tile is enough, so the labelled break leaves both loops.
                OUT:
                for (int i = 0; i < 4; i++) {
                    boolean seenEmpty = false;
                    for (int j = 0; j < 4; j++) {
                        if (gamedata[j][i] == -1) {
                            seenEmpty = true;
                        } else if (gamedata[j][i] != -1) {
                            if (seenEmpty) {
                                isCanMove = true;
                                break OUT;
                            }
                        }
                    }
                }
                // temp is the next free column from the left, and lastdata is the level of the
                // last placed tile that may still merge. Worked row 2,2,4,empty (levels 0,0,1,-1):
                // the first 2 lands in column 0. The second 2 matches it, so column 0 becomes
                // level 1 (a 4), the score gains 4 and temp stays at 1. The 4 then lands in column
                // 1, giving 4,4,empty,empty.
                for (int i = 0; i < 4; i++) {
                    int temp = 0;
                    int lastdata = -1;
                    for (int j = 0; j < 4; j++) {
                        if (gamedata[j][i] != -1) {
                            int tempdata = gamedata[j][i];
                            // Clearing the old cell before writing the new one matters when temp
                            // equals j: the write then puts the tile back instead of the clear
                            // erasing it.
                            gamedata[j][i] = -1;
                            gamedata[temp][i] = tempdata;

                            // Merge: the tile just placed is removed and the one before it goes up
                            // one level, scoring the new value and starting a half-length grow
                            // animation.
                            if (lastdata == tempdata) {
                                gamedata[temp][i] = -1;
                                gamedata[temp - 1][i]++;
                                score += data_num[gamedata[temp - 1][i]];
                                gamedataEffect[temp - 1][i] = maxEffect / 2;
                                // Only reaching exactly level 10 (2048) by a merge sets the win
                                // flag.
                                if (data_num[gamedata[temp - 1][i]] == 2048) {
                                    isWin = true;
                                }
                                temp--;
                                // Resetting lastdata stops a merged tile from merging again in the
                                // same move, so 2,2,4 gives 4,4 and not 8.
                                lastdata = -1;
                                isSynthesis = true;
                                isCanMove = true;
                            } else {
                                lastdata = tempdata;
                            }
                            temp++;
                        }
                    }
                }
                break;
            // Mirror of the left case: rows are scanned and filled from column 3 downward, and a
            // merge raises the cell at temp + 1.
            case MOVE_RIGHT:
                OUT:
                for (int i = 0; i < 4; i++) {
                    boolean seenEmpty = false;
                    for (int j = 3; j >= 0; j--) {
                        if (gamedata[j][i] == -1) {
                            seenEmpty = true;
                        } else if (gamedata[j][i] != -1) {
                            if (seenEmpty) {
                                isCanMove = true;
                                break OUT;
                            }
                        }
                    }
                }

                for (int i = 0; i < 4; i++) {
                    int temp = 3;
                    int lastdata = -1;
                    for (int j = 3; j >= 0; j--) {
                        if (gamedata[j][i] != -1) {
                            int tempdata = gamedata[j][i];
                            gamedata[j][i] = -1;
                            gamedata[temp][i] = tempdata;
                            if (lastdata == tempdata) {
                                gamedata[temp][i] = -1;
                                gamedata[temp + 1][i]++;
                                score += data_num[gamedata[temp + 1][i]];
                                gamedataEffect[temp + 1][i] = maxEffect / 2;
                                if (data_num[gamedata[temp + 1][i]] == 2048) {
                                    isWin = true;
                                }
                                temp++;
                                lastdata = -1;
                                isSynthesis = true;
                                isCanMove = true;
                            } else {
                                lastdata = tempdata;
                            }
                            temp--;
                        }
                    }
                }
                break;
            // Same scheme on columns, filling from row 0 toward higher rows; here gamedata[i][j]
            // walks column i.
            case MOVE_UP:
                OUT:
                for (int i = 0; i < 4; i++) {
                    boolean seenEmpty = false;
                    for (int j = 0; j < 4; j++) {
                        if (gamedata[i][j] == -1) {
                            seenEmpty = true;
                        } else if (gamedata[i][j] != -1) {
                            if (seenEmpty) {
                                isCanMove = true;
                                break OUT;
                            }
                        }
                    }
                }
                for (int i = 0; i < 4; i++) {
                    int temp = 0;
                    int lastdata = -1;
                    for (int j = 0; j < 4; j++) {
                        if (gamedata[i][j] != -1) {
                            int tempdata = gamedata[i][j];
                            gamedata[i][j] = -1;
                            gamedata[i][temp] = tempdata;

                            if (lastdata == tempdata) {
                                gamedata[i][temp] = -1;
                                gamedata[i][temp - 1]++;
                                score += data_num[gamedata[i][temp - 1]];
                                gamedataEffect[i][temp - 1] = maxEffect / 2;
                                if (data_num[gamedata[i][temp - 1]] == 2048) {
                                    isWin = true;
                                }
                                temp--;
                                lastdata = -1;
                                isSynthesis = true;
                                isCanMove = true;
                            } else {
                                lastdata = tempdata;
                            }
                            temp++;
                        }
                    }
                }
                break;
            // Same scheme on columns, filled from row 3 toward row 0 and merging into the cell at
            // temp + 1.
            case MOVE_DOWN:
                OUT:
                for (int i = 0; i < 4; i++) {
                    boolean seenEmpty = false;
                    for (int j = 3; j >= 0; j--) {
                        if (gamedata[i][j] == -1) {
                            seenEmpty = true;
                        } else if (gamedata[i][j] != -1) {
                            if (seenEmpty) {
                                isCanMove = true;
                                break OUT;
                            }
                        }
                    }
                }
                for (int i = 0; i < 4; i++) {
                    int temp = 3;
                    int lastdata = -1;
                    for (int j = 3; j >= 0; j--) {
                        if (gamedata[i][j] != -1) {
                            int tempdata = gamedata[i][j];
                            gamedata[i][j] = -1;
                            gamedata[i][temp] = tempdata;
                            if (lastdata == tempdata) {
                                gamedata[i][temp] = -1;
                                gamedata[i][temp + 1]++;
                                score += data_num[gamedata[i][temp + 1]];
                                gamedataEffect[i][temp + 1] = maxEffect / 2;
                                if (data_num[gamedata[i][temp + 1]] == 2048) {
                                    isWin = true;
                                }
                                temp++;
                                lastdata = -1;
                                isSynthesis = true;
                                isCanMove = true;
                            } else {
                                lastdata = tempdata;
                            }
                            temp--;
                        }
                    }
                }
                break;
        }

        // The best score follows the running score as soon as it is passed, so it is current
        // whenever changeState saves.
        if (score > bestScore) {
            bestScore = score;
        }
        Tool.Log("move   type==" + type);
        if (isCanMove) {
            createANewData();
            if (isSoundopen) {
                SoundManager.PlayEffect(SoundManager.LoadSoundEffect("sound/move.wav"), false);
            }
        }
        // A merge also sets isCanMove, so any merging move plays both the move and the merge
        // sound.
        if (isSynthesis && isSoundopen) {
            SoundManager.PlayEffect(SoundManager.LoadSoundEffect("sound/merge.wav"), false);
        }
        // Making the 2048 tile (结婚) wins; 继续游戏 goes back to the run state on the same board.
        // If the new tile has just locked the board, will-fail stays, so the fail screen comes.
        if (isWin && currentGamestate == STATE_GAME_RUN) {
            changeState(STATE_GAME_WIN);
        }
    }

    /**
     * Returns true only when no cell is empty and no two horizontally or vertically adjacent cells
     * hold the same level. Checking just the right and lower neighbour of each cell covers every
     * adjacent pair once.
     */
    public boolean isDie() {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                if (gamedata[i][j] == -1) {
                    return false;
                }
            }
        }

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                if (i + 1 < 4) {
                    if (gamedata[i][j] == gamedata[i + 1][j]) {
                        return false;
                    }
                }
                if (j + 1 < 4) {
                    if (gamedata[i][j] == gamedata[i][j + 1]) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Paints one frame: the header, the progress chain and the board in a 480-wide layout, then
     * the overlay for help, fail, win or settings. Each call also advances every running grow
     * animation by one frame.
     */
    public void draw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(0xffffd700);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(2);
        paint.setTextSize(25);
        paint.setAntiAlias(true);
        switch (currentGamestate) {
            case STATE_GAME_RUN:
            case STATE_GAME_WILLFAIL:
            case STATE_GAME_FAIL:
            case STATE_GAME_WIN:
            case STATE_GAME_SETTING:
            case STATE_GAME_HELP:
                int sw = Tool.screenWidth;
                // Wider screens are drawn by scaling the 480-wide layout; for a 960-wide screen
                // the factor is 2, and onTouchEvent divides touch points by the same factor.
                if (Tool.screenWidth1 > 480) {
                    canvas.save();
                    float x = Tool.screenWidth1 * 1.0f / 480;
                    canvas.scale(x, x);
                }

                // Highest level on the board; it starts at 0, so a board holding only 2s and an
                // empty board both give 0.
                int topIndex = 0;
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 4; j++) {
                        if (gamedata[i][j] > topIndex) {
                            topIndex = gamedata[i][j];
                        }
                    }
                }
                // The gold box names the stage after the highest tile.
                canvas.drawRoundRect(new RectF(20, 20, 170, 170), 5, 5, paint);
                paint.setColor(0xffffffff);
                paint.setStrokeWidth(2);
                paint.setTextSize(40);
                // show the next stage to reach, or the last one once it is reached
                if (topIndex + 1 < data_string.length) {
                    canvas.drawText(data_string[topIndex + 1], 95, 115, paint);
                } else {
                    canvas.drawText(data_string[data_string.length - 1], 95, 115, paint);
                }

                paint.setColor(0xffcdc0b0);
                canvas.drawRoundRect(new RectF(190, 20, 315, 85), 5, 5, paint);
                canvas.drawRoundRect(new RectF(335, 20, 460, 85), 5, 5, paint);

                paint.setTextSize(20);
                paint.setStrokeWidth(1);
                paint.setColor(0xffFAEBD7);
                canvas.drawText("分数", 252, 47, paint);
                canvas.drawText("最高分数", 397, 47, paint);

                paint.setColor(0xffffffff);
                paint.setTextSize(25);
                canvas.drawText(score + "", 252, 77, paint);
                canvas.drawText(bestScore + "", 397, 77, paint);

                paint.setColor(0xffEE8262);
                canvas.drawRoundRect(new RectF(190, 110, 315, 160), 5, 5, paint);
                canvas.drawRoundRect(new RectF(335, 110, 460, 160), 5, 5, paint);

                paint.setColor(0xffffffff);
                paint.setTextSize(22);
                canvas.drawText("设置", 252, 145, paint);
                canvas.drawText("分享", 397, 145, paint);

                paint.setTextSize(20);
                paint.setStrokeWidth(0.8f);
                paint.setColor(0xff000000);
                // Progress chain of all stage names, six per row, with every stage up to the
                // highest tile in red. For example, i = 7 lands at x = 7 % 6 * 70 + 42 = 112 and y
                // = 7 / 6 * 25 + 195 = 220. Every name except the last is followed by an arrow.
                for (int i = 0; i < data_string.length; i++) {
                    if (i <= topIndex) {
                        paint.setColor(0xffff6347);
                    } else {
                        paint.setColor(0xff000000);
                    }
                    int xx = i % 6 * 70 + 42;
                    int yy = i / 6 * 25 + 195;
                    if (i < data_string.length - 1) {
                        canvas.drawText(data_string[i], xx, yy, paint);
                        canvas.drawText("-->", xx + 36, yy, paint);
                    } else {
                        canvas.drawText(data_string[i], xx + 15, yy, paint);
                    }
                }

                paint.setColor(0xffCDB79E);
                canvas.drawRoundRect(new RectF(20, 240, 460, 680), 5, 5, paint);

                paint.setColor(0xffCDC5BF);
                paint.setTextSize(45);
                paint.setStrokeWidth(3);

                // Cells are 90 wide on a 106 pitch starting at 36, so column 3 spans 354 to 444
                // inside the 20 to 460 board; i is the column and j the row.
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 4; j++) {
                        int wh = 90;
                        int x = 36 + i * 106;
                        int y = 240 + 16 + j * 106;
                        if (gamedata[i][j] == -1) {
                            paint.setColor(0xffCDC5BF);
                            canvas.drawRoundRect(new RectF(x, y, x + wh, y + wh), 5, 5, paint);
                        } else {
                            if (data_num[gamedata[i][j]] > 1000) {
                                paint.setTextSize(25);
                                paint.setStrokeWidth(1);
                            } else if (data_num[gamedata[i][j]] > 100) {
                                paint.setTextSize(25);
                                paint.setStrokeWidth(1);
                            } else {
                                paint.setTextSize(25);
                                paint.setStrokeWidth(1);
                            }
                            paint.setColor(0xffCDC5BF);
                            canvas.drawRoundRect(new RectF(x, y, x + wh, y + wh), 5, 5, paint);

                            Paint.FontMetrics fm = paint.getFontMetrics();
                            // The text baseline goes a third of the font height below the cell
                            // centre, which roughly centres the name vertically.
                            int fFontHeight = (int) Math.ceil(fm.descent - fm.ascent);

                            // A running animation draws the tile around its centre, scaled by
                            // (maxEffect - effect) / maxEffect. A new tile at 6 starts at size 0
                            // and a merged tile at 3 starts at half size, and each grows by one
                            // sixth per frame.
                            if (gamedataEffect[i][j] != 0) {
                                canvas.save();
                                canvas.translate(x + 45, y + 45);
                                canvas.scale((maxEffect - gamedataEffect[i][j]) / maxEffect, (maxEffect - gamedataEffect[i][j]) / maxEffect);
                                paint.setColor(data_numbg_color[gamedata[i][j]]);

                                canvas.drawRoundRect(new RectF(-wh / 2, -wh / 2, 45, 45), 5, 5, paint);

                                paint.setColor(data_num_color[gamedata[i][j]]);
                                canvas.drawText(data_string[Math.min(gamedata[i][j], data_string.length - 1)], 0, fFontHeight / 3, paint);
                                // The count goes down here, so the animation length is counted in
                                // drawn frames rather than in time.
                                gamedataEffect[i][j]--;
                                canvas.restore();
                            } else {
                                paint.setColor(data_numbg_color[gamedata[i][j]]);

                                canvas.drawRoundRect(new RectF(x, y, x + wh, y + wh), 5, 5, paint);

                                paint.setColor(data_num_color[gamedata[i][j]]);
                                canvas.drawText(data_string[Math.min(gamedata[i][j], data_string.length - 1)], x + 45, y + 45 + fFontHeight / 3, paint);
                            }
                        }
                    }
                }


                // Each overlay is drawn after the board, over a translucent fill of the whole
                // screen.
                if (currentGamestate == STATE_GAME_HELP) {
                    paint.setColor(0xDFEEE8CD);
                    canvas.drawRect(new Rect(0, 0, Tool.screenWidth, Tool.screenHeight), paint);
                    paint.setColor(0xFFDC143C);
                    paint.setTextAlign(Paint.Align.LEFT);
                    String info[] = {"结束单身也许就是一个简单的搭讪", "滑动屏幕使方块聚合一起", "相同方块会融合升级", "         单身+单身=搭讪", "         搭讪+搭讪=约会 ", "             ......", "         拥抱+拥抱=接吻", "         接吻+接吻=订婚", "         订婚+订婚=结婚", "         结婚+结婚=爱爱", "想得到什么就和成什么吧"};
                    for (int i = 0; i < info.length; i++) {
                        canvas.drawText(info[i], 30, 150 + i * 30, paint);
                    }

                    int h = 90;
                    // The back button is centred 260 wide and 90 tall from two thirds of the
                    // screen height, the same rectangle that onTouchEvent tests.
                    canvas.drawRoundRect(new RectF(Tool.screenWidth / 2 - 130, Tool.screenHeight * 2 / 3, Tool.screenWidth / 2 + 130, Tool.screenHeight * 2 / 3 + h), 5, 5, paint);
                    paint.setColor(0xFFCDBA96);
                    paint.setTextSize(40);
                    paint.setStrokeWidth(2);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText("回到游戏", Tool.screenWidth / 2, Tool.screenHeight * 2 / 3 + 60, paint);
                }

                if (currentGamestate == STATE_GAME_FAIL) {
                    paint.setColor(0xDFEEE8CD);
                    canvas.drawRect(new Rect(0, 0, Tool.screenWidth, Tool.screenHeight), paint);
                    paint.setTextSize(65);
                    paint.setColor(0xFF303030);
                    paint.setStrokeWidth(3);
                    canvas.drawText("Game  Over!", Tool.screenWidth / 2, Tool.screenHeight / 4, paint);

                    paint.setColor(0xFFCDBA96);
                    paint.setStrokeWidth(2);
                    paint.setTextSize(40);
                    paint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText("Score: ", Tool.screenWidth / 2, Tool.screenHeight / 2 - 40, paint);
                    paint.setTextAlign(Paint.Align.LEFT);
                    paint.setColor(0xFFCD3333);
                    canvas.drawText(score + "", Tool.screenWidth / 2, Tool.screenHeight / 2 - 40, paint);

                    paint.setColor(0xFF878787);
                    paint.setTextAlign(Paint.Align.CENTER);
                    int h = 90;
                    canvas.drawRoundRect(new RectF(Tool.screenWidth / 2 - 130, Tool.screenHeight * 2 / 3, Tool.screenWidth / 2 + 130, Tool.screenHeight * 2 / 3 + h), 5, 5, paint);
                    paint.setColor(0xFFCDBA96);
                    paint.setTextSize(40);
                    paint.setStrokeWidth(2);
                    canvas.drawText("再试一次", Tool.screenWidth / 2, Tool.screenHeight * 2 / 3 + 60, paint);
                } else if (currentGamestate == STATE_GAME_WIN) {
                    paint.setColor(0xDFEEE8CD);
                    canvas.drawRect(new Rect(0, 0, Tool.screenWidth, Tool.screenHeight), paint);

                    paint.setTextSize(65);
                    paint.setColor(0xFFEE5C42);
                    paint.setStrokeWidth(3);
                    canvas.drawText("You  Win!", Tool.screenWidth / 2, Tool.screenHeight / 3, paint);

                    int h = 90;
                    canvas.drawRoundRect(new RectF(Tool.screenWidth / 2 - 130, Tool.screenHeight * 2 / 3, Tool.screenWidth / 2 + 130, Tool.screenHeight * 2 / 3 + h), 5, 5, paint);
                    paint.setColor(0xFFffffff);
                    paint.setTextSize(40);
                    paint.setStrokeWidth(2);
                    canvas.drawText("继续游戏", Tool.screenWidth / 2, Tool.screenHeight * 2 / 3 + 60, paint);
                } else if (currentGamestate == STATE_GAME_SETTING) {
                    paint.setColor(0xDFEEE8CD);
                    canvas.drawRect(new Rect(0, 0, Tool.screenWidth, Tool.screenHeight), paint);

                    paint.setColor(0xffFFD700);
                    paint.setTextAlign(Paint.Align.CENTER);

                    int h = 90;
                    int offy = 25;
                    // Five 90-high buttons with 25-pixel gaps are centred vertically. For a screen
                    // 800 high, y = (800 - 450 - 100) / 2 = 125, and the buttons start at 125,
                    // 240, 355, 470 and 585, the same bands that onTouchEvent tests.
                    int y = (Tool.screenHeight - h * 5 - 4 * offy) / 2;
                    canvas.drawRoundRect(new RectF(Tool.screenWidth / 2 - 130, y, Tool.screenWidth / 2 + 130, y + h), 5, 5, paint);
                    paint.setColor(0xffffffff);
                    paint.setTextSize(40);
                    paint.setStrokeWidth(1);
                    canvas.drawText("继续游戏", Tool.screenWidth / 2, y + 60, paint);

                    y = y + h + offy;
                    paint.setColor(0xffFFBBFF);
                    canvas.drawRoundRect(new RectF(Tool.screenWidth / 2 - 130, y, Tool.screenWidth / 2 + 130, y + h), 5, 5, paint);
                    paint.setColor(0xffffffff);
                    paint.setTextSize(40);
                    canvas.drawText("重新游戏", Tool.screenWidth / 2, y + 60, paint);

                    y = y + h + offy;
                    paint.setColor(0xffFFAEB9);
                    canvas.drawRoundRect(new RectF(Tool.screenWidth / 2 - 130, y, Tool.screenWidth / 2 + 130, y + h), 5, 5, paint);
                    paint.setColor(0xffffffff);
                    paint.setTextSize(40);
                    canvas.drawText(isSoundopen ? "声音    开" : "声音    关", Tool.screenWidth / 2, y + 60, paint);


                    y = y + h + offy;
                    paint.setColor(0xffFF8247);
                    canvas.drawRoundRect(new RectF(Tool.screenWidth / 2 - 130, y, Tool.screenWidth / 2 + 130, y + h), 5, 5, paint);
                    paint.setColor(0xffffffff);
                    paint.setTextSize(40);
                    canvas.drawText("游戏帮助", Tool.screenWidth / 2, y + 60, paint);

                    y = y + h + offy;
                    paint.setColor(0xffFF6347);
                    canvas.drawRoundRect(new RectF(Tool.screenWidth / 2 - 130, y, Tool.screenWidth / 2 + 130, y + h), 5, 5, paint);
                    paint.setColor(0xffffffff);
                    paint.setTextSize(40);
                    canvas.drawText("更多游戏", Tool.screenWidth / 2, y + 60, paint);
                }

                if (sw > 480) {
                    canvas.restore();
                }
                break;
        }
    }


    /**
     * Called once per tick. While running it applies at most one queued swipe. In will-fail it
     * waits over a second past failTime before showing the fail screen, leaving the last board
     * visible meanwhile.
     */
    public void update() {
        switch (currentGamestate) {
            case STATE_GAME_RUN:
                if (movetype != -1) {
                    move(movetype);
                    movetype = -1;
                }
                break;
            case STATE_GAME_WILLFAIL:
                if (System.currentTimeMillis() - failTime > 1000) {//游戏结束
                    changeState(STATE_GAME_FAIL);
                }
                break;
        }

    }

    /**
     * Moment the game entered will-fail; set by changeState.
     */
    private long failTime = 0;

    /**
     * Sets the state first, then saves the game on entering will-fail or win; entering will-fail
     * also starts the fail delay. showADS is called on entering the run state and hideADS on any
     * other.
     */
    public void changeState(int state) {
        currentGamestate = state;
        switch (currentGamestate) {
            case STATE_GAME_WILLFAIL:
                saveGameData();
                failTime = System.currentTimeMillis();
                break;
            case STATE_GAME_WIN:
                saveGameData();
                break;
        }
        if (currentGamestate == STATE_GAME_RUN) {
            MainActivity.app.showADS();
        } else {
            MainActivity.app.hideADS();
        }
    }


    /**
     * ACTION_DOWN records the scaled touch point, re-arms swiping and hit-tests the buttons of the
     * current screen. ACTION_MOVE, only while running, turns a drag of more than 90 layout pixels
     * into a queued move.
     */
    public void onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = (int) event.getX();
                lastTouchY = (int) event.getY();
                if (Tool.screenWidth1 > 480) {
                    float s = Tool.screenWidth1 * 1.0f / 480;
                    lastTouchX = (int) (lastTouchX / s);
                    lastTouchY = (int) (lastTouchY / s);
                }
                isEnable = true;
                switch (currentGamestate) {
                    case STATE_GAME_RUN:
                        // Settings and share buttons below the header, at the rectangles draw
                        // uses; the shared text carries the best score.
                        if (lastTouchX > 190 && lastTouchX < 315 && lastTouchY > 110 && lastTouchY < 160) {
                            changeState(STATE_GAME_SETTING);
                        } else if (lastTouchX > 335 && lastTouchX < 460 && lastTouchY > 110 && lastTouchY < 160) {
                            MainActivity.app.Share("我在2048结婚版游戏中获得了" + bestScore + "分，你也来试试吧");
                        }
                        break;
                    case STATE_GAME_HELP:
                        int h = 90;
                        if (lastTouchX > Tool.screenWidth / 2 - 130
                                && lastTouchX < Tool.screenWidth / 2 + 130
                                && lastTouchY > Tool.screenHeight * 2 / 3
                                && lastTouchY < Tool.screenHeight * 2 / 3 + h) {
                            changeState(STATE_GAME_RUN);
                        }
                        break;
                    case STATE_GAME_FAIL:
                        h = 90;
                        if (lastTouchX > Tool.screenWidth / 2 - 130
                                && lastTouchX < Tool.screenWidth / 2 + 130
                                && lastTouchY > Tool.screenHeight * 2 / 3
                                && lastTouchY < Tool.screenHeight * 2 / 3 + h) {
                            // Retry resets the board before changing state, and the best score
                            // stays.
                            resetGame();
                            changeState(STATE_GAME_RUN);
                            MainActivity.app.showSpotAds();
                        }
                        break;
                    case STATE_GAME_WIN:
                        h = 90;
                        if (lastTouchX > Tool.screenWidth / 2 - 130
                                && lastTouchX < Tool.screenWidth / 2 + 130
                                && lastTouchY > Tool.screenHeight * 2 / 3
                                && lastTouchY < Tool.screenHeight * 2 / 3 + h) {
                            changeState(STATE_GAME_RUN);
                        }
                        break;
                    case STATE_GAME_SETTING:
                        h = 90;
                        int offy = 25;
                        // Same layout as draw: each band's top and bottom match one button, so
                        // touches in the 25-pixel gaps do nothing.
                        int y = (Tool.screenHeight - h * 5 - 4 * offy) / 2;
                        if (lastTouchX >= Tool.screenWidth / 2 - 130
                                && lastTouchX < Tool.screenWidth / 2 + 130) {
                            if (lastTouchY > y && lastTouchY < y + h) {
                                changeState(STATE_GAME_RUN);
                            } else if (lastTouchY > y + h + offy
                                    && lastTouchY < y + h * 2 + offy) {
                                resetGame();
                                changeState(STATE_GAME_RUN);
                            } else if (lastTouchY > y + h * 2 + offy * 2
                                    && lastTouchY < y + h * 3 + offy * 2) {
                                // Toggling sound changes only the static flag; the file records it
                                // at the next save.
                                isSoundopen = !isSoundopen;
                            } else if (lastTouchY > y + h * 3 + offy * 3
                                    && lastTouchY < y + h * 4 + offy * 3) {
                                changeState(STATE_GAME_HELP);
                            } else if (lastTouchY > y + h * 4 + offy * 4
                                    && lastTouchY < y + h * 5 + offy * 4) {
                                MainActivity.app.showRecommendGameWall();
                            }
                        }
                        break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                switch (currentGamestate) {
                    case STATE_GAME_RUN:
                        int movex = (int) event.getX();
                        int movey = (int) event.getY();
                        if (Tool.screenWidth1 > 480) {
                            float s = Tool.screenWidth1 * 1.0f / 480;
                            movex = (int) (movex / s);
                            movey = (int) (movey / s);
                        }
                        // The vertical drag is tested first, so a diagonal past 90 both ways
                        // counts as up or down. A touch down at y 400 dragged to y 300 gives 400 -
                        // 300 = 100 > 90, so MOVE_UP.
                        if (isEnable && Math.abs(lastTouchY - movey) > 90) {
                            isEnable = false;
                            if (lastTouchY - movey > 90) {
                                movetype = MOVE_UP;
                            } else if (lastTouchY - movey < -90) {
                                movetype = MOVE_DOWN;
                            }
                        } else if (isEnable && Math.abs(lastTouchX - movex) > 90) {
                            isEnable = false;
                            if (lastTouchX - movex > 90) {
                                movetype = MOVE_LEFT;
                            } else if (lastTouchX - movex < -90) {
                                movetype = MOVE_RIGHT;
                            }
                        }
                        break;
                }
                break;
        }
    }

    public void showHelpInfo() {
        changeState(STATE_GAME_HELP);
    }

    /**
     * A cell position: x is the column and y the row index into gamedata.
     */
    class Position {
        int x = 0;
        int y = 0;

        public Position(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public Position() {
        }

        void setXY(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Frames in a full grow animation; merges start at half of it.
     */
    private int maxEffect = 6;

    /**
     * Writes a 1024-byte record. Byte 1 is the sound flag; bytes 5 to 8 hold the best score and
     * bytes 10 to 13 the score, both big-endian; bytes 20 to 35 hold the 16 cell levels column by
     * column. An empty cell's -1 is stored as byte -1 and reads back as -1 because Java bytes are
     * signed.
     */
    public void saveGameData() {
        byte[] save = new byte[1024];
        save[1] = (byte) (isSoundopen ? 1 : 0);
        intToBytes(save, 5, bestScore);
        intToBytes(save, 10, score);

        int pos = 20;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                save[pos] = (byte) gamedata[i][j];
                Log.i("2048", " " + save[pos]);
                pos++;
            }
        }

        FileOutputStream fos = null;
        try {
            // Each save rewrites the whole file in the app's files directory.
            fos = new FileOutputStream(MainActivity.context.getFilesDir() + "/" + "gamedata.sav");
            fos.write(save);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Tool.Log("save error");
            e.printStackTrace();
            // A failed write still closes the file.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e1) {
                }
            }
        }
    }

    /**
     * Reads the record written by saveGameData back into the sound flag, both scores and the
     * board. A failure while sizing or reading the file shows the help screen instead. Animation
     * counts are left unchanged.
     */
    public void LoadGameData() {
        FileInputStream fis = null;
        try {
            fis = MainActivity.context.openFileInput("gamedata.sav");
        } catch (Exception e) {
            Tool.Log("error 0 ");
            e.printStackTrace();
        }
        int length = 0;
        try {
            // The whole file is read into one array sized from available().
            length = fis.available();
        } catch (Exception e1) {
            showHelpInfo();
            return;
        }
        byte[] save = new byte[length];
        try {
            fis.read(save);
            fis.close();
        } catch (Exception e) {
            // A failed read still closes the file.
            try {
                fis.close();
            } catch (Exception e1) {
            }
            showHelpInfo();
            Tool.Log("error 1 ");
            return;
        }
        // Any value other than 1 turns sound off.
        if (save[1] == 1) {
            isSoundopen = true;
        } else {
            isSoundopen = false;
        }
        Log.i("2048", "loodddddd ");
        bestScore = bytesToInt(save, 5, false);
        score = bytesToInt(save, 10, false);

        int pos = 20;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // Levels are copied as signed bytes, so a stored -1 restores an empty cell.
                gamedata[i][j] = save[pos];
                Log.i("2048", " " + gamedata[i][j]);
                pos++;
            }
        }

        isfirst = false;
    }

    /**
     * Stores i big-endian in four bytes starting at begin; 300 becomes 0, 0, 1, 44.
     */
    static void intToBytes(byte[] b, int begin, int i) {
        b[begin] = (byte) ((i >>> 24) & 0xff);
        b[begin + 1] = (byte) ((i >>> 16) & 0xff);
        b[begin + 2] = (byte) ((i >>> 8) & 0xff);
        b[begin + 3] = (byte) (i & 0xff);
    }

    /**
     * Rebuilds an int from four bytes, big-endian when reverse is false and little-endian when
     * true. Masking with 0xff stops a negative byte such as -1 from sign-extending over the higher
     * bytes.
     */
    static int bytesToInt(byte[] bytes, int begin, boolean reverse) {
        int a0, a1, a2, a3;
        if (reverse) {
            a0 = bytes[begin + 3] & 0xff;
            a1 = bytes[begin + 2] & 0xff;
            a2 = bytes[begin + 1] & 0xff;
            a3 = bytes[begin] & 0xff;
        } else {
            a0 = bytes[begin] & 0xff;
            a1 = bytes[begin + 1] & 0xff;
            a2 = bytes[begin + 2] & 0xff;
            a3 = bytes[begin + 3] & 0xff;
        }
        return (a0 << 24) | (a1 << 16) | (a2 << 8) | a3;
    }
}
