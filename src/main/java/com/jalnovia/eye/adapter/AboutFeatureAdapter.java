/*
 * The three arrays are parallel: row n shows name[n], icon[n] and version[n]. The count comes from
 * name alone, so icon and version must be at least as long. Rows reuse convertView when the list
 * offers one.
 */
package com.jalnovia.eye.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovia.eye.R;

/**
 * Rows of the about screen: a name, an optional marker icon (0 means none) and a version text,
 * one row per entry of the name array.
 */
public class AboutFeatureAdapter extends BaseAdapter {
    private Context context;
    private String[] name;
    private int[] icon;
    private String[] version;

    public AboutFeatureAdapter(Context context, String[] name, int[] icon, String[] version) {
        this.context = context;
        this.name = name;
        this.icon = icon;
        this.version = version;
    }

    @Override
    public int getCount() {
        return name.length;
    }

    @Override
    public Object getItem(int position) {
        // The item is only the name, not the icon or version.
        return name[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing parent with false gives the row the parent's layout params without attaching
            // it; the list attaches it itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_about_featurelist, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.textView1)).setText(name[position]);
        ImageView ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
        ivIcon.setImageResource(icon[position]);
        // GONE rather than INVISIBLE, so a row without an icon keeps no empty space for it; both
        // states are set each time because rows are recycled.
        ivIcon.setVisibility(icon[position] == 0 ? View.GONE : View.VISIBLE);
        ((TextView) convertView.findViewById(R.id.textView2)).setText(version[position]);
        return convertView;
    }
}
