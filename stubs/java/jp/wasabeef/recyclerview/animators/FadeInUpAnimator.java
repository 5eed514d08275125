/*
 * Stand-in for recyclerview-animators 2.x FadeInUpAnimator: items fade in upwards from a quarter of their
 * height below, and fade out downwards.
 */
package jp.wasabeef.recyclerview.animators;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.view.View;
import android.view.animation.Interpolator;

public class FadeInUpAnimator extends BaseItemAnimator {

    public FadeInUpAnimator(Interpolator interpolator) {
        super(interpolator);
    }

    @Override
    protected void addStart(View view) {
        view.setTranslationY(0.25f * view.getHeight());
        view.setAlpha(0);
    }

    @Override
    protected ViewPropertyAnimatorCompat addAnimation(View view) {
        return ViewCompat.animate(view).translationY(0).alpha(1);
    }

    @Override
    protected ViewPropertyAnimatorCompat removeAnimation(View view) {
        return ViewCompat.animate(view).translationY(0.25f * view.getHeight()).alpha(0);
    }
}
