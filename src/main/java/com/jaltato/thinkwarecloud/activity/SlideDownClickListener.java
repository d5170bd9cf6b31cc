/*
 * Click listener set on MainActivity's bottom background when a slide animation ends; a tap calls
 * slideDown on the view that animation moved.
 */
package com.jaltato.thinkwarecloud.activity;

import android.view.View;

class SlideDownClickListener implements View.OnClickListener{
    final SlideAnimationListener slideAnimationListener;

    SlideDownClickListener(SlideAnimationListener slideAnimationListener){
        this.slideAnimationListener = slideAnimationListener;
    }

    @Override
    public void onClick(View view) {
        slideAnimationListener.activity.slideDown(slideAnimationListener.view);
    }
}
