/*
 * Binds a list of ExternalOtp entries to totp_item rows in a RecyclerView and reports row clicks,
 * edits, deletes and long presses to one registered listener. A touch listener added in
 * onAttachedToRecyclerView watches raw touches without consuming them. It tints the pressed row,
 * records its position and schedules mLongPressRunnable, which an up event or a large move
 * cancels. The public edit_mode and is_hide flags and otplist are read on each bind, so callers
 * change them and then refresh the adapter. Some views and behaviours apply only when
 * TokenApplication.isOemTianqin() is true.
 */
package com.garvira.secid.utils;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvira.secid.R;
import com.garvira.secid.TokenApplication;
import com.garvira.secid.model.ExternalOtp;

import java.util.List;

public class TotpAdapter extends RecyclerView.Adapter<TotpAdapter.MyViewHolder> {
    /**
     * Read in onBindViewHolder and EditMode. When set, it shows the row controls and suppresses
     * the pressed-row tint, but rows change only when they are rebound.
     */
    public boolean edit_mode=false;
    /**
     * Masks the token text as "--- ---" on bind, and only when isOemTianqin() is true.
     */
    public boolean is_hide=true;
    private OnItemClickListener mOnItemClickListener = null;
    public List<ExternalOtp> otplist = null;
    /**
     * Position of the row under the finger, or -1. onBindViewHolder tints that row so the
     * highlight survives a rebind while the finger is down.
     */
    private int select_position = -1;
    /**
     * Position waiting for a long press, or -1 when none is scheduled. It keeps a second runnable
     * from being posted while one is pending.
     */
    private int long_press_position = -1;
    private View long_press_view;
    private String long_press_color = "#EBEBEB";
    /**
     * Distance in pixels, on either axis, that a finger may drift from its down point before the
     * pending long press is cancelled.
     */
    private int MOVE_MAX = 30;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemEdit(View view, int position);
        void onItemDelete(View view, int position);
        void onItemLongClick(View view, int position);
    }
    /**
     * Runs 400 ms after ACTION_DOWN unless cancelled. It reports the long press for the stored
     * view and position, clears both positions so the next down can schedule again, and turns the
     * row back to white.
     */
    private Runnable mLongPressRunnable = new Runnable() {
        public void run() {
            mOnItemClickListener.onItemLongClick(long_press_view,long_press_position);
            long_press_position = -1;
            select_position = -1;
            long_press_view.setBackgroundColor(Color.WHITE);
        }
    };
    public void setOnItemClickListener(OnItemClickListener Listene) {
        this.mOnItemClickListener = Listene;
    }

    public TotpAdapter(List<ExternalOtp> otplist) {
        this.otplist = otplist;
    }
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // This intercept callback sees each touch before the rows do. It always returns false, so
        // taps still reach the click listeners set in onCreateViewHolder.
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            View view_pre = null;
            int mLastMotionX = 0; // 记录用户按下时的坐标
            int mLastMotionY = 0; // 记录用户按下时的坐标

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                int x = (int) e.getX();
                int y = (int) e.getY();

                View v = rv.findChildViewUnder(e.getX(), e.getY());
                int pos = rv.getChildLayoutPosition(v);
                // Whitens the previously touched row once the finger is over a different one, so
                // only the current row keeps the pressed tint.
                if(null != view_pre && view_pre != v) {
                    view_pre.setBackgroundColor(Color.WHITE);
                }
                view_pre = v;

                if(null == v ){
                    select_position = -1;
                    return false;
                }

                if(e.getAction() == MotionEvent.ACTION_DOWN){
                    mLastMotionX = x;
                    mLastMotionY = y;
                    // In edit mode the row is not tinted, but the position is still recorded and a
                    // long press is still scheduled.
                    if(!edit_mode) {
                        v.setBackgroundColor(Color.parseColor(long_press_color));
                    }
                    select_position = pos;

                    // Only the first down schedules a long press; while one is pending, later
                    // downs just update select_position.
                    if(long_press_position == -1){
                        long_press_position = pos;
                        long_press_view = v;
                        rv.postDelayed(mLongPressRunnable, 400);
                    }
                }else if(e.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(Color.WHITE);
                    rv.removeCallbacks(mLongPressRunnable);
                    select_position = -1;
                    long_press_position = -1;
                }else if(e.getAction() == MotionEvent.ACTION_MOVE){
                    int xDiff = Math.abs(mLastMotionX - x);
                    int yDiff = Math.abs(mLastMotionY - y);
                    // For example, a down at (100,200) followed by a move to (135,205) gives xDiff
                    // 35, which is over 30, so the long press is dropped. long_press_position
                    // stays set until ACTION_UP clears it.
                    if(xDiff > MOVE_MAX || yDiff > MOVE_MAX){
                        rv.removeCallbacks(mLongPressRunnable);
                    }
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.totp_item, parent,
                false);
        // holder is final so the listeners can call getLayoutPosition at click time, getting the
        // row's current position rather than its position at creation.
        final MyViewHolder holder=new MyViewHolder(view);
        holder.item_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener!=null){
                    mOnItemClickListener.onItemClick(v,holder.getLayoutPosition());
                }
            }
        });
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener!=null){
                    mOnItemClickListener.onItemEdit(v,holder.getLayoutPosition());
                }
            }
        });
        holder.del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener!=null){
                    mOnItemClickListener.onItemDelete(v,holder.getLayoutPosition());
                }
            }
        });
        // Swaps in a selector image so the selected state set during binding becomes visible.
        if(TokenApplication.isOemTianqin()) {
            holder.img_point.setImageResource(R.drawable.selector_check_img);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        final ExternalOtp item = otplist.get(position);
        holder.issus.setText(item.issuser);
        holder.account.setText(item.accountname);
        holder.time.setText(item.time_left);
        // EditMode runs first so the OEM branch below can override the edit icon's visibility.
        EditMode(holder);

        if(TokenApplication.isOemTianqin() && is_hide){
            holder.totp.setText("--- ---");
        }else{
            holder.totp.setText(item.token_format);
        }
        if(TokenApplication.isOemTianqin()){
            holder.img_point.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.img_point.setSelected(!holder.img_point.isSelected());
                    // Copies the toggled state into the item, so it survives view recycling and is
                    // restored on the next bind.
                    item.isSelected=holder.img_point.isSelected();
                }
            });
            // The first row never shows the edit icon, even in edit mode; INVISIBLE keeps the
            // icon's space in the layout.
            if(edit_mode && position != 0){
                holder.edit.setVisibility(View.VISIBLE);
            }else{
                holder.edit.setVisibility(View.INVISIBLE);
            }
            holder.img_point.setSelected(item.isSelected);
        }
        // Reapplies the pressed tint to a rebound row and whitens recycled views that may still
        // carry another row's tint.
        if(select_position == position && !edit_mode){
            holder.item_one.setBackgroundColor(Color.parseColor(long_press_color));
        }else{
            holder.item_one.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public int getItemCount() {
        return otplist.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder{

        View item_one;
        TextView issus;
        TextView totp;
        TextView account;
        TextView time;
        ImageView edit;
        ImageView del;
        ImageView img_point;
        View line;
        public MyViewHolder(View itemView) {
            super(itemView);
            item_one = itemView.findViewById(R.id.item_one);
            img_point = (ImageView) itemView.findViewById(R.id.img_point);
            issus=(TextView) itemView.findViewById(R.id.item_title);
            totp= (TextView) itemView.findViewById(R.id.item_totp);
            account= (TextView) itemView.findViewById(R.id.item_account);
            time= (TextView) itemView.findViewById(R.id.item_time);
            edit = (ImageView) itemView.findViewById(R.id.img_edit);
            del = (ImageView) itemView.findViewById(R.id.img_del);
            line = itemView.findViewById(R.id.line);
        }
    }
    /**
     * Shows or hides the selection point, edit, delete and divider together; GONE removes them
     * from the layout when not editing.
     */
    private void EditMode(MyViewHolder holder){

        if(edit_mode){
            holder.img_point.setVisibility(View.VISIBLE);
            holder.edit.setVisibility(View.VISIBLE);
            holder.del.setVisibility(View.VISIBLE);
            holder.line.setVisibility(View.VISIBLE);
        }else{
            holder.img_point.setVisibility(View.GONE);
            holder.edit.setVisibility(View.GONE);
            holder.del.setVisibility(View.GONE);
            holder.line.setVisibility(View.GONE);
        }
    }
}
