/*
 * Shows the about text with a hidden two-character indent and a back control that closes the
 * screen.
 */
package com.dalvovex.android.filllight.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.dalvovex.android.filllight.FLActivity;
import com.dalvovex.android.filllight.R;

public class AboutUsActivity extends FLActivity
{
	private View mHome;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
		mHome = findViewById(R.id.back_menu);
		TextView textView = (TextView) findViewById(R.id.content);
		// Two characters are prepended and made transparent by the span over 0..2, so they take up
		// space as a first-line indent without showing.
		SpannableStringBuilder builder = new SpannableStringBuilder("缩进" + textView.getText());
		ForegroundColorSpan transparentSpan = new ForegroundColorSpan(Color.TRANSPARENT);
		builder.setSpan(transparentSpan, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		textView.setText(builder);
		setListener();
	}

	private void setListener()
	{
		// The back view only finishes this activity.
		mHome.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}
}
