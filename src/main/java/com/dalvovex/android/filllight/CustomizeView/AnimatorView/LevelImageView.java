/*
 * An image view that tracks its drawable level itself and cycles it from 0 up to maxLevel - 1
 * through nextLevel.
 */
package com.dalvovex.android.filllight.CustomizeView.AnimatorView;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class LevelImageView extends AppCompatImageView {

    private int imageLevel = 0;
    private int maxLevel = 7;

    public LevelImageView(Context context) {
        super(context);
    }

    public LevelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageLevel(int level) {
        // Setting the level it already has is skipped, so the drawable is not re-leveled.
        if (imageLevel == level) {
            return;
        }
        super.setImageLevel(level);
        imageLevel = level;
    }

    public int getImageLevel() {
        return imageLevel;
    }

    public void nextLevel() {
        // Wraps around: with maxLevel 7, level 6 goes to 0; maxLevel must be nonzero.
        setImageLevel((imageLevel + 1) % maxLevel);
    }

    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }
}
