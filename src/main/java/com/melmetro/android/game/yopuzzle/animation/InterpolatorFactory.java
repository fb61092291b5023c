/*
 * Picks one of seven platform animation interpolators at random, so each animation run in this
 * package can get a different easing curve.
 */
package com.melmetro.android.game.yopuzzle.animation;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import java.util.Random;

public class InterpolatorFactory {
    /**
     * A fresh Random draws 0 to 7. Values 0 to 5 map to one curve each, and both 6 and 7 fall to
     * the default linear curve, so linear comes up twice as often (2 in 8) as any other curve.
     * Each call builds a new instance.
     */
    public static Interpolator randomInterpolator(){
        Interpolator i = null;
        Random random = new Random();
        int num = random.nextInt(8);
        switch(num){
            case 0:
                i = new AccelerateDecelerateInterpolator();
                break;
            case 1:
                i = new AccelerateInterpolator();
                break;
            case 2:
                i = new AnticipateOvershootInterpolator();
                break;
            case 3:
                i = new BounceInterpolator();
                break;
            case 4:
                i = new DecelerateInterpolator();
                break;
            case 5:
                i = new OvershootInterpolator();
                break;
            default:
                i = new LinearInterpolator();
                break;
        }
        return i;
    }
}
