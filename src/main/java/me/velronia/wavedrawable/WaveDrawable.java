/*
 * startAnimation builds one repeating 0-to-1 ValueAnimator over DURATION_MS, and each frame stores
 * its value in progress and invalidates. draw reads progress and paints WAVES circles whose phases
 * are spaced 1/WAVES of a cycle apart. Each phase goes through waveInterpolator, which sets both
 * the wave's radius and its fade. stopAnimation cancels and resets progress, and draw paints
 * nothing while no animation runs.
 */
package me.velronia.wavedrawable;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * Circles of one colour that grow from the centre of the bounds up to the given radius and fade
 * out while they grow, WAVES of them at a time, while the animation runs. The drawable's alpha
 * (0-255) is the opacity of a wave at its start.
 */
public class WaveDrawable extends Drawable {

    private static final int WAVES = 3;
    private static final long DURATION_MS = 2000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int radius;
    private int alpha = 255;
    private Interpolator waveInterpolator = new LinearInterpolator();
    private ValueAnimator animator;
    /**
     * Last animated value, 0 to 1; written by the update listener and read by draw.
     */
    private float progress;

    public WaveDrawable(int color, int radius) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        this.radius = radius;
    }

    public void setWaveInterpolator(Interpolator interpolator) {
        waveInterpolator = interpolator;
    }

    public void startAnimation() {
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(DURATION_MS);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            // Linear so progress advances evenly; the shaping of each wave is left to
            // waveInterpolator in draw.
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (Float) animation.getAnimatedValue();
                    invalidateSelf();
                }
            });
        }
        // Guarded so repeated calls leave a running cycle and its phase alone.
        if (!animator.isRunning()) {
            animator.start();
        }
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
        }
        progress = 0f;
        invalidateSelf();
    }

    public boolean isAnimationRunning() {
        return animator != null && animator.isRunning();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!isAnimationRunning()) {
            return;
        }
        Rect bounds = getBounds();
        for (int i = 0; i < WAVES; i++) {
            // Example: at progress 0.5 the phases are 0.5, 0.8333 and 0.1667 (1.1667 wrapped by %
            // 1); with the linear interpolator the first wave has radius 0.5 × radius and alpha
            // round(255 × 0.5) = 128.
            float fraction = waveInterpolator.getInterpolation((progress + (float) i / WAVES) % 1f);
            paint.setAlpha(Math.round(alpha * (1f - fraction)));
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius * fraction, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Kept apart from the paint because draw recomputes the paint alpha for each wave from it.
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because waves fade and the rest of the bounds stays empty.
        return PixelFormat.TRANSLUCENT;
    }
}
