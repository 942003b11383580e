/*
 * Shows the update-check layout, whose back button finishes the activity; nothing else is wired
 * here.
 */
package com.dalvovex.android.filllight.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dalvovex.android.filllight.FLActivity;
import com.dalvovex.android.filllight.R;

public class CheckUpdateActivity extends FLActivity
{
	private Button mHome;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_update);
		// The back_menu view must be a Button here, or the cast fails.
		mHome = (Button) findViewById(R.id.back_menu);
		setListener();
	}

	private void setListener()
	{
		mHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}


}
