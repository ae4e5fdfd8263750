/*
 * A RecyclerView adapter that shows the name of each entry in a GsonGroup.Groups array and reports
 * taps, by position, to an ItemSelectedListener. The array is public and read directly on each
 * bind, so after it is replaced or changed the adapter must be told (for example with
 * notifyDataSetChanged) before the list shows it.
 */
package com.garvira.secid.utils;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvira.secid.R;
import com.garvira.secid.model.GsonGroup;

public class AdapterGroup extends RecyclerView.Adapter<AdapterGroup.GroupVH> {
    /**
     * May be null; getItemCount then reports 0 and nothing is bound.
     */
    public GsonGroup.Groups[] groups;
    private ItemSelectedListener itemSelectedListener = null;

    public AdapterGroup(GsonGroup.Groups[] groups, ItemSelectedListener listener) {
        this.groups = groups;
        itemSelectedListener = listener;
    }

    @Override
    public GroupVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bfgy_group, parent, false);
        final GroupVH gvh = new GroupVH(view);
        // The listener is attached once per holder, not on every bind; getLayoutPosition is read
        // at click time, so a recycled holder reports the row it now shows.
        gvh.tvGroupName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemSelectedListener != null) {
                    itemSelectedListener.onItemSelected(gvh.getLayoutPosition());
                }
            }
        });
        return gvh;
    }

    @Override
    public void onBindViewHolder(GroupVH holder, int position) {
        holder.tvGroupName.setText(groups[position].name);
    }

    @Override
    public int getItemCount() {
        return groups != null ? groups.length : 0;
    }

    /**
     * Holds the views of one item_bfgy_group row, looked up once so binding does not search the
     * layout again.
     */
    class GroupVH extends RecyclerView.ViewHolder {
        CardView item = null;
        TextView tvGroupName = null;

        public GroupVH(View view) {
            super(view);
            item = (CardView) view.findViewById(R.id.cv_item);
            tvGroupName = (TextView) view.findViewById(R.id.tv_group_name);
        }
    }

    public interface ItemSelectedListener {
        void onItemSelected(int itemindex);
    }
}
