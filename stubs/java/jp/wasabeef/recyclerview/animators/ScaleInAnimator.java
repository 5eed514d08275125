/*
 * Stand-in for recyclerview-animators 2.x ScaleInAnimator: items grow from nothing into place, and shrink
 * away.
 */
package jp.wasabeef.recyclerview.animators;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.view.View;
import android.view.animation.Interpolator;

public class ScaleInAnimator extends BaseItemAnimator {

    public ScaleInAnimator(Interpolator interpolator) {
        super(interpolator);
    }

    @Override
    protected void addStart(View view) {
        view.setScaleX(0);
        view.setScaleY(0);
    }

    @Override
    protected ViewPropertyAnimatorCompat addAnimation(View view) {
        return ViewCompat.animate(view).scaleX(1).scaleY(1);
    }

    @Override
    protected ViewPropertyAnimatorCompat removeAnimation(View view) {
        return ViewCompat.animate(view).scaleX(0).scaleY(0);
    }
}
