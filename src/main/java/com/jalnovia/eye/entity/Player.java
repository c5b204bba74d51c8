/*
 * Tracks player cores and their layouts by window position and keeps the two maps in step, so swap
 * moves both together. Clearing a position resumes a paused core. It then either schedules a
 * StopRunnable on the handler after ten seconds or hands the core to the StopListener. The core
 * stays in pcList either way. setListener must be called before the one-argument clear methods or
 * clearAll.
 */
package com.jalnovia.eye.entity;

import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.widget.RelativeLayout;

import com.Player.Core.PlayerCore;
import com.jalnovia.eye.app.StopRunnable;

import java.util.LinkedHashMap;

public class Player {
	public StopListener listener;
	private LinkedHashMap<Integer, PlayerCore> pcList = new LinkedHashMap<Integer, PlayerCore>();
	
	private SparseArray<RelativeLayout> mRLArray = new SparseArray<RelativeLayout>();
	
	public Handler handler = new Handler();

	public LinkedHashMap<Integer, PlayerCore> getPlayer() {
		return pcList;
	}

	public void setPlayer(LinkedHashMap<Integer, PlayerCore> pcList) {
		this.pcList = pcList;
	}

	public SparseArray<RelativeLayout> getRLArray() {
		return mRLArray;
	}

	public void setRLArray(SparseArray<RelativeLayout> rlArray) {
		this.mRLArray = rlArray;
	}

	public void swap(int from, int to) {
		swapPlayer(from, to);

		swapLayout(from, to);
	}

	private void swapLayout(int from, int to) {
		RelativeLayout tempLayout = mRLArray.get(from);
		mRLArray.put(from, mRLArray.get(to));
		mRLArray.put(to, tempLayout);
	}

	/**
	 * If only one of the two positions holds a core, the swap moves it and stores null under the
	 * other key instead of removing that key.
	 */
	private void swapPlayer(int from, int to) {

		PlayerCore pc = pcList.get(from);
		pcList.put(from, pcList.get(to));
		pcList.put(to, pc);
	}

	public void clearAtPos(int pos, StopRunnable runnable) {

		clearPlayerAtPos(pos, runnable);
	}

	public void clearAtPos(int pos) {

		clearPlayerAtPos(pos);
	}

	public void clearPlayerAtPos(int pos, StopRunnable runnable) {

		PlayerCore pc = pcList.get(pos);
		if (pc != null) {
			if (pc.IsPausing) {
				pc.Resume();
			}
			
			// isRunning is set after posting, so a runnable that is already scheduled is not
			// posted again while its delay runs.
			if (runnable != null && !runnable.isRunning) {
				Log.d("removeCallbacks", "postDelayed:" + pos);
				handler.postDelayed(runnable, 10000);

				runnable.isRunning = true;

			}
		}
	}

	public void clearPlayerAtPos(int pos) {
		
		PlayerCore pc = pcList.get(pos);
		if (pc != null) {
			if (pc.IsPausing) {
				pc.Resume();
			}
			listener.addNeedStopedPc(pc);
		}
	}

	public void clearLayoutAtPos(int pos) {
		if (mRLArray.get(pos) != null) {
			mRLArray.remove(pos);
		}
	}

	public void clearAll() {
		clearAllPc();

		mRLArray.clear();
	}

	private void clearAllPc() {

		// Copies the keys first, so the loop walks a snapshot even if the listener changes pcList.
		Integer[] keys = new Integer[pcList.keySet().size()];
		pcList.keySet().toArray(keys);
		for (Integer pos : keys) {
			clearPlayerAtPos(pos);
		}
	}

	public void setListener(StopListener listener) {
		this.listener = listener;
	}

	public interface StopListener {

		void addNeedStopedPc(PlayerCore pc);
	}
}
