/*
 * Adapts a caller-supplied list of row maps for a list view and leaves the binding of each row to
 * an OnGetViewListener. The list is stored by reference, and the add methods append to it and then
 * call notifyDataSetChanged so the view redraws. getView reuses a recycled view when one is
 * offered, otherwise inflates the layout resource. It calls the listener only for positions inside
 * the list.
 */
package org.brasazo.ringtones;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class MutableAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;

    private ArrayList<HashMap<String, Object>> data;

    private int resource;

    private OnGetViewListener onGetViewListener;

    public MutableAdapter(Context context, ArrayList<HashMap<String, Object>> data, int resource,
            OnGetViewListener onGetViewListener) {
        // The inflater is fetched once here and reused for every row inflated in getView.
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;
        this.resource = resource;
        this.onGetViewListener = onGetViewListener;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are stable only as long as rows are appended and
        // never reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            // Passing the parent with false gives the row the parent's layout params without
            // attaching it; ListView attaches the view itself.
            v = layoutInflater.inflate(resource, parent, false);
        }
        else {
            v = convertView;
        }
        // Guards the data lookup, so a position outside the list returns the view without binding
        // it.
        if (position < data.size()) {
            onGetViewListener.onGetView(position, data.get(position), v, parent);
        }
        return v;
    }

    /**
     * Every add method notifies once after all of its appends, so a batch causes one redraw.
     */
    public void addItem(HashMap<String, Object> item) {
        data.add(item);
        notifyDataSetChanged();
    }

    public void addItems(ArrayList<HashMap<String, Object>> items) {
        int count = items.size();
        for (int i = 0; i < count; i++) {
            data.add(items.get(i));
        }
        notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    public void addItems(HashMap<String, Object>[] items) {
        int count = items.length;
        for (int i = 0; i < count; i++) {
            data.add(items[i]);
        }
        notifyDataSetChanged();
    }

    public interface OnGetViewListener {
        void onGetView(int position, HashMap<String, Object> item, View view, ViewGroup parent);
    }
}
