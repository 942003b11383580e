/*
 * Applies the light sans-serif face after TextView has read its XML attributes, so it replaces any
 * typeface the layout names.
 */
package com.dalvovex.android.filllight.CustomizeView.FontsView;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the system's light sans-serif face.
 */
public class SHSCNLight extends TextView {
    public SHSCNLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }
}
