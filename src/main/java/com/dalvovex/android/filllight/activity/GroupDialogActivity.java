/*
 * Shows the members of one light group in a dialog-style activity and lets the user dissolve the
 * whole group or take out a single light. onCreate reads the group from HomeActivity's static
 * cubeView, wires the click handlers, then builds the list, so that field must be set before this
 * activity starts. The inner ListAdapter renders each member of cubeView.list and tracks one
 * selected row. Both ungroup actions call back into MainActivity.mInstance.mHomeActivity, so
 * MainActivity must still be alive while this dialog is open.
 */
package com.dalvovex.android.filllight.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvovex.android.filllight.CustomizeView.CubeView;
import com.dalvovex.android.filllight.CustomizeView.FontsView.SHSCNLight;
import com.dalvovex.android.filllight.FLActivity;
import com.dalvovex.android.filllight.R;
import com.dalvovex.android.filllight.utils.SqliteHelper;
import com.dalvovex.android.filllight.utils.Utils;

import java.util.List;

public class GroupDialogActivity extends FLActivity {
  private TextView mDisView;
	private SHSCNLight mDeviceNameView;
  CubeView cubeView;
	ListView list;
	ListAdapter adapter;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_groupdialog);
      mDisView = (TextView) findViewById(R.id.pop_button_ungroup);
      mDeviceNameView = (SHSCNLight) findViewById(R.id.connected_device_name);
      list = (ListView)findViewById(R.id.list);
      // The group shown is the one that the home screen's long press put in HomeActivity.cubeView.
      cubeView = HomeActivity.cubeView;
      mDeviceNameView.setText(cubeView.getName());
      setFinishOnTouchOutside(true);
      initEvent();
      initInfo();
  }


    /**
     * Binds the group's member list and picks a fixed list height from the member count: more than
     * 6 members gives 240dp, fewer than 5 gives 190dp, and exactly 5 or 6 keeps the height from
     * the layout.
     */
    public void initInfo(){
        list.setVisibility(View.VISIBLE);
        adapter = new ListAdapter(this,cubeView.list);
        list.setAdapter(adapter);
        if (cubeView.list.size()>6)
            {
                LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) list.getLayoutParams(); //取列表当前的布局参数
                linearParams.height = Utils.dip2px(this,240);// 列表的高强制设成240dp

               list.setLayoutParams(linearParams); //使设置好的布局参数应用到控件
               }
            else if (cubeView.list.size()<5)
          {
              LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) list.getLayoutParams(); //取列表当前的布局参数
              linearParams.height = Utils.dip2px(this,190);// 列表的高强制设成190dp
              list.setLayoutParams(linearParams); //使设置好的布局参数应用到控件
          }
    }

  /**
   * Maps a 0–100 slider value linearly onto 6500K down to 2700K. The multiplication happens before
   * the integer division, so 50 gives 6500 - 50*3800/100 = 4600 and 100 gives 2700.
   */
  private static int toTemper(int temper) {
    return 6500 - temper * (6500 - 2700) / 100;
  }
    public void initEvent(){
        mDisView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dissolving the group: the home screen is told first, then every member's gid is
                // reset to 0 before the list is saved. The reset must come before updateList, or
                // the stored rows would keep pointing at the group row that removeGroup deletes
                // next.
                MainActivity.mInstance.mHomeActivity.breakup(cubeView);
                for (int i =0;i<cubeView.list.size();i++){
                    cubeView.list.get(i).gid = 0;
                }
                SqliteHelper.getInstance(context).updateList(cubeView.list);
                SqliteHelper.getInstance(context).removeGroup(cubeView.gid);
                finish();
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Selecting a row only records its position; the adapter redraws so that row swaps
                // its delete icon for the single-light ungroup button.
                adapter.setIndex(position);
            }
        });
    }
    /**
     * Redraws the list from cubeView.list, for callers that change the group's members while the
     * dialog is open.
     */
    public void updateInfo () {adapter.notifyDataSetChanged();
    }
    /**
     * Adapter over the group's member list, which it shares with the group itself, so changes made
     * elsewhere show up on the next redraw.
     */
    public class ListAdapter extends BaseAdapter {


        private Context mContext;
        private List<CubeView> mList;
        /**
         * Position of the selected row; -1 means none is selected, so no row shows the ungroup
         * button.
         */
        private int index = -1;

        public int getIndex() {
            return index;
        }

        public void setIndex(int i) {
            this.index = i;
            notifyDataSetChanged();
        }

        public ListAdapter(Context context, List<CubeView> list) {
            mContext = context;
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.groupcubestate, null);
                holder = new ViewHolder();
                holder.bright = (TextView) convertView.findViewById(R.id.bright);
                holder.temper = (TextView) convertView.findViewById(R.id.temper);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.del = (ImageView) convertView.findViewById(R.id.del_icon);
                holder.btn = (TextView) convertView.findViewById(R.id.ungroup_icon);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // This local cubeView is the member for this row. It shadows the activity field, so
            // the temperature line below reaches the group through GroupDialogActivity.this
            // instead.
            final CubeView cubeView = mList.get(position);
            holder.name.setText(cubeView.getName());
            holder.bright.setText("亮度："+ cubeView.bright +"%");
            holder.temper.setText("色温："+ toTemper(GroupDialogActivity.this.cubeView.temper)+"k");
            // Only the selected row shows the ungroup button, and on that row both the delete icon
            // and the temperature text are hidden.
            if (index == position){
                holder.btn.setVisibility(View.VISIBLE);
                holder.del.setVisibility(View.GONE);
                holder.temper.setVisibility(View.GONE);
            }else{
                holder.del.setVisibility(View.VISIBLE);
                holder.btn.setVisibility(View.GONE);
                holder.temper.setVisibility(View.VISIBLE);
            }

            /**
             * 脱离灯组
             */
            holder.btn.setTag(position);
            holder.btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The member is taken from the adapter's selected index, not from this
                    // button's tag. That works because only the selected row has a visible button.
                    CubeView c = mList.get(index);
                    MainActivity.mInstance.mHomeActivity.breakupOne(GroupDialogActivity.this.cubeView,c);
                    // The size is checked after breakupOne has run; when it is 1, the dialog
                    // closes instead of redrawing.
                    if(mList.size()==1){
                        finish();
                    }
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        /**
         * Caches the row's child views so a recycled convertView skips the findViewById lookups.
         */
        class ViewHolder {
            TextView bright, temper, name, btn;
            View layout;
            ImageView del;
        }
    }
}
