/*
 * Each row shows items[n] in black or, at selectedPosition, in the highlight colour.
 * selectedPosition is a public field read only in getView, so after changing it a caller must call
 * notifyDataSetChanged to redraw.
 */
package com.jalnovia.eye.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnovia.eye.R;

/**
 * Rows of the add-device picker dialog, one per choice. The row at selectedPosition is drawn in
 * the highlight colour.
 */
public class AddDevDialogAdapter extends BaseAdapter {
    private Context context;
    private String[] items;
    /**
     * A value outside the item range, such as -1, highlights no row.
     */
    public int selectedPosition;

    public AddDevDialogAdapter(Context context, String[] items, int selectedPosition) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public String getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adddev_dialog_item, parent, false);
        }
        TextView tv = (TextView) convertView.findViewById(R.id.item_text);
        tv.setText(items[position]);
        // Both colours are set because rows are recycled; without the black branch a reused row
        // would keep the highlight.
        tv.setTextColor(position == selectedPosition ? Color.parseColor("#FB6A0D") : Color.BLACK);
        return convertView;
    }
}
