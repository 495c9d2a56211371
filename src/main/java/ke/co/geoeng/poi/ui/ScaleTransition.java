/*
 * Animates views in and out by scaling both axes together: appearing views grow from scale 0 to 1
 * and disappearing views shrink from 1 to 0, both through createAnimation.
 */
package ke.co.geoeng.poi.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.transition.TransitionValues;
import android.transition.Visibility;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Scale transition.
 *
 */

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScaleTransition extends Visibility {
    /**
     * This constructor form lets the transition be inflated from transition XML with its
     * attributes.
     */
    public ScaleTransition(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Sets the start scale before returning the animator, so the view already has that scale when
     * the animation begins; one animator drives scaleX and scaleY together by property name.
     */
    public Animator createAnimation(final View view, float fromScale, float toScale) {
        view.setScaleX(fromScale);
        view.setScaleY(fromScale);
        return ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat("scaleX", fromScale, toScale),
                PropertyValuesHolder.ofFloat("scaleY", fromScale, toScale));
    }

    @Override
    public Animator onAppear(ViewGroup sceneRoot, View view, TransitionValues startValues,
                             TransitionValues endValues) {
        return createAnimation(view, 0, 1);
    }

    @Override
    public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues,
                                TransitionValues endValues) {
        return createAnimation(view, 1, 0);
    }
}
