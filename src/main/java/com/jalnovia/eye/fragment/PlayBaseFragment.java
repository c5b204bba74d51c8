package com.jalnovia.eye.fragment;

import com.jalnovia.eye.app.BaseFrg;

/**
 * 播放的基类
 */
public class PlayBaseFragment extends BaseFrg{

}
