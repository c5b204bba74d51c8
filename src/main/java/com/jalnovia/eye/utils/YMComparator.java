/*
 * Orders BaseItem by getTime descending, newest first, by swapping the compareTo operands.
 */
package com.jalnovia.eye.utils;

import com.jalnovia.eye.entity.BaseItem;

import java.util.Comparator;

/**
 * 按时间倒序排列
 */
public class YMComparator implements Comparator<BaseItem> {
    @Override
    public int compare(BaseItem o1, BaseItem o2) {
        return (o2.getTime()).compareTo(o1.getTime());
    }
}
