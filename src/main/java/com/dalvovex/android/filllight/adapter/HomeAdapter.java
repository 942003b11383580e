/*
 * Demo RecyclerView adapter over single-letter strings that reuses the light item layout. Taps are
 * reported to a listener, and long presses report then remove the row. addData and removeData
 * change the list and notify the RecyclerView, so the animations match the data.
 */
package com.dalvovex.android.filllight.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvovex.android.filllight.R;

import java.util.ArrayList;
import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.MyViewHolder>{
    private List<String> mDatas;
    private LayoutInflater mInflater;
    View convertView;
    private OnItemClickListener mOnItemClickListener;
    public interface OnItemClickListener {
            void onItemClick(View view,int position);
            void onItemLongClick (View view,int position);
        }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener=onItemClickListener;
    }
    public HomeAdapter(Context c){
        mDatas=new ArrayList<>();
        // Fills the letters 'A' through 'T', 20 items, because the loop stops before 'U'.
        for (char i = 'A';i<'U';i++){
            mDatas.add(i+"");
        }
        mInflater=LayoutInflater.from(c);
    }
   @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        convertView = mInflater.inflate(R.layout.fill_light_item,parent,false);
        MyViewHolder holder = new MyViewHolder(convertView);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        holder.sub_tv.setText(mDatas.get(position));
        // Click handlers are attached only if a listener was set before this row was bound.
        if (mOnItemClickListener!=null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos=holder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(holder.itemView,pos);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos=holder.getLayoutPosition();
                    mOnItemClickListener.onItemLongClick(holder.itemView,pos);
                    // The listener is called before the row is removed, so it still sees the item
                    // at pos. Returning true consumes the long press.
                    removeData(pos);
                    return true;
                }
            });
        }
    }
    @Override
    public int getItemCount() {
        return mDatas.size();
    }
   /**
    * Inserts the fixed text "Insert One" at index i; i must be between 0 and the current size.
    */
   public void addData(int i){
        mDatas.add(i,"Insert One");
        notifyItemInserted(i);
    }
   public void removeData(int i){
        mDatas.remove(i);
        notifyItemRemoved(i);
    }

   /**
    * Like DeviceListAdapter's holder, it reads the adapter's convertView, so it must be created
    * right after that field is inflated.
    */
   class MyViewHolder extends RecyclerView.ViewHolder{
        View tv=convertView.findViewById(R.id.fill_light_item_connected);
        TextView sub_tv = (TextView) tv.findViewById(R.id.fill_light_item_name);
        public MyViewHolder(View view) {
            super(view);
        }
    }
}
