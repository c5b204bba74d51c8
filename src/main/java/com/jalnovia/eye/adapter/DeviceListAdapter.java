package com.jalnovia.eye.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnovia.eye.R;
import com.jalnovia.eye.entity.Device;

import java.util.List;

/**
 * One row per device of the device management list, showing the device name. Positions index the
 * list directly, and the row holds nothing focusable, so the list's item clicks reach the screen.
 */
public class DeviceListAdapter extends BaseAdapter {
    private List<Device> devList;
    private Context context;

    public DeviceListAdapter(List<Device> list, Context context) {
        devList = list;
        this.context = context;
    }

    /**
     * Only the reference is replaced; the caller calls notifyDataSetChanged.
     */
    public void setData(List<Device> list) {
        devList = list;
    }

    @Override
    public int getCount() {
        return devList.size();
    }

    @Override
    public Object getItem(int position) {
        return devList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_devicemanager_devlist, parent, false);
        }
        TextView tvName = (TextView) convertView.findViewById(R.id.tv_devname);
        tvName.setText(devList.get(position).getDevicename());
        return convertView;
    }
}
