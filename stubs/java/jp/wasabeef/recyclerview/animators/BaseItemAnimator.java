/*
 * Stand-in for recyclerview-animators 2.x BaseItemAnimator: RecyclerView's DefaultItemAnimator with its own
 * add and remove animations (given by the subclass, or by the holder when it is an AnimateViewHolder) run
 * with the given interpolator; removals first, then moves and changes, then adds after the removals.
 */
package jp.wasabeef.recyclerview.animators;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.recyclerview.animators.holder.AnimateViewHolder;

/**
 * Unlike the library's BaseItemAnimator, which extends SimpleItemAnimator and animates moves and
 * changes itself, this stub leaves moves and changes to DefaultItemAnimator. It takes the add and
 * remove looks from its own abstract hooks (addStart, addAnimation, removeAnimation) rather than
 * from the library's holder-taking animateAddImpl and animateRemoveImpl methods.
 */
public abstract class BaseItemAnimator extends DefaultItemAnimator {

    private final Interpolator interpolator;
    private final List<ViewHolder> pendingAdds = new ArrayList<>();
    private final List<ViewHolder> pendingRemoves = new ArrayList<>();
    private final List<ViewHolder> runningAdds = new ArrayList<>();
    private final List<ViewHolder> runningRemoves = new ArrayList<>();

    protected BaseItemAnimator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    /** Puts an added item's view where it starts from. */
    protected abstract void addStart(View view);

    protected abstract ViewPropertyAnimatorCompat addAnimation(View view);

    protected abstract ViewPropertyAnimatorCompat removeAnimation(View view);

    /** The height an item slides by. */
    protected static float parentHeight(View view) {
        return view.getParent() instanceof View ? ((View) view.getParent()).getHeight() : view.getHeight();
    }

    @Override
    public boolean animateRemove(ViewHolder holder) {
        endAnimation(holder);
        pendingRemoves.add(holder);
        return true;
    }

    @Override
    public boolean animateAdd(ViewHolder holder) {
        endAnimation(holder);
        if (holder instanceof AnimateViewHolder) {
            ((AnimateViewHolder) holder).preAnimateAddImpl();
        } else {
            addStart(holder.itemView);
        }
        pendingAdds.add(holder);
        return true;
    }

    @Override
    public void runPendingAnimations() {
        boolean removals = !pendingRemoves.isEmpty();
        for (ViewHolder h : new ArrayList<>(pendingRemoves)) {
            start(h, false, 0);
        }
        super.runPendingAnimations();
        for (ViewHolder h : new ArrayList<>(pendingAdds)) {
            // Adds start right after the removals, at the same time as DefaultItemAnimator's moves
            // and changes. The library's BaseItemAnimator holds adds back further, by the longer
            // of the move and change durations.
            start(h, true, removals ? getRemoveDuration() : 0);
        }
    }

    private void start(final ViewHolder holder, boolean add, long delay) {
        if (add) {
            pendingAdds.remove(holder);
            runningAdds.add(holder);
            dispatchAddStarting(holder);
        } else {
            pendingRemoves.remove(holder);
            runningRemoves.add(holder);
            dispatchRemoveStarting(holder);
        }
        ViewPropertyAnimatorListener listener = new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {
            }

            @Override
            public void onAnimationEnd(View view) {
                finish(holder);
                if (!isRunning()) {
                    dispatchAnimationsFinished();
                }
            }

            @Override
            public void onAnimationCancel(View view) {
            }
        };
        ViewCompat.animate(holder.itemView).setStartDelay(delay).setInterpolator(interpolator);
        if (holder instanceof AnimateViewHolder) {
            if (add) {
                ((AnimateViewHolder) holder).animateAddImpl(listener);
            } else {
                ((AnimateViewHolder) holder).animateRemoveImpl(listener);
            }
        } else {
            ViewPropertyAnimatorCompat a = add ? addAnimation(holder.itemView) : removeAnimation(holder.itemView);
            a.setDuration(add ? getAddDuration() : getRemoveDuration()).setListener(listener).start();
        }
    }

    /** Ends the holder's add or remove (pending or running): its view back to normal, the end told. */
    private void finish(ViewHolder holder) {
        boolean add = runningAdds.remove(holder) | pendingAdds.remove(holder);
        boolean remove = runningRemoves.remove(holder) | pendingRemoves.remove(holder);
        if (!add && !remove) {
            return;
        }
        View view = holder.itemView;
        ViewCompat.animate(view).setListener(null).setStartDelay(0);
        view.setAlpha(1);
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setScaleX(1);
        view.setScaleY(1);
        if (add) {
            dispatchAddFinished(holder);
        } else {
            dispatchRemoveFinished(holder);
        }
    }

    @Override
    public void endAnimation(ViewHolder holder) {
        ViewCompat.animate(holder.itemView).cancel();
        finish(holder);
        super.endAnimation(holder);
    }

    @Override
    public void endAnimations() {
        List<ViewHolder> all = new ArrayList<>(pendingAdds);
        all.addAll(pendingRemoves);
        all.addAll(runningAdds);
        all.addAll(runningRemoves);
        for (ViewHolder h : all) {
            ViewCompat.animate(h.itemView).cancel();
            finish(h);
        }
        super.endAnimations();
    }

    @Override
    public boolean isRunning() {
        return super.isRunning() || !pendingAdds.isEmpty() || !pendingRemoves.isEmpty()
                || !runningAdds.isEmpty() || !runningRemoves.isEmpty();
    }
}
