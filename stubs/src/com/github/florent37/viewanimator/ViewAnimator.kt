/*
 * Replacement for com.github.florent37:viewanimator, which is not served: the builder calls the app
 * makes, done with Android's own property animators.
 */
package com.github.florent37.viewanimator

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.util.Property
import android.view.View

interface AnimationListener {
    fun interface Start {
        fun onStart()
    }

    fun interface Stop {
        fun onStop()
    }
}

object ViewAnimator {
    @JvmStatic
    fun animate(vararg views: View) = AnimationBuilder(views)
}

class AnimationBuilder(private val views: Array<out View>) {
    private val animators = ArrayList<ObjectAnimator>()
    private var duration = 3000L
    private var startDelay = 0L
    private var repeatCount = 0
    private var startListener: AnimationListener.Start? = null
    private var stopListener: AnimationListener.Stop? = null

    private fun property(property: Property<View, Float>, vararg values: Float) = apply {
        views.forEach { animators += ObjectAnimator.ofFloat(it, property, *values) }
    }

    fun fadeIn() = property(View.ALPHA, 0f, 1f)
    fun fadeOut() = property(View.ALPHA, 1f, 0f)
    fun bounce() = property(View.TRANSLATION_Y, 0f, 0f, -30f, 0f, -15f, 0f, 0f)
    fun swing() = property(View.ROTATION, 0f, 10f, -10f, 6f, -6f, 3f, -3f, 0f)
    fun bounceIn() = property(View.ALPHA, 0f, 1f, 1f, 1f)
        .property(View.SCALE_X, 0.3f, 1.05f, 0.9f, 1f)
        .property(View.SCALE_Y, 0.3f, 1.05f, 0.9f, 1f)

    fun duration(duration: Long) = apply { this.duration = duration }
    fun startDelay(startDelay: Long) = apply { this.startDelay = startDelay }
    fun repeatCount(repeatCount: Int) = apply { this.repeatCount = repeatCount }
    fun onStart(listener: AnimationListener.Start) = apply { startListener = listener }
    fun onStop(listener: AnimationListener.Stop) = apply { stopListener = listener }

    /**
     * start() returns the AnimatorSet that is already running, unlike the library, whose start()
     * returns its own ViewAnimator object.
     */
    fun start(): AnimatorSet {
        animators.forEach { it.repeatCount = repeatCount }
        return AnimatorSet().apply {
            playTogether(animators as Collection<Animator>)
            duration = this@AnimationBuilder.duration
            startDelay = this@AnimationBuilder.startDelay
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    startListener?.onStart()
                }

                override fun onAnimationEnd(animation: Animator) {
                    stopListener?.onStop()
                }
            })
            start()
        }
    }
}
