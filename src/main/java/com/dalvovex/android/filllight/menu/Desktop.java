/*
 * Shows a menu panel listing every saved cube from SqliteHelper and lets the user delete one. The
 * constructor inflates the layout, looks up its views, wires the about and update-check links plus
 * a tap-to-clear area, and then binds the list. Tapping a row marks it in DesktopAdapter, which
 * swaps that row's icon for a delete button. Pressing the button drops the cube from the adapter's
 * list, tells the home activity to remove it by address, and deletes its database row. update()
 * reloads the list after outside changes.
 */
package com.dalvovex.android.filllight.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvovex.android.filllight.R;
import com.dalvovex.android.filllight.activity.AboutUsActivity;
import com.dalvovex.android.filllight.activity.CheckUpdateActivity;
import com.dalvovex.android.filllight.activity.MainActivity;
import com.dalvovex.android.filllight.bean.Cube;
import com.dalvovex.android.filllight.ui.base.FlipperLayout;
import com.dalvovex.android.filllight.utils.SqliteHelper;

import java.util.List;

public class Desktop {

    private Context mContext;
    private Activity mActivity;
    private View mDesktop;
    private FlipperLayout mRoot;
    private ListView mDisplay;
    private TextView mAbout;
    private TextView mCheck;

    /**
     * Created in init(); the container and row listeners read it only when clicked, so it is set
     * by then.
     */
    private DesktopAdapter mAdapter;
    /**
     * Background area whose tap clears the row selection.
     */
    private View container;

    /**
     * The three steps must run in this order: setListener and init use the views that findViewById
     * looks up.
     */
    public Desktop(Context context,Activity activity) {
        mContext = context;
        mActivity = activity;
        mDesktop = LayoutInflater.from(context).inflate(R.layout.desktop, null);
        findViewById();
        setListener();
        init();
    }

    /** 获取ID*/
    private void findViewById(){
        mDisplay   = (ListView)  mDesktop.findViewById(R.id.desktop_display);
        mAbout    = (TextView) mDesktop.findViewById(R.id.about_us);
        mCheck    = (TextView) mDesktop.findViewById(R.id.update_check);
        container  = mDesktop.findViewById(R.id.container);
    }

    /** 设置监听*/
    private void setListener(){
        mAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mContext.startActivity(new Intent(mContext, AboutUsActivity.class));
            }
        });
        mCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mContext.startActivity(new Intent(mContext, CheckUpdateActivity.class));
            }
        });
        // Passing -1 matches no row position, so every row goes back to showing its icon.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAdapter.setChoose(-1);
            }
        });
    }

    /** 初始化视图*/
    private void init(){
        // setList runs before setAdapter because the adapter's getCount reads list.size() as soon
        // as it is attached.
        mAdapter = new DesktopAdapter(mContext);
        List<Cube> list = SqliteHelper.getInstance(mContext).getCubeList();
        mAdapter.setList(list);
        mDisplay.setAdapter(mAdapter);
        mDisplay.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked position becomes the chosen row and the adapter redraws.
                mAdapter.setChoose(i);
            }
        });
    }

    /**
     * Replaces the adapter's list with a fresh read of every cube row and redraws. The chosen
     * index is left unchanged.
     */
    public void update(){
        List<Cube> list = SqliteHelper.getInstance(mContext).getCubeList();
        mAdapter.setList(list);
        mAdapter.notifyDataSetChanged();
    }

    public View getView(){
        return mDesktop;
    }

    /*********************************  ADAPTER AREA  *********************************/
    public static class DesktopAdapter extends BaseAdapter{

        /**
         * Position of the row showing its delete button; -1 means none.
         */
        private int    mChoose   = -1;
        private Context mContext    = null;
        List<Cube> list;

        public DesktopAdapter(Context context){
            mContext = context;
        }

        @Override
        public int getCount() {
            // Needs setList to have been called first, since list is read directly.
            return list.size();
        }

        public void setList(List<Cube> l){
            list = l;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Redraws at once so only the row at choose shows its delete button.
         */
        public void setChoose(int choose){
            mChoose = choose;
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            // Recycled rows reuse the ViewHolder stored in the tag instead of looking their views
            // up again.
            if (view == null){
                view = LayoutInflater.from(mContext).inflate(R.layout.desktop_item, null);
                holder = new ViewHolder();
                holder.layout = view.findViewById(R.id.desktop_item_layout);
                holder.icon = (ImageView) view.findViewById(R.id.desktop_del_icon);
                holder.btn = (TextView) view.findViewById(R.id.desktop_item_icon);
                holder.name = (TextView) view.findViewById(R.id.desktop_item_name);
                view.setTag(holder);
            }else {
                holder = (ViewHolder) view.getTag();
            }

            Cube c = list.get(i);
            holder.name.setText(c.name);

            // Both branches set both views because a recycled row still carries the visibility it
            // was last given.
            if (i == mChoose){
                holder.icon.setVisibility(View.GONE);
                holder.btn.setVisibility(View.VISIBLE);
            }else {
                holder.icon.setVisibility(View.VISIBLE);
                holder.btn.setVisibility(View.GONE);
            }

            // The listener is set again on each bind because a recycled button may belong to a
            // different row now.
            holder.btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button is visible only on the row where i equals mChoose, so
                    // list.get(mChoose) picks this row's cube. For example, with three cubes and
                    // mChoose = 1, the second cube is taken.
                    Cube mCube = list.get(mChoose);
                    // mChoose is cleared before the redraw so that no remaining row shows a delete
                    // button.
                    mChoose = -1;
                    list.remove(mCube);
                    notifyDataSetChanged();
                    // The cube is removed in three places: the adapter's list, the home activity
                    // (matched by address), and the database row (matched by id).
                    MainActivity.mInstance.mHomeActivity.removeCubeByAddress(mCube.address);
                    SqliteHelper.getInstance(mContext).deleteItem(mCube);
                }
            });
            return view;
        }

        class ViewHolder{
            View layout;
            ImageView icon;
            TextView btn;
            TextView name;
        }
    }
}
