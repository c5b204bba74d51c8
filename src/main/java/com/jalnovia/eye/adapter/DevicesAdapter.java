/*
 * Backs a two-level expandable device list: each Group from the list given to updateGroups is a
 * parent row, and each of its Child entries wraps a Device shown as a channel row. Group rows show
 * a title, an expand arrow and a type/online icon taken from the group's device, or a collection
 * icon when the group has no device. Channel rows show an online state, a collected marker when
 * the child is in collectDevices, and a thumbnail from that device's snapshot folder. Outside
 * SINGLE mode both row kinds get checkboxes, and their click listeners change Group and Child
 * state and then call notifyDataSetChanged, so getGroupView recomputes each group's checkbox from
 * its selected-child count. groups starts null, so updateGroups must run before the list asks for
 * counts or views.
 */
package com.jalnovia.eye.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnovia.eye.R;
import com.jalnovia.eye.app.AndroidApplication;
import com.jalnovia.eye.constants.ChoiceMode;
import com.jalnovia.eye.entity.Child;
import com.jalnovia.eye.entity.Device;
import com.jalnovia.eye.entity.Group;
import com.jalnovia.eye.entity.PlayNode;
import com.jalnovia.eye.utils.DensityUtil;
import com.jalnovia.eye.utils.FileUtils;
import com.jalnovia.eye.utils.SdCard;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class DevicesAdapter extends BaseExpandableListAdapter {
    private Context context;
    private LayoutInflater mInflater;
    public static final int ItemHeight = 48;

    /**
     * first level node container
     */
    private List<Group> groups;

    /**
     * Base left indent in pixels, passed in by the caller; group rows use it alone and child rows
     * add PaddingLeft to it.
     */
    private int myPaddingLeft = 0;

    /**
     * Rewritten on every getChildView call, so it only holds the snapshot folder of the row bound
     * last.
     */
    private String dir;
    /**
     * Root of the per-device snapshot folders. A channel's pictures are read from this root plus
     * the device name plus "/". The folder is named after app_name, as PreviewFragment writes it.
     */
    private String sdCardPath;
    /**
     * SINGLE hides every checkbox; any other mode shows them and attaches the click listeners.
     */
    private ChoiceMode mode;

    /**
     * 30dp converted to pixels for this context's display in the constructor; the extra indent
     * that sets child rows apart from their group.
     */
    public int PaddingLeft;

    /**
     * Collect group set
     */
    private List<Group> collectGroups = null;
    /**
     * Collected devices
     */
    private ArrayList<Child> collectDevices = null;

    public DevicesAdapter(Context context, int myPaddingLeft, ChoiceMode mode) {
        this.context = context;
        sdCardPath = SdCard.getInstance().getSdCardPath() + "/" + context.getString(R.string.app_name) + "/channels/";
        this.myPaddingLeft = myPaddingLeft;
        this.mode = mode;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PaddingLeft = DensityUtil.dip2px(this.context, 30.0F);
    }

    /**
     * Returns the same list object the adapter renders, not a copy, so edits to it show up after
     * the next notifyDataSetChanged.
     */
    public List<Group> getTreeNode() {
        return groups;
    }

    /**
     * Update group
     */
    public void updateGroups(List<Group> groups) {
        // Only swaps the reference; the caller must call notifyDataSetChanged for the list to
        // redraw.
        this.groups = groups;
    }

    /**
     * Set the collected devices and groups
     */
    public void setCollectDevicesAndGroup(ArrayList<Child> collectDevices, List<Group> collectGroups) {
        // Both lists are kept by reference and read at bind time by hasCollectedDev and the
        // contains checks in getChildView.
        this.collectDevices = collectDevices;
        this.collectGroups = collectGroups;
    }

    public void removeAll() {
        // Clears the list object that was passed to updateGroups, so the caller's list is emptied
        // too.
        groups.clear();
    }

    public RelativeLayout getChildItemView(Context context) {
        // The context argument is not used; the inflater built in the constructor is, with a null
        // root, which the class-level InflateParams suppression covers.
        return (RelativeLayout) mInflater.inflate(R.layout.item_child_device, null);
    }

    public RelativeLayout getGroupItemView(Context context) {
        return (RelativeLayout) mInflater.inflate(R.layout.item_device_group, null);
    }

    @Override
    public Child getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getChildItem(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the position inside the group, so children of different groups share ids.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Child child = getChild(groupPosition, childPosition);
        Group group = getGroup(groupPosition);
        if (convertView == null) {
            convertView = getChildItemView(context);
        }

        // Child indent is the base plus 30dp; e.g. a base of 20 px plus PaddingLeft of 60 px on a
        // 2x screen gives 80 px.
        convertView.setPadding(myPaddingLeft + PaddingLeft, 0, 0, 0);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb_item_device);
        TextView textView = (TextView) convertView.findViewById(R.id.tv_item_device);
        TextView subTextView = (TextView) convertView.findViewById(R.id.tv_sub_item_device);
        TextView tvIfOnLine = (TextView) convertView.findViewById(R.id.tvIfOnLine);
        ImageView ivPic = (ImageView) convertView.findViewById(R.id.iv_pic);
        ImageView devTypeAndStatus = (ImageView) convertView.findViewById(R.id.iv_dev_type_status);

        Device device = child.getDevice();
        // E.g. a device named "cam1" gives sdCardPath + "cam1/", the folder whose first file
        // becomes the thumbnail.
        dir = sdCardPath + device.getDevicename().toString() + "/";

        if (device.getPlaynode().isOnline()) {
            // contains relies on Child.equals, and the collected icon is chosen only when the
            // collected list is non-null and non-empty.
            if (hasCollectedDev() && collectDevices.contains(child)) {
                devTypeAndStatus.setImageResource(R.drawable.devicelist_icon_channelcollectonline);
            } else {
                devTypeAndStatus.setImageResource(R.drawable.devicelist_icon_channelonline);
            }

            if (!FileUtils.isEmpty(dir)) {
                File file = new File(dir);
                // File.list gives no set order, so "first" means whichever name the file system
                // returns first.
                String[] fileNames = file.list();
                // here get the first picture in the directory
                String name = new File(dir + fileNames[0]).getName();
                // Decoded at half width and height (inSampleSize 2), then ThumbnailUtils
                // centre-crops and scales it to 100x100 px.
                Bitmap bitmap =
                        BitmapFactory.decodeFile(dir + name, getBitmapOption(2));
                Bitmap resizeBmp = ThumbnailUtils.extractThumbnail(bitmap, 100, 100);
                ivPic.setImageBitmap(resizeBmp);
            } else {
                ivPic.setImageResource(R.drawable.dev_adapter_online);
            }

            tvIfOnLine.setText(R.string.online_device);
        } else {
            // Offline channels skip the folder lookup and always get the fixed offline picture.
            if (hasCollectedDev() && collectDevices.contains(child)) {
                devTypeAndStatus.setImageResource(R.drawable.devicelist_icon_channelcollect);
            } else {
                devTypeAndStatus.setImageResource(R.drawable.devicelist_icon_channel);
            }
            tvIfOnLine.setText(R.string.offline_dev);
            ivPic.setImageResource(R.drawable.dev_adapter_offline);
        }

        // A group with its own device shows only the channel name; a group without one (the
        // collection group) shows the parent device name from AndroidApplication.deviceMap as the
        // title, with the channel name beneath it.
        if (group.getDevice() != null) {
            subTextView.setVisibility(View.GONE);
            textView.setText(child.getDevice().getDevicename());
        } else {
            String parentDevId = device.getParentDevId();
            String parentName = AndroidApplication.deviceMap.get(parentDevId).getDevicename();
            subTextView.setVisibility(View.VISIBLE);
            subTextView.setText(child.getDevice().getDevicename());
            textView.setText(parentName);
        }

        if (mode == ChoiceMode.SINGLE) {
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(child.getChecked());
            // A new listener is set on every bind, replacing the one left on a recycled view so
            // the click hits the positions of this row.
            checkBox.setOnClickListener(new ChildCheckBoxClick(groupPosition, childPosition));
        }
        return convertView;
    }

    private BitmapFactory.Options getBitmapOption(int inSampleSize) {

        // Requests a garbage collection before every decode; inSampleSize 2 keeps a quarter of the
        // source pixels.
        System.gc();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inSampleSize = inSampleSize;
        return options;
    }

    public boolean hasCollectedDev() {
        // False both when no collected list was set and when it is empty.
        return collectDevices != null && collectDevices.size() > 0;
    }

    /**
     * Parameters come in (child, group) order, the reverse of getChild; notifyDataSetChanged then
     * lets the group row recompute its checkbox.
     */
    public void handleClick(int childPosition, int groupPosition) {
        Child child = getChild(groupPosition, childPosition);
        child.toggle();
        notifyDataSetChanged();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getChildrenCount();
    }

    @Override
    public Group getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Group group = getGroup(groupPosition);
        if (convertView == null) {
            convertView = getGroupItemView(context);
        }
        RelativeLayout rlItemLayout = (RelativeLayout) convertView.findViewById(R.id.rl_devlist_item);
        // Group rows take only the base indent; their children add PaddingLeft on top.
        rlItemLayout.setPadding(myPaddingLeft, 0, 0, 0);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb_item_device);
        TextView textView = (TextView) convertView.findViewById(R.id.tv_item_device);
        textView.setText(group.getTitle());
        ImageView indicator = (ImageView) convertView.findViewById(R.id.iv_groupindicator);
        ImageView devTypeAndStatus = (ImageView) convertView.findViewById(R.id.iv_dev_type_status);
        if (isExpanded) {
            indicator.setImageResource(R.drawable.icon_arrowlistdown);
        } else {
            indicator.setImageResource(R.drawable.icon_arrowlistright);
        }

        Device device = group.getDevice();
        if (device != null) {

            PlayNode node = device.getPlaynode();
            // DVR and camera nodes use the DVR icons; other devices get the IPC icons only when
            // isDirectory is true.
            if (node.IsDvr() || node.isCamera()) {
                if (node.isOnline()) {
                    devTypeAndStatus.setImageResource(R.drawable.devicelist_icon_devicdvr_on);
                } else {
                    devTypeAndStatus.setImageResource(R.drawable.devicelist_icon_devicdvr);
                }
            } else if (device.isDirectory()) {
                if (node.isOnline()) {
                    devTypeAndStatus.setImageResource(R.drawable.devicelist_icon_deviceipc_on);
                } else {
                    devTypeAndStatus.setImageResource(R.drawable.devicelist_icon_deviceipc);
                }
            }
        } else {
            // A group without a device is the collection group.
            devTypeAndStatus.setImageResource(R.drawable.devicelist_icon_collectfile2);
        }

        if (mode == ChoiceMode.SINGLE) {
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.VISIBLE);
            int selected = group.getSelectedChildCount();
            int total = group.getChildrenCount();

            boolean isChecked = false;
            Drawable drawable = null;

            // Three states from the child counts: all of a non-empty group selected gives a full
            // mark, some gives a partial mark (still checked), none gives an empty mark. E.g. 3 of
            // 5 selected is checked with the partial drawable; 0 of 0 falls to the empty case.
            if (selected == total && total != 0) {
                isChecked = true;
                checkBox.setChecked(true);
                drawable = context.getResources().getDrawable(R.drawable.btn_singlebox_all);
            } else if (selected > 0 && selected < total) {
                isChecked = true;
                checkBox.setChecked(true);
                drawable = context.getResources().getDrawable(R.drawable.btn_singlebox_notall);
            } else if (selected == 0) {
                isChecked = false;
                checkBox.setChecked(false);
                drawable = context.getResources().getDrawable(R.drawable.btn_singlebox_n);
            }
            // The derived state is written back to the group because GroupCheckBoxClick toggles
            // from this stored value.
            group.setChecked(isChecked);
            // The state drawable goes on the right side of the checkbox text.
            checkBox.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            checkBox.setOnClickListener(new GroupCheckBoxClick(groupPosition));
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Holds the group position from bind time; the click toggles the group, reads the resulting
     * state and copies it to every child before redrawing.
     */
    class GroupCheckBoxClick implements View.OnClickListener {

        private int groupPosition;

        GroupCheckBoxClick(int groupPosition) {
            this.groupPosition = groupPosition;
        }

        @Override
        public void onClick(View v) {
            groups.get(groupPosition).toggle();
            int childCount = groups.get(groupPosition).getChildrenCount();
            boolean newState = groups.get(groupPosition).getChecked();
            for (int i = 0; i < childCount; i++) {
                getChild(groupPosition, i).setChecked(newState, true);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the row's positions from bind time and forwards them to handleClick in its (child,
     * group) order.
     */
    class ChildCheckBoxClick implements View.OnClickListener {
        private int groupPosition;
        private int childPosition;

        ChildCheckBoxClick(int groupPosition, int childPosition) {
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        public void onClick(View v) {
            handleClick(childPosition, groupPosition);
        }
    }
}
