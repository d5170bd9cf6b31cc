package com.jaltato.thinkwarecloud.player.mediaplayer;

import java.util.TimerTask;

/**
 * Runs on the Timer thread, so each tick is handed to the UI thread.
 */
class ProgressAnimationTask extends TimerTask
{
    final DashcamMediaPlayer player;
    final DashcamMediaPlayer.StreamPosition position;

    ProgressAnimationTask(DashcamMediaPlayer _player, DashcamMediaPlayer.StreamPosition _position)
    {
        player = _player;
        position = _position;
    }

    @Override
    public void run() {
        player.runOnUiThread(new ProgressAnimationRunnable(this));
    }
}
