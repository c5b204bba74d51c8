/*
 * Removes the record at index from the fragment, then, when player and listener exist, hands that
 * player's PlayerCore at index to the listener for stopping.
 */
package com.jalnovia.eye.app;

import com.Player.Core.PlayerCore;
import com.jalnovia.eye.entity.Player;
import com.jalnovia.eye.fragment.BaseWindowFragment;

public class StopRunnable implements Runnable {

    private Player player;
    private int index;
    public boolean isRunning;
    private Player.StopListener listener;
    private BaseWindowFragment baseWindowFragment;

    public StopRunnable(Player player, int index,
                        Player.StopListener listener,
                        BaseWindowFragment baseWindowFragment){
        this.player = player;
        this.index = index;
        this.listener = listener;
        this.baseWindowFragment = baseWindowFragment;
    }
    @Override
    public void run() {
        baseWindowFragment.removeRecord(index);
        // isRunning is cleared only in this branch; without a player or listener it keeps its
        // value.
        if (player != null && listener != null) {
            PlayerCore pc = player.getPlayer().get(index);
            listener.addNeedStopedPc(pc);
            isRunning = false;
        }
    }
}
