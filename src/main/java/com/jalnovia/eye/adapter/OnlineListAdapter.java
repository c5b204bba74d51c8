/*
 * Lists devices found by an online search, one row per OnlineDevice, showing its sIpaddr_1 text,
 * an empty model field and a fixed online DVR icon; recycled rows reuse their looked-up views
 * through a tag holder.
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
import com.jalnovia.eye.entity.OnlineDevice;

import java.util.List;

public class OnlineListAdapter extends BaseAdapter {
    private List<OnlineDevice> searchDevList;
    private Context context;

    public OnlineListAdapter(List<OnlineDevice> list, Context context) {
        searchDevList = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return searchDevList.size();
    }

    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged to redraw.
     */
    public void setData(List<OnlineDevice> mList) {
        searchDevList = mList;
    }

    @Override
    public Object getItem(int position) {
        return searchDevList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with a null root, so the row root's layout parameters are not resolved
            // against the list.
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_onlinesearchactivity_devlist, null);
            holder.tvIp = (TextView) convertView.findViewById(R.id.tv_ipaddress);
            holder.tvDevModel = (TextView) convertView.findViewById(R.id.tv_devmodel);
            holder.ivDevice = (ImageView) convertView.findViewById(R.id.iv_icon);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        OnlineDevice info = searchDevList.get(position);
        holder.tvIp.setText(info.sIpaddr_1);
        // The model text is cleared on every bind, so a recycled row never keeps earlier text.
        holder.tvDevModel.setText("");
        holder.ivDevice.setImageResource(R.drawable.devicelist_icon_devicdvr_on);

        return convertView;
    }

    private class ViewHolder {
        private TextView tvIp;
        private TextView tvDevModel;
        private ImageView ivDevice;
    }

}
