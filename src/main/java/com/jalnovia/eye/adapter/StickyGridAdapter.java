/*
 * Backs a sectioned grid of image and video files whose cells show a placeholder until thumbnails
 * are loaded for the visible range. Loading runs on the first onScroll after isFirstEnter is set,
 * and again whenever scrolling goes idle, using the range recorded by the latest onScroll. Each
 * cell's image view is tagged with its file path. Loaded bitmaps are matched back through that
 * tag, so a recycled cell now showing another path is left alone. In Edit mode, taps toggle paths
 * in a shared selection list that drives the tick icon and a contrast filter and is reported to
 * the listener; handleClick and selectAll edit the same list.
 */
package com.jalnovia.eye.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovia.eye.R;
import com.jalnovia.eye.entity.GridItem;
import com.jalnovia.eye.entity.Mode;
import com.jalnovia.eye.image.MyImageView;
import com.jalnovia.eye.image.NativeImageLoader;
import com.jalnovia.eye.listener.OnItemSelectorListener;
import com.jalnovia.eye.utils.LogUtils;
import com.jalnovia.eye.utils.Utils;
import com.jalnovia.eye.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.jalnovia.eye.widget.stickygridheaders.StickyGridHeadersGridView;
import com.jalnovia.eye.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片列表  动态加载图片
 */
public class StickyGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter, AbsListView.OnScrollListener {
    private List<GridItem> list;
    private LayoutInflater mInflater;
    private StickyGridHeadersGridView mGridView;
    private Mode mode;
    /**
     * Last size reported by any cell's image view on measure, shared by all cells and passed to
     * the loader as the target size.
     */
    private Point mPoint = new Point(0, 0);
    /**
     * Selection is kept by file path rather than position, so it survives list changes and view
     * recycling; membership and removal go by String equality.
     */
    private List<String> mSelectedImage = new ArrayList<>();
    /**
     * When true, the next onScroll with at least one visible item loads images and clears it.
     * Layout changes, setMode, handleClick and selectAll set it again.
     */
    public boolean isFirstEnter = true;
    private OnItemSelectorListener listener;
    private Context context;
    /**
     * 屏幕上第一个可见项
     */
    private int mFirstVisibleItem;
    /**
     * 屏幕上可见项个数
     */
    private int mVisibleItemCount;
    /**
     * Any change of the grid's bounds forces a reload on the next scroll callback, because cell
     * positions and sizes may have changed.
     */
    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        /**
         * Called when the layout bounds of a view change.
         *
         * @param v        The view whose bounds have changed.
         * @param left     The new value of the view's left property.
         * @param top      The new value of the view's top property.
         * @param right    The new value of the view's right property.
         * @param bottom   The new value of the view's bottom property.
         * @param oldLeft  The previous value of the view's left property.
         * @param oldTop   The previous value of the view's top property.
         * @param oldRight The previous value of the view's right property.
         * @param oldBottom The previous value of the view's bottom property.
         */
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (oldBottom != bottom
                    || left != oldLeft
                    || right != oldRight
                    || top != oldTop) {
                //控件发生变化时触发
                LogUtils.i("onLayoutChange");
                isFirstEnter = true;
            }
        }
    };

    /**
     * The adapter registers itself as the grid's scroll listener, which is what triggers all image
     * loading; removeLayoutListener undoes only the layout listener.
     */
    public StickyGridAdapter(Context context, List<GridItem> list, StickyGridHeadersGridView mGridView, Mode mode) {
        this.context = context;
        this.list = list;
        mInflater = LayoutInflater.from(context);
        this.mGridView = mGridView;
        this.mode = mode;
        //添加滑动监听器
        mGridView.setOnScrollListener(this);
        //添加布局监听器
        mGridView.addOnLayoutChangeListener(layoutChangeListener);
    }

    /**
     * Does not notify the grid; callers need notifyDataSetChanged afterwards.
     */
    public void setList(List<GridItem> list) {
        this.list = list;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        isFirstEnter = true;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public GridItem getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;
        if (convertView == null) {
            mViewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.file_grid_item, parent, false);
            mViewHolder.mImageView = (MyImageView) convertView.findViewById(R.id.grid_item);
            mViewHolder.mSelectIv = (ImageView) convertView.findViewById(R.id.iv_item_select);
            mViewHolder.mIcon= (ImageView) convertView.findViewById(R.id.iv_video_bg);
            convertView.setTag(mViewHolder);
            // Measurement of any cell updates the one shared size used for every load.
            mViewHolder.mImageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {
                @Override
                public void onMeasureSize(int width, int height) {
                    mPoint.set(width, height);
                }
            });
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        //设置监听器
        if (mode == Mode.Edit) {
            // The click listener is set again on every bind because it captures this position's
            // path; a recycled view would otherwise toggle the path it showed before.
            final GridItem item = list.get(position);
            final String path = item.getPath();
            //显示选中控件
            mViewHolder.mSelectIv.setVisibility(View.VISIBLE);
            final ViewHolder holder = mViewHolder;
            //设置点击监听
            mViewHolder.mImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //取消点击
                    if (mSelectedImage.contains(path)) {
                        mSelectedImage.remove(path);
                        holder.mSelectIv.setImageResource(R.drawable.picture_unselected);
                        holder.mImageView.clearColorFilter();
                        //点击
                    } else {
                        mSelectedImage.add(path);
                        holder.mSelectIv.setImageResource(R.drawable.pictures_selected);
                        setColorFilter(holder.mImageView);
                    }
                    //回调
                    if (listener != null) {
                        listener.onItemSelected(mSelectedImage.size(), mSelectedImage);
                    }
                }
            });
            // Restores tick and filter from the selection list, since a recycled view may carry
            // another item's state.
            if (mSelectedImage.contains(path)) {
                mViewHolder.mSelectIv.setImageResource(R.drawable.pictures_selected);
                setColorFilter(mViewHolder.mImageView);

            } else {
                mViewHolder.mSelectIv.setImageResource(R.drawable.picture_unselected);
                mViewHolder.mImageView.clearColorFilter();
            }
        } else {
            mViewHolder.mSelectIv.setVisibility(View.GONE);
            mViewHolder.mImageView.clearColorFilter();
            // setOnClickListener in Edit mode makes the view clickable, so it is switched off
            // here; the old listener object stays attached.
            mViewHolder.mImageView.setClickable(false);
        }
        final String path = getItem(position).getPath();//文件路径
        // This tag is how loadImage later finds the view for a loaded bitmap.
        mViewHolder.mImageView.setTag(path);
        // Each bind resets to the placeholder; the real bitmap appears only when the next load
        // pass reaches this cell.
        mViewHolder.mImageView.setImageResource(R.drawable.friends_sends_pictures_no);//设置默认图片
        // Hidden on every bind; loadImage shows it again only for video paths.
        mViewHolder.mIcon.setVisibility(View.GONE);
        LogUtils.i("getview");
        return convertView;
    }

    /**
     * 点击图片添加
     *
     * @param position
     */
    public void handleClick(int position) {
        // Sets the reload flag so that after notifyDataSetChanged the visible thumbnails are
        // fetched again on the next scroll callback.
        isFirstEnter = true;
        String path = getItem(position).getPath();
        mSelectedImage.add(path);
        notifyDataSetChanged();
        if (listener != null) {
            listener.onItemSelected(mSelectedImage.size(), mSelectedImage);
        }
    }

    /**
     * 给图片添加降低对比度的滤镜
     *
     * @param imgView
     */
    public void setColorFilter(ImageView imgView) {
        ColorMatrix cm = Utils.setContrastScaleOnly(-0.5f);
        imgView.setColorFilter(new ColorMatrixColorFilter(cm));
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder mHeaderHolder;
        if (convertView == null) {
            mHeaderHolder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.file_grid_header, parent, false);
            mHeaderHolder.mTextView = (TextView) convertView.findViewById(R.id.header);
            convertView.setTag(mHeaderHolder);
        } else {
            mHeaderHolder = (HeaderViewHolder) convertView.getTag();
        }
        // Header text is the item's time, and the header id is its section value, which decides
        // which items share a header.
        mHeaderHolder.mTextView.setText(list.get(position).getTime());
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        return list.get(position).getSection();
    }

    public static class ViewHolder {
        public MyImageView mImageView;
        public ImageView mSelectIv;
        public ImageView mIcon;
    }

    public static class HeaderViewHolder {
        public TextView mTextView;
    }

    /**
     * 清空已选列表
     */
    public void clear() {
        mSelectedImage.clear();
    }

    /**
     * 移除布局监听器
     */
    public void removeLayoutListener() {
        mGridView.removeOnLayoutChangeListener(layoutChangeListener);
    }

    /**
     * 设置回调监听器
     * @param listener
     */
    public void setOnItemSelectorListener(OnItemSelectorListener listener) {
        this.listener = listener;
    }

    /**
     * 全选，已全选时取消全选
     *
     * @param isAllSelected 当前是否已全选
     */
    public void selectAll(boolean isAllSelected) {
        // With isAllSelected false every listed path is added unless already present; with true
        // every listed path is removed. E.g. 3 items with 1 selected and false gives 3 selected,
        // and true then gives 0.
        isFirstEnter = true;
        for (GridItem item : list) {
            String path = item.getPath();
            if (!isAllSelected) {
                if (!mSelectedImage.contains(path)) {
                    mSelectedImage.add(path);
                }
                continue;
            }
            if (mSelectedImage.contains(path)) {
                mSelectedImage.remove(path);
            }
        }
        notifyDataSetChanged();
        if (listener != null) {
            listener.onItemSelected(mSelectedImage.size(), mSelectedImage);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        LogUtils.i("onScrollStateChanged isFirstEnter=" + isFirstEnter);
        // At idle, images load for the range recorded by the latest onScroll; other states go to
        // cancelAllTasks.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            //加载可见项
            loadImages(view, mFirstVisibleItem, mVisibleItemCount);
        } else {
            //停止任务
            cancelAllTasks();
        }
    }

    /**
     * 取消所有任务
     */
    private void cancelAllTasks() {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        this.mFirstVisibleItem = firstVisibleItem;
        this.mVisibleItemCount = visibleItemCount;
        LogUtils.i("onScroll isFirstEnter=" + isFirstEnter);
        // Covers the first display, when no idle event has happened yet, and any reload requested
        // through isFirstEnter.
        if (isFirstEnter && visibleItemCount > 0) {
            loadImages(view, firstVisibleItem, visibleItemCount);
            isFirstEnter = false;
        }
    }

    /**
     * 加载图片
     *
     * @param parentView       父布局View
     * @param firstVisibleItem 第一个可见项
     * @param visibleItemCount 可见项个数
     */
    public void loadImages(final AbsListView parentView, final int firstVisibleItem, int visibleItemCount) {
        // The wrapper's positionMap turns each visible grid position into an index in list;
        // positions with no entry are skipped.
        final StickyGridHeadersGridView gridView = (StickyGridHeadersGridView) parentView;
        final StickyGridHeadersBaseAdapterWrapper mAdapterWrapper = gridView.getAdapterWrapper();
        for (int i = 0; i < visibleItemCount; i++) {
            //获取总下标
            final Integer itemIndex = mAdapterWrapper.positionMap.get(firstVisibleItem + i);
            if (itemIndex != null) {
                // Reaching index list.size() ends the whole pass, not just this cell.
                if (itemIndex == list.size()) return;
                final String path = getItem(itemIndex).getPath();
                final int type = getItem(itemIndex).getType();
                // Assumes grid child i is the view at position firstVisibleItem + i.
                View childView = gridView.getChildAt(i);
                if (parentView != null && childView != null) {
                    final ImageView icon = (ImageView) childView.findViewById(R.id.iv_video_bg);
                    if (icon != null) {
                        // Both the returned bitmap and the one delivered later to the callback go
                        // through loadImage, which ignores a null bitmap.
                        Bitmap bitmap = NativeImageLoader.getInstance(context.getApplicationContext()).loadNativeImage(type, path, mPoint, new NativeImageLoader.NativeImageCallBack() {
                            @Override
                            public void onImageLoader(Bitmap bitmap, String path) {
                                loadImage(bitmap, path, icon);
                            }
                        });
                        loadImage(bitmap, path, icon);
                    }
                }

            }
        }
    }

    /**
     * 加载图片
     *
     * @param bitmap
     * @param path
     * @param icon
     */
    public void loadImage(Bitmap bitmap, String path, final ImageView... icon) {

        // Looks up the view by path tag across the whole grid, so a bitmap whose cell has since
        // been rebound to another path finds no view and is dropped.
        ImageView imageView = (ImageView) mGridView.findViewWithTag(path);
        if (bitmap != null && imageView != null) {
            Utils.setImageBitmap(imageView, bitmap, false);
            // Only the first of the varargs icons is used; it is shown for video file paths and
            // hidden otherwise.
            if (icon != null&&icon.length!=0) {
                if(Utils.isVideoFileUri(path)){
                    icon[0].setVisibility(View.VISIBLE);
                }else{
                    icon[0].setVisibility(View.GONE);
                }
            }

        }
    }
}
