/*
 * Fades a creative's content view and its dim background in or out, and plays each pair together
 * as one AnimatorSet. Subclasses can change the duration or replace any of the four animator
 * factories. The last enter set and the last exit set are kept, so a new start cancels the one
 * before it. An exit set is cancelled only after its listeners are removed, so a replaced exit
 * never runs its end action.
 */
package com.talvotix.sdk.presenter

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.animation.doOnEnd
import androidx.core.animation.doOnStart
import androidx.core.view.doOnNextLayout

/**
 * Default implementation of enter and exit animation for different types of campaigns
 */
open class DefaultCreativeAnimator {

    /**
     * In milliseconds. getAnimationDuration returns it unless a subclass overrides that method.
     */
    private val animationDuration: Long = 300

    /**
     * Alpha range of the default content fade; enter goes from startAlpha to endAlpha and exit
     * goes back.
     */
    private val startAlpha = 0F
    private val endAlpha = 1F

    /**
     * The last sets started, kept so the next call of the same kind can cancel them first.
     */
    private var enterTransitionAnimator: Animator? = null
    private var exitTransitionAnimator: Animator? = null

    fun startEnterAnimation(contentView: View, dimView: View) {
        // Pivots only affect scaling and rotation, and the default animators change only alpha, so
        // centring the pivot matters only to overriding animations.
        contentView.doOnNextLayout {
            contentView.pivotX = contentView.width.toFloat() / 2
            contentView.pivotY = contentView.height.toFloat() / 2
        }

        // A plain cancel is enough here because enter sets carry no end action.
        enterTransitionAnimator?.cancel()
        enterTransitionAnimator = AnimatorSet().apply {
            playTogether(createEnterAnimation(contentView), createEnterDimAnimation(dimView))
            start()
        }
    }

    fun startExitAnimation(contentView: View, dimView: View, action: () -> Unit) {
        // cancel() would report an end to the old set's listeners, which would run its doOnEnd
        // action; removing the listeners first stops that.
        exitTransitionAnimator?.let {
            it.cancelWithoutNotification()
        }

        exitTransitionAnimator = AnimatorSet().apply {
            playTogether(createExitAnimation(contentView), createExitDimAnimation(dimView))
            // The action runs once the content and dim fades both finish.
            doOnEnd { action() }
        }
        exitTransitionAnimator?.start()
    }

    protected open fun getAnimationDuration(): Long {
        return animationDuration
    }

    protected open fun createEnterAnimation(view: View): Animator = buildDefaultContentAnimator(
        view,
        true
    )

    protected open fun createExitAnimation(view: View): Animator = buildDefaultContentAnimator(
        view,
        false
    )

    /**
     * @returns animator of dim component
     */
    protected open fun createEnterDimAnimation(view: View): Animator =
        buildDefaultDimAnimator(view, true)

    /**
     * @returns animator of dim component
     */
    protected open fun createExitDimAnimation(view: View): Animator =
        buildDefaultDimAnimator(view, false)


    /**
     * The interpolator has already shaped animatedValue, so the value read here is the eased
     * fraction. For example, at fraction 0.25 enter sets alpha 0 + 1 × 0.25 = 0.25 and exit sets 1
     * − 1 × 0.25 = 0.75.
     */
    private fun buildDefaultContentAnimator(contentFrame: View, enter: Boolean): Animator =
        ValueAnimator.ofFloat(0F, 1F).apply {
            duration = getAnimationDuration()
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animation ->
                val fraction = animation.animatedValue as Float
                val value = if (enter)
                    startAlpha + (endAlpha - startAlpha) * fraction
                else
                    endAlpha - (endAlpha - startAlpha) * fraction

                contentFrame.alpha = value
            }
        }

    private fun buildDefaultDimAnimator(dimFrame: View, enter: Boolean): Animator {
        // The dim view's own alpha runs from 0 to 1 on enter and from 1 to 0 on exit; any
        // background colour alpha it already has stays as it is.
        val startDimOpacity = if (enter) 0F else 1F
        val endDimOpacity = if (enter) 1F else 0F
        return ObjectAnimator.ofFloat(
            dimFrame,
            View.ALPHA,
            startDimOpacity,
            endDimOpacity
        ).apply {
            // The dim view becomes visible when the fade starts, so a view hidden by the layout
            // still shows; exit never hides it again.
            doOnStart { dimFrame.visibility = View.VISIBLE }
            duration = getAnimationDuration()
            interpolator = AccelerateDecelerateInterpolator()
        }
    }

    /**
     * Removes the listeners first, then cancels only a running set; a set that has finished just
     * loses its listeners.
     */
    private fun Animator.cancelWithoutNotification() {
        removeAllListeners()
        if (isRunning) cancel()
    }
}
