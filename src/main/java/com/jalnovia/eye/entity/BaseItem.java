package com.jalnovia.eye.entity;

/**
 * 列表数据bean,用其他数据bean实现该类
 */
public abstract class BaseItem {
	
	/**
	 * 获取时间
	 */
	public abstract String getTime();
}
