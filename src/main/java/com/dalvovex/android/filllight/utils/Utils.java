package com.dalvovex.android.filllight.utils;

import android.content.Context;
import android.widget.Toast;

import java.util.Random;

public class Utils {
    private static final Random RANDOM = new Random();

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 11 dp at density 1.5 gives 16.5 + 0.5, which is
        // 17 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * A random whole number from 0 to n - 1.
     */
    public static int random(int n) {
        // n must be positive, or Random throws IllegalArgumentException.
        return RANDOM.nextInt(n);
    }

    /**
     * Upper-case hex of the bytes, two digits each and no separators.
     */
    public static String bytes2HexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            // Masking keeps each byte at two digits: -1 becomes FF, not FFFFFFFF.
            sb.append(String.format("%02X", x & 0xff));
        }
        return sb.toString();
    }
}
