/*
 * Fills a menu list from either String labels or int values, with icon and new-version badge
 * arrays read at the same position as the label. One position can be drawn as a divider that hides
 * the label and icons, and the row equal to Constants.rightMenuLastSelectedPosition gets the
 * selected background. Row views are recycled, with their child views held in a ViewHolder stored
 * as the view tag.
 */
package com.jalnovia.eye.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnovia.eye.R;
import com.jalnovia.eye.constants.Constants;

public class MenuAdapter extends BaseAdapter {
    private String[] name;
    private int[] intName;
    private int[] icon;
    private int[] iconVersionNew;
    private Context context;
    private int specialPosition;
    private ViewHolder mHolder;

    /**
     * definedPos is the row drawn as a divider instead of an item.
     */
    public MenuAdapter(Context context, String[] name, int[] icon, int[] iconVersionNew, int definedPos) {
        this.context = context;
        this.name = name;
        this.icon = icon;
        this.iconVersionNew = iconVersionNew;
        this.specialPosition = definedPos;
    }

    /**
     * specialPosition keeps its default of 0 here, so row 0 is drawn as the divider.
     */
    public MenuAdapter(Context context, int[] name, int[] icon, int[] iconVersionNew) {
        this.context = context;
        intName = name;
        this.icon = icon;
        this.iconVersionNew = iconVersionNew;
    }

    @Override
    public int getCount() {
        // Labels decide the count: the String array when set, otherwise the int array.
        return name == null ? intName.length : name.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns a String or a boxed Integer, depending on which constructor was used.
        return name == null ? intName[position] : name[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder is a field but only ever refers to the row being bound in this call.
        mHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_menu, parent, false);
            mHolder = new ViewHolder();
            mHolder.name = (TextView) convertView.findViewById(R.id.tv_menu_item);
            mHolder.icon = (ImageView) convertView.findViewById(R.id.iv_menu_item);
            mHolder.iconVersionNew = (ImageView) convertView.findViewById(R.id.iv_menu_version_new);
            mHolder.divide = (ImageView) convertView.findViewById(R.id.divide_menu_item);
            mHolder.lLayout = (LinearLayout) convertView.findViewById(R.id.menu_item);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        // Highlight the background of the last selected item
        if (Constants.rightMenuLastSelectedPosition == position) {
            mHolder.lLayout.setBackgroundColor(context.getResources().getColor(R.color.rigth_menu_selected_bg));
        } else {
            mHolder.lLayout.setBackgroundColor(context.getResources().getColor(R.color.rigth_menu_bg));
        }

        // The special position is shown as a divider
        if (position == specialPosition) {
            mHolder.name.setVisibility(View.GONE);
            mHolder.icon.setVisibility(View.GONE);
            mHolder.iconVersionNew.setVisibility(View.GONE);
            mHolder.divide.setVisibility(View.VISIBLE);
        } else {
            mHolder.name.setVisibility(View.VISIBLE);
            mHolder.icon.setVisibility(View.VISIBLE);
            mHolder.iconVersionNew.setVisibility(View.VISIBLE);
            mHolder.divide.setVisibility(View.GONE);
            // set name
            if (name == null) {
                // Int labels are shown as their decimal text.
                mHolder.name.setText("" + intName[position]);
            } else {
                mHolder.name.setText(name[position]);
            }

            // set icon
            if (icon == null) {
                mHolder.icon.setVisibility(View.GONE);
            } else {
                mHolder.icon.setImageResource(icon[position]);
            }
            if (iconVersionNew == null) {
                mHolder.iconVersionNew.setVisibility(View.GONE);
            } else {//Version update
                mHolder.iconVersionNew.setImageResource(iconVersionNew[position]);
            }
        }

        return convertView;
    }

    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    private class ViewHolder {
        private TextView name;
        private ImageView icon;
        private ImageView iconVersionNew;
        private ImageView divide;
        private LinearLayout lLayout;
    }

}
