// Stand-in for com.daimajia.swipe.adapters.BaseSwipeAdapter (AndroidSwipeLayout), which no registry
// here serves; written from its subclasses in the user, device, SDK app and security box lists.
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;

public abstract class BaseSwipeAdapter extends BaseAdapter {

    /** Id of the SwipeLayout inside a row. */
    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = generateView(position, parent);
        } else {
            // A reused row starts closed.
            View swipe = v.findViewById(getSwipeLayoutResourceId(position));
            if (swipe instanceof SwipeLayout) {
                ((SwipeLayout) swipe).close(false);
            }
        }
        fillValues(position, v);
        return v;
    }
}
