package com.dalvovex.android.filllight;

import android.app.Activity;
import android.content.Context;

/**
 * Base of every screen; context is the screen itself, handed on to helpers such as SqliteHelper.
 */
public class FLActivity extends Activity {
    /**
     * Set at construction, so subclasses can use it from onCreate on.
     */
    protected Context context = this;
}
