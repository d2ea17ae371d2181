package com.example.a2048;

import android.util.Log;

/**
 * Screen sizes and logging shared by the game. screenWidth1 and screenHeight1 are the display in
 * pixels; screenWidth and screenHeight are the 480-wide layout space that draw and onTouchEvent
 * work in once the pixels are divided by screenWidth1 / 480.
 */
public class Tool {
    public static int screenWidth; // 布局宽度
    public static int screenHeight; // 布局高度
    public static int screenWidth1; // 屏幕分辨率
    public static int screenHeight1; // 屏幕分辨率

    /**
     * Logs at info level under the tag "2048", where HttpTest looks for its events.
     */
    static void Log(String msg) {
        Log.i("2048", msg);
    }
}
