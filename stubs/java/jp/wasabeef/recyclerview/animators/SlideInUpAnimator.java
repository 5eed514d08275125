/*
 * Stand-in for recyclerview-animators 2.x SlideInUpAnimator: items slide up into place from below the
 * list, and slide down out of it.
 */
package jp.wasabeef.recyclerview.animators;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.view.View;
import android.view.animation.Interpolator;

public class SlideInUpAnimator extends BaseItemAnimator {

    public SlideInUpAnimator(Interpolator interpolator) {
        super(interpolator);
    }

    @Override
    protected void addStart(View view) {
        view.setTranslationY(parentHeight(view));
        view.setAlpha(0);
    }

    @Override
    protected ViewPropertyAnimatorCompat addAnimation(View view) {
        return ViewCompat.animate(view).translationY(0).alpha(1);
    }

    @Override
    protected ViewPropertyAnimatorCompat removeAnimation(View view) {
        return ViewCompat.animate(view).translationY(parentHeight(view)).alpha(0);
    }
}
