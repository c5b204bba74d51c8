package com.jalnovia.eye.entity;

/**
 * Only two modes exist, Edit and Normal.
 */
public enum Mode {

	Edit, // 编辑模式
	Normal// 普通模式
}
