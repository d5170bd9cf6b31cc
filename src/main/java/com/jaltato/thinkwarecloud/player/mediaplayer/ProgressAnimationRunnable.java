/*
 * Runs on the UI thread for each animation tick and sets the progress dialog text to the switch
 * message plus zero to three dots, by progressTicks modulo 4, then counts the tick.
 */
package com.jaltato.thinkwarecloud.player.mediaplayer;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.util.ProgressDialogUtility;

class ProgressAnimationRunnable implements Runnable {

    final ProgressAnimationTask task;

    public ProgressAnimationRunnable(ProgressAnimationTask task)
    {
        this.task = task;
    }

    @Override
    public void run() {
        // A FRONT position means a switch to rear is under way, so the rear message is shown, and
        // the reverse for REAR.
        String message = task.
                player.
                getString(task.position == DashcamMediaPlayer.StreamPosition.FRONT_POSITION ?
                        R.string.progress_message_change_rear : R.string.progress_message_change_front);
        if (task.player.progressTicks % 4 == 0) {
            ProgressDialogUtility.setAnimationText(message);
        }
        else
        {
            if (task.player.progressTicks % 4 == 1) {
                message += ".";
                ProgressDialogUtility.setAnimationText(message);
            }
            else
            {
                if (task.player.progressTicks % 4 == 2) {
                    message += "..";
                    ProgressDialogUtility.setAnimationText(message);
                }
                else
                {
                    if (task.player.progressTicks % 4 == 3) {
                        message += "...";
                        ProgressDialogUtility.setAnimationText(message);
                    }
                }
            }
        }

        // Shared with the activity, which resets it to 0 before each new animation.
        task.player.progressTicks++;
    }
}
