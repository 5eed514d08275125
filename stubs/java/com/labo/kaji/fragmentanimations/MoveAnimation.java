/*
 * Stand-in for the fragmentanimations library's MoveAnimation: a fragment moving in or out by its own
 * size. Directions (the way it moves): 1 up, 2 right, 3 down, 4 left. Entering, it comes to its place
 * from the opposite side; leaving, it goes off that way.
 */
package com.labo.kaji.fragmentanimations;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public final class MoveAnimation {

    private MoveAnimation() {
    }

    public static Animation create(int direction, boolean enter, long duration) {
        float dx = direction == 2 ? 1 : direction == 4 ? -1 : 0;
        float dy = direction == 3 ? 1 : direction == 1 ? -1 : 0;
        Animation a = enter
                ? new TranslateAnimation(Animation.RELATIVE_TO_SELF, -dx, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, -dy, Animation.RELATIVE_TO_SELF, 0)
                : new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, dx,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, dy);
        a.setDuration(duration);
        return a;
    }
}
