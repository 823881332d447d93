/*
 * Fluent wrapper around ViewCompat property animation for one view. wrap stores the view. animate
 * creates an AnimationBuilder, which gets the view's ViewPropertyAnimatorCompat and installs an
 * AnimatorListener pointing back at the builder. The builder's setters configure alpha, duration
 * and an end callback on that animator. The listener forwards start, end and cancel events to
 * whichever callbacks the builder holds and skips any that are null.
 */
package com.example.videoplayer.VideoPlayer;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.View;

class ViewAnimatorHelper {

    private View view;

    private ViewAnimatorHelper(View view) {
        this.view = view;
    }

    static ViewAnimatorHelper wrap(View view) {
        return new ViewAnimatorHelper(view);
    }

    AnimationBuilder animate() {
        return new AnimationBuilder(this);
    }


    /**
     * Single-method hooks, with no arguments, that AnimatorListener calls.
     */
    static class Callbacks {
        public interface CancelCallback {
            void cancel();
        }


        public interface EndCallback {

            void end();
        }

        public interface StartCallback {

            void start();
        }
    }

    static class AnimatorListener implements ViewPropertyAnimatorListener {

        AnimationBuilder animationBuilder;

        AnimatorListener(AnimationBuilder animationBuilder) {
            this.animationBuilder = animationBuilder;
        }

        @Override
        public void onAnimationCancel(View view) {
            // Events with a null view or no registered callback are ignored; the same check guards
            // end and start.
            if (view != null && animationBuilder.cancelListener != null) {
                animationBuilder.cancelListener.cancel();
            }
        }

        @Override
        public void onAnimationEnd(View view) {
            if (view != null && animationBuilder.endListener != null) {
                animationBuilder.endListener.end();
            }
        }

        @Override
        public void onAnimationStart(View view) {
            if (view != null && animationBuilder.startListener != null) {
                animationBuilder.startListener.start();
            }
        }
    }

    public static class AnimationBuilder {

        final ViewPropertyAnimatorCompat animator;

        final ViewAnimatorHelper wrapper;

        Callbacks.CancelCallback cancelListener;

        Callbacks.EndCallback endListener;

        Callbacks.StartCallback startListener;

        AnimationBuilder(ViewAnimatorHelper wrapper) {

            animator = ViewCompat.animate(wrapper.view);
            this.wrapper = wrapper;

            // The listener holds this builder, so callbacks set on the builder after this point
            // are still seen when events arrive.
            animator.setListener(new AnimatorListener(this));

        }


        /**
         * Only queues the target alpha on the animator and returns the builder for chaining.
         */
        AnimationBuilder setAlpha(float value) {
            animator.alpha(value);
            return this;
        }


        public AnimationBuilder setDuration(long duration) {
            this.animator.setDuration(duration);
            return this;
        }


        /**
         * Stored on the builder, not the animator, and read only when the end event arrives, so
         * the order relative to setAlpha or setDuration does not matter.
         */
        AnimationBuilder setEndListener(Callbacks.EndCallback listener) {
            this.endListener = listener;
            return this;
        }

    }
}
