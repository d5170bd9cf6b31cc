/*
 * Animation listener that works with SlideDownClickListener on MainActivity's bottom background:
 * while the animation runs, taps on the background do nothing and the hide timer starts, and when
 * it ends, a tap slides the view down.
 */
package com.jaltato.thinkwarecloud.activity;

import android.view.View;
import android.view.animation.Animation;

class SlideAnimationListener implements Animation.AnimationListener{

    final MainActivity activity;
    final View view;

    SlideAnimationListener(MainActivity activity, View view){
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Removes the click listener so that taps during the animation are ignored.
        activity.bottomEmptyBackground.setOnClickListener(null);
        activity.startHideTimer();
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.bottomEmptyBackground.setOnClickListener(new SlideDownClickListener(this));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
