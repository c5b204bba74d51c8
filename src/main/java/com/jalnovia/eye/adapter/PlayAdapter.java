/*
 * Supplies a paged drag-and-drop grid of playback windows. The constructor fixes the page count,
 * either from lastPageSize or from the highest device key and the windows per page, and sets the
 * grid side to the square root of the window count. Each view() call binds one cell to the shared
 * Player's container and core lists at its global position, and appends an Item to the current
 * Page. A new Page starts whenever the page index changes. Swap, move and delete then rearrange
 * those Pages by index, and the listener hears of layout start and completion.
 */
package com.jalnovia.eye.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.jalnovia.eye.R;
import com.jalnovia.eye.entity.Device;
import com.jalnovia.eye.entity.Item;
import com.jalnovia.eye.entity.ItemPosition;
import com.jalnovia.eye.entity.Page;
import com.jalnovia.eye.entity.PlayWindow;
import com.jalnovia.eye.entity.Player;
import com.jalnovia.eye.fragment.PlaybackFragment;
import com.jalnovia.eye.listener.onLayoutListener;
import com.jalnovia.eye.utils.LogUtils;
import com.jalnovia.eye.widget.playwindow.PagedDragDropGrid;
import com.jalnovia.eye.widget.playwindow.PagedDragDropGridAdapter;
import com.jalnovia.eye.widget.playwindow.PlayCell;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 显示页数 与 window（play_cell_view）位置，及每页需要显示的窗口数
 */
public class PlayAdapter implements PagedDragDropGridAdapter {
    private LayoutInflater mInflater;
    private int pageSize;
    private Player mPlayer;
    private onLayoutListener mListener;
    /**
     * 所有页
     */
    private List<Page> mPageList;
    /**
     * 当前页no
     */
    private int mPageNo;
    /**
     * 每行/每列的窗数
     */
    private int rowAndColumnCount;
    /**
     * 一个页
     */
    private Page mPage;
    //是否播放
    private boolean isPlay;
    private PlayWindow mPlayWindow;
    private ItemPosition mItemPos;
    private SoftReference<Context> context;

    /**
     * Grid side is the truncated square root of the window count, so 9 windows give a 3x3 grid and
     * 8 windows give 2x2.
     */
    public PlayAdapter(Context context, PlayWindow playWindow, PagedDragDropGrid gv, ConcurrentHashMap<Integer, Device> deviceList, Player player, onLayoutListener listener, boolean isPlay,int lastPageSize) {
        mPageList = new ArrayList<>();
        mPageNo = -1;
        rowAndColumnCount = -1;
        mPage = null;
        mItemPos = null;
        this.context = new SoftReference<>(context);
        this.mPlayWindow = playWindow;
        this.rowAndColumnCount = (int) Math.sqrt(playWindow.getWindowNum());
        this.mPlayer = player;
        //初始化数据
        mInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        this.mListener = listener;
        this.isPlay = isPlay;
        // Device keys are treated as zero-based slots, so the device count is the largest key plus
        // one; an empty map still yields 1.
        int num = 0;
        //得到索引的最大值
        Iterator<Integer> it = deviceList.keySet().iterator();
        while (it.hasNext()) {
            int key = it.next();
            if (key > num) {
                num = key;
            }
        }
        //得到设备的总数量
        num += 1;
        //得到窗数
        int windowNum = playWindow.getWindowNum();
        //lastPageSize大于0时直接使用，否则按设备数计算
        if(lastPageSize>0){
            pageSize=lastPageSize;
        }else{
            //得到分页数量
            pageSize = (num != 0 && num % windowNum == 0) ? (num / windowNum) : (num / windowNum + 1);
        }

        LogUtils.i("PlayAdapter pageSize = " + pageSize+";lastPageSize="+lastPageSize);
        // The listener learns the window count as soon as the adapter exists, before any cell is
        // rendered.
        listenerStart();
    }

    /**
     * 返回分页数
     *
     * @return
     */
    @Override
    public int pageCount() {
        return pageSize;
    }

    /**
     * 得到对应页中子窗count
     * @param pageIndex
     * @return
     */
    @Override
    public int itemCountInPage(int pageIndex) {
        // Every page, including a partly filled last one, reports the full window count.
        return mPlayWindow.getWindowNum();
    }

    /**
     * 返回页中窗口list，页不存在时返回空列表
     *
     * @param page
     * @return
     */
    private List<Item> itemsInPage(int page) {
        // A page not yet built by view() yields an empty list, so getItem on it throws
        // IndexOutOfBoundsException rather than returning null.
        return mPageList.size() > page ? mPageList.get(page).getItems() : Collections.emptyList();
    }

    /**
     * 开始窗口布局
     */
    public void listenerStart() {
        if (mListener != null) {
            mListener.onStarted(mPlayWindow.getWindowNum());
        } else {
            LogUtils.e("Listener is null");
        }
    }

    /**
     * 完成窗口布局
     */
    public void listenerCompleted() {
        if (mListener != null) {
            mListener.onCompleted(isPlay);
        } else {
            LogUtils.e("Listener is null");
        }
    }

    /**
     * Existing Pages and Items are kept; only later view() calls see the new window and player,
     * and the listener is told layout starts again.
     */
    public void setWindowAndImageView(PlayWindow playWindow, Player player) {
        this.mPlayWindow = playWindow;
        this.mPlayer = player;
        listenerStart();
    }

    /**
     * 渲染窗口
     *
     * @param page
     * @param itemIdx
     * @param globalPos
     * @param convertView
     * @return
     */
    @Override
    public PlayCell view(int page, int itemIdx, int globalPos, PlayCell convertView) {
        // A recycled cell keeps its inflated layout; only the bindings below are redone.
        if (convertView == null)
            //布局中包含surfaceview 与 imageview
            convertView = (PlayCell) mInflater.inflate(R.layout.item_play, null);
        //得到被动态渲染时 container父布局
        RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.rl);
        // One ItemPosition object is reused and re-initialised for every cell instead of being
        // allocated per call.
        if (mItemPos == null) {
            mItemPos = new ItemPosition(page, itemIdx, globalPos);
        } else {
            mItemPos.Init(page, itemIdx, globalPos);
        }
        convertView.setOnLayoutListener(mListener);
        convertView.setWindow(mPlayWindow);
        convertView.setPosition(mItemPos);
        //添加container到集合
        convertView.setPlayContainer(mPlayer.getRLArray().get(globalPos), rl);
        // In picture mode only the first four positions get a player core, and only while the
        // playing list is non-empty and the flag for that position is false.
        if (!PlaybackFragment.mIsPictureMode) {
            //得到player中得到对应列表
            convertView.setPlayerCore(mPlayer.getPlayer().get(globalPos));
        } else {
            if (PlaybackFragment.picIsPlayingList.size() != 0 && globalPos < 4) {
                //判断 关闭操作
                if (!PlaybackFragment.picIsPlayingList.get(globalPos)) {
                    convertView.setPlayerCore(mPlayer.getPlayer().get(globalPos));
                }
            }
        }
        //进入新的一页时创建page对象
        if (mPageNo != page) {
            mPage = new Page();
            mPageNo = page;
            //List<Page>Add  Page
            mPageList.add(mPage);
        }
        //对page添加item
        mPage.addItem(new Item(rl, null));
        mPlayer.getRLArray().put(globalPos,rl);
        return convertView;
    }

    @TargetApi(16)
    private void setViewBackground(RelativeLayout rl) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // API
            // 16
            rl.setBackground(context.get().getResources().getDrawable(R.drawable.list_selector_holo_light));
        }
    }

    /**
     * 可见页 所有的窗
     * @param pageIdx
     * @param itemIdx
     * @return
     */
    private Item getItem(int pageIdx, int itemIdx) {
        List<Item> itemsInPage = itemsInPage(pageIdx);
        return itemsInPage.get(itemIdx);
    }

    @Override
    public int rowCount() {
        return rowAndColumnCount;
    }

    @Override
    public int columnCount() {
        return rowAndColumnCount;
    }

    @Override
    public boolean showRemoveDropZone() {
        return true;
    }

    @Override
    public void onViewLoadCompleted() {
        listenerCompleted();
    }

    @Override
    public void swapItems(int page, int item1, int item2) {
        getPage(page).swapItems(item1, item2);
    }

    @Override
    public void moveItemToPreviousPage(int page, int item) {
        // On page 0 nothing moves; otherwise the item leaves its page and is appended at the end
        // of the previous page's list.
        int left = page - 1;
        if (left >= 0) {
            Page startpage = getPage(page);
            Page landingPage = getPage(left);
            Item movingItem = startpage.removeItem(item);
            landingPage.addItem(movingItem);
        }
    }

    @Override
    public void moveItemToNextPage(int currentPageIndex, int item) {
        int right = currentPageIndex + 1;
        // The upper bound is pageSize, not the number of Pages built so far.
        if (right < pageCount()) {
            Page startpage = getPage(currentPageIndex);
            Page landingPage = getPage(right);
            Item movingItem = startpage.removeItem(item);
            landingPage.addItem(movingItem);
        }
    }

    @Override
    public void deleteItem(int pageIndex, int itemIdx) {
        //处理被delete的Item
        LogUtils.i("deleteItem page=" + pageIndex + ";itemIndex=" + itemIdx);
        getPage(pageIndex).deleteItem(itemIdx);
    }


    @Override
    public int deleteDropZoneLocation() {
        return 1;
    }

    @Override
    public void printLayout() {

    }

    /**
     * 得到指定页的page对象
     *
     * @param pageIndex
     * @return
     */
    private Page getPage(int pageIndex) {
        // Throws IndexOutOfBoundsException for a page index that view() has not built yet.
        return mPageList.get(pageIndex);
    }
}
