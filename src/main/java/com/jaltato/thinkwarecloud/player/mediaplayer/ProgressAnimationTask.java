/*
 * TimerTask that hands each tick from the Timer thread to the UI thread as a
 * ProgressAnimationRunnable, carrying the player and the position being switched from.
 */
package com.jaltato.thinkwarecloud.player.mediaplayer;

import java.util.TimerTask;

class ProgressAnimationTask extends TimerTask
{
    final DashcamMediaPlayer player;
    final DashcamMediaPlayer.StreamPosition position;

    ProgressAnimationTask(DashcamMediaPlayer player, DashcamMediaPlayer.StreamPosition position)
    {
        this.player = player;
        this.position = position;
    }

    @Override
    public void run() {
        player.runOnUiThread(new ProgressAnimationRunnable(this));
    }
}
