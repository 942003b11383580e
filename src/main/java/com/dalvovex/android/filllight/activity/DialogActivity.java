/*
 * Dialog-style screen for the cube held in HomeActivity.cubeView. It shows the cube's editable
 * name and an on/off switch. A brightness knob moves around a ring and a colour-temperature knob
 * moves inside it; below them are either single readouts or a list of group members. Touches on
 * the circle become bright/temper values, which are written to the shared cube and passed to
 * MainActivity.mInstance.mHomeActivity. A receiver registered in onCreate and removed in onDestroy
 * redraws readouts and knobs whenever HomeActivity broadcasts.
 */
package com.dalvovex.android.filllight.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvovex.android.filllight.CustomizeView.CubeView;
import com.dalvovex.android.filllight.CustomizeView.FontsView.SHSCNLight;
import com.dalvovex.android.filllight.FLActivity;
import com.dalvovex.android.filllight.R;
import com.dalvovex.android.filllight.utils.SqliteHelper;
import com.dalvovex.android.filllight.utils.Utils;

import java.util.List;

public class DialogActivity extends FLActivity {

	private ImageView mChangeView;
	private SHSCNLight mDeviceNameView;
	private ImageView mDisView;
	/**
	 * The cube being edited, taken from HomeActivity's static field; both sliders and the rename
	 * write into it.
	 */
	CubeView cubeView;
	EditText editText;
	private ImageView mDisableCircle;
	private ImageView mAdaptView;

	ListView list;
	View single;
	private RelativeLayout mR = null;
	/**
	 * True while the off state is shown; the switch's click handler reads it to choose the
	 * opposite action.
	 */
	private boolean isOff = false;

	private BroadcastReceiver mBroadcastReceiver;

	private ImageView mImageView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);

		mChangeView = (ImageView) findViewById(R.id.connect_switch);
		mAdaptView = (ImageView) findViewById(R.id.connected_ball);
		mDisableCircle = (ImageView) findViewById(R.id.unconnected_ball);
		mDisView = (ImageView) findViewById(R.id.pop_button_disname);
		mDeviceNameView = (SHSCNLight) findViewById(R.id.connected_device_name);
		editText = (EditText) findViewById(R.id.connected_edit_name);
		bright = (TextView) findViewById(R.id.bright);
		temper = (TextView) findViewById(R.id.temper);
		single = findViewById(R.id.single);
		list = (ListView) findViewById(R.id.list);
		// HomeActivity.cubeView must already be set when this dialog opens, since initInfo reads
		// it right away.
		cubeView = HomeActivity.cubeView;
		mR = (RelativeLayout) findViewById(R.id.connected_ball_view);

		// The colour-temperature knob is built in code as a 19 dp square at 50 dp margins, added
		// to the circle container, and later moved by updateCircle and adjustTemper.
		mImageView = new ImageView(this);
		mImageView.setImageResource(R.drawable.pop_button_colortemperatureadjustment_nor);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.dip2px(this, 19f), Utils.dip2px(this, 19f));
		params.leftMargin = Utils.dip2px(this, 50f);
		params.topMargin = params.leftMargin;
		mImageView.setLayoutParams(params);
		mImageView.setScaleType(ImageView.ScaleType.CENTER);
		mR.addView(mImageView);
		setFinishOnTouchOutside(true);

		// The knob fields must be assigned before initEvent and initInfo, because updateCircle and
		// the touch handler use them.
		civ = (ImageView) findViewById(R.id.connected_ball);
		adapt_ball = mImageView;
		ball = (ImageView) findViewById(R.id.connected_ball_adapt);
		initEvent();
		initInfo();

		mBroadcastReceiver = new MyBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(HomeActivity.BROADCAST_ACTION);
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	/**
	 * Receives HomeActivity's broadcast action and redraws both the readouts and the knob
	 * positions from the shared cube.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver {
		public static final String TAG = "MyBroadcastReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.w(TAG, "intent:" + intent);
			updateInfo();
			updateCircle();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}

	public void initInfo(){
		mDeviceNameView.setText(cubeView.getName());
		editText.setText(cubeView.getName());
		updateCircle();
		// A group (COMBINE) shows a list of member cubes; anything else shows the single
		// bright/temper text.
		if(cubeView.getGstate()==CubeView.COMBINE){
			list.setVisibility(View.VISIBLE);
			single.setVisibility(View.GONE);
			adapter = new ListAdapter(this, cubeView.list);
			list.setAdapter(adapter);
			// Beyond six members the list height is fixed at 180 dp; with six or fewer it keeps
			// its layout height.
			if(cubeView.list.size()>6){
				LinearLayout.LayoutParams linearLayout = (LinearLayout.LayoutParams) list.getLayoutParams();
				linearLayout.height=Utils.dip2px(this,180);
				list.setLayoutParams(linearLayout);
			}
		}else{
			list.setVisibility(View.GONE);
			single.setVisibility(View.VISIBLE);
			updateInfo();
		}
	}

	/**
	 * Margin in dp around the circle image; both adjust methods add it to find the circle's
	 * centre, and updateCircle derives ex from it.
	 */
	float extra=28f;

	public void updateCircle(){
		if(cubeView.getState() == CubeView.CONNECTED){
			off();
		}else{
			on();
		}
		// CONNECTED (off) hides all knobs. Brightness 20..100 maps to t 1..0, then to an x offset from
		// +105.5 to -105.5 dp on a 105.5 dp circle; e.g. bright 60 gives t 0.5, x 0, y 105.5
		// (lowest point).
		float ex=extra-9.5f;
		// brightness knob sits on the lower half of a circle with radius 105.5dp
		double t = cubeView.bright-20;
		t/=80;
		t=1-t;
		float left = (float) t*211-105.5f;
		float top = (float) Math.sqrt(105.5f*105.5f-left*left);
		Log.d("offsetx", ""+left);
		RelativeLayout.LayoutParams ballLayoutParams = (RelativeLayout.LayoutParams) ball.getLayoutParams();
		ballLayoutParams.leftMargin = Utils.dip2px(this,left+105.5f+0f);
		ballLayoutParams.topMargin = Utils.dip2px(this, top +105.5f);
		ball.setLayoutParams(ballLayoutParams);
		// Temperature maps left to right: t = (100 - temper)/100, left = (int)(t*153) - 76.5 +
		// 91.5 + 18.5 dp. E.g. temper 50 gives 76 - 76.5 + 110 = 109.5 dp, temper 100 gives 33.5
		// and temper 0 gives 186.5; top is fixed at 110 dp, so the knob returns to one horizontal
		// row.
		t = 100-cubeView.temper;
		t/=100;
		ballLayoutParams = (RelativeLayout.LayoutParams) adapt_ball.getLayoutParams();
		ballLayoutParams.leftMargin = Utils.dip2px(this,(int) (t*153f) - 76.5f + 91.5f + ex);
		ballLayoutParams.topMargin = Utils.dip2px(this,91.5f + ex);
		adapt_ball.setLayoutParams(ballLayoutParams);
	}

	public void initEvent() {
		findViewById(R.id.bg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveName();
			}
		});
		mR.setOnTouchListener(new View.OnTouchListener() {
			// Chosen on the down event and kept for the whole gesture, so a drag that starts on
			// the inner disc keeps adjusting temperature even after it leaves the disc.
			public boolean inside = false;

			public boolean onTouch(View v, MotionEvent event) {
				int x=(int)event.getX();
				int y=(int)event.getY();
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					// While renaming, the first touch only commits the name and returns false
					// without moving a knob.
					if(editText.getVisibility()==View.VISIBLE){
						saveName();
						return false;
					}
					int x2=mR.getWidth()/2;
					int y2=mR.getHeight()/2;
					// Inside means within half the circle image's width of the container's centre.
					inside = (int) Math.sqrt(Math.pow(x2-x, 2)+Math.pow(y2-y, 2)) <civ.getWidth()/2;
				}
				if(!inside){
					// The touch is shifted by half the knob size to a top-left corner; the adjust
					// methods add that half back to get the knob's centre.
					x = x-ball.getWidth()/2;
					y = y-ball.getHeight()/2;
					adjustBright(x,y);
					inside = false;
				}else{
					x=x-adapt_ball.getWidth()/2;
					y=y-adapt_ball.getHeight()/2;
					adjustTemper(x,y);
					inside = true;
				}
				return true;
			}
		});
		mChangeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click switches the light to the opposite of what the dialog shows.
				if (!isOff) {
					off();
					MainActivity.mInstance.mHomeActivity.turnoffLight(cubeView);
				} else {
					on();
					MainActivity.mInstance.mHomeActivity.turnonLight(cubeView);
				}
			}
		});
		mDisView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				MainActivity.mInstance.mHomeActivity.removeCube(cubeView);
			}
		});
		mDeviceNameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setVisibility(View.VISIBLE);
				mDeviceNameView.setVisibility(View.GONE);
			}
		});
		editText.setOnEditorActionListener(onEditorActionListener);
	}
	private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only action id 0 (EditorInfo.IME_NULL) commits the name; returning false for others
			// leaves default editor handling.
			if (actionId == 0) {
				saveName();
				return true;
			}

			return false;
		}
	};
	/**
	 * Hides the keyboard and stores the edited text as the cube's name. A group is persisted by
	 * its gid and name, a single cube as a whole item that is also refreshed on the desktop. The
	 * label is then shown again.
	 */
	private void saveName(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
		}
		cubeView.setName(editText.getText().toString());
		if(cubeView.getGstate()==CubeView.COMBINE){
			SqliteHelper.getInstance(context).updateGroup(cubeView.gid, cubeView.name);
		}else{
			SqliteHelper.getInstance(context).updateItem(cubeView);
			MainActivity.mInstance.mDesktop.update();
		}
		editText.setVisibility(View.GONE);
		mDeviceNameView.setVisibility(View.VISIBLE);
		mDeviceNameView.setText(cubeView.getName());
	}

	/**
	 * Shows the knobs and the connected ball, hides the disabled circle and clears isOff;
	 * mAdaptView and civ are found by the same id, so they are the same view.
	 */
	public void on() {
		mChangeView.setImageResource(R.drawable.pop_button_switch_on);
		mAdaptView.setVisibility(View.VISIBLE);
		mDisableCircle.setVisibility(View.GONE);
		adapt_ball.setVisibility(View.VISIBLE);
		civ.setVisibility(View.VISIBLE);
		ball.setVisibility(View.VISIBLE);
		isOff = false;
	}

	public void off() {
		mChangeView.setImageResource(R.drawable.pop_button_switch_off);
		mAdaptView.setVisibility(View.GONE);
		mDisableCircle.setVisibility(View.VISIBLE);
		adapt_ball.setVisibility(View.GONE);
		civ.setVisibility(View.GONE);
		ball.setVisibility(View.GONE);
		isOff = true;
	}

	ImageView adapt_ball;
	ImageView civ;
	ImageView ball;
	ListAdapter adapter;

	/**
	 * Snaps the brightness knob onto a ring 14 dp outside the circle image, whatever the touch
	 * distance, and derives brightness from its horizontal offset.
	 */
	public void adjustBright(int x,int y) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ball.getLayoutParams();
		int radius=civ.getWidth()/2+Utils.dip2px(this,14);
		Point pointA = new Point(x+ball.getWidth()/2,y+ball.getHeight()/2);
		Point center =new Point(civ.getWidth()/2+Utils.dip2px(this,extra),civ.getWidth()/2+Utils.dip2px(this,extra));
		int r1=pointA.x - center.x;
		int r2=pointA.y - center.y;
		double distance = Math.sqrt(Math.pow(r1,2)+Math.pow(r2,2));
		// Scaling the offset by radius/distance puts the point on the ring; the int compound
		// multiply truncates r1 and r2.
		float scale = radius/(float)distance;
		r1*= scale;
		r2*= scale;
		pointA.x=center.x+r1;
		pointA.y=center.y+r2;
		int px=pointA.x-ball.getWidth()/2;
		int py=pointA.y-ball.getHeight()/2;
		lp.leftMargin=px;
		lp.topMargin=py;
		ball.setLayoutParams(lp);
		// Brightness = (1 - (radius + r1)/(2*radius))*80 + 20, so the leftmost ring point gives
		// 100 and the rightmost gives 20. E.g. radius 100 px and r1 0 give 60; points above and
		// below the centre line with the same r1 give the same value.
		cubeView.bright = (int) (((1f-(radius+r1)/(float)(radius*2))*80) + 20);
		MainActivity.mInstance.mHomeActivity.setLight(cubeView);
		updateInfo();
	}

	/**
	 * Maps temper 0..100 to 6500..2700 K in integer arithmetic; e.g. 50 gives 6500 - 1900 = 4600,
	 * and 33 gives 6500 - 1254 = 5246.
	 */
	private static int toTemper(int temper){
		return 6500-3800*temper/100;
	}

	public void updateInfo(){
		// A NORMAL cube updates the single text views; any other state assumes the list adapter exists.
		if(cubeView.getGstate()==CubeView.NORMAL){
			bright.setText("亮度：" + cubeView.bright + "%");
			temper.setText("色温：" + toTemper(cubeView.temper) + "k");
		}else{
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Shows each member cube's name, brightness and temperature; it keeps the list reference it
	 * was given, so notifyDataSetChanged picks up changed values.
	 */
	public static class ListAdapter extends BaseAdapter {
		private Context mContext;
		private List<CubeView> mList;

		public ListAdapter(Context context, List<CubeView> list) {
			mContext = context;
			mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are inflated once and their text views kept in a tag holder, so recycled rows
			// skip findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.cubestate, null);
				holder = new ViewHolder();
				holder.bright = (TextView) convertView.findViewById(R.id.bright);
				holder.temper = (TextView) convertView.findViewById(R.id.temper);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CubeView item = mList.get(position);
			holder.name.setText(item.getName());
			holder.bright.setText("亮度：" + item.bright + "%");
			holder.temper.setText("色温：" + toTemper(item.temper) + "k");
			return convertView;
		}

		class ViewHolder {
			View layout;
			TextView bright;
			TextView temper;
			TextView name;
		}
	}

	TextView bright;
	TextView temper;
	public void adjustTemper(int x, int y) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adapt_ball.getLayoutParams();
		Point pointA = new Point(x+ (int) (adapt_ball.getWidth()/2f),y+ (int) (adapt_ball.getHeight()/2f));
		float scale = 1;
		// The temperature knob may sit anywhere inside a disc 15 dp smaller than the circle
		// image's half-width; it is pulled back only when the touch falls outside.
		int radius=civ.getWidth()/2-Utils.dip2px(this,15);

		Point center =new Point(civ.getWidth()/2+Utils.dip2px(this,extra),civ.getWidth()/2+Utils.dip2px(this,extra));
		int r1=pointA.x - center.x;
		int r2=pointA.y - center.y;
		double distance = Math.sqrt(Math.pow(r1,2)+Math.pow(r2,2));
		if(distance>radius){
			scale = radius/(float)distance;
			r1*= scale;
			r2*= scale;
		}
		pointA.x=center.x+r1;
		pointA.y=center.y+r2;

		int px=pointA.x-adapt_ball.getWidth()/2;
		int py=pointA.y-adapt_ball.getHeight()/2;
		lp.leftMargin=px;
		lp.topMargin=py;
		adapt_ball.setLayoutParams(lp);
		// Temper = 100 - ((radius + r1)/(2*radius))*100, truncated: left edge 100, centre 50,
		// right edge 0. E.g. radius 100 px and r1 50 give 100 - 75 = 25.
		cubeView.temper = 100 - (int)((((float)radius+r1)/(radius*2))*100);
		MainActivity.mInstance.mHomeActivity.setTemper(cubeView);
		updateInfo();
	}


}
