/*
 * Plain holder for one animation's state: an id that stays -1 until assigned, an optional
 * AnimatorSet and interpolator, the list of individual animators, and a map from each view to the
 * layout params it should end with.
 */
package com.eltator.pyramidui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.graphics.Interpolator;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PRAnimation
{
    public PRAnimation()
    {
        mAnimId = -1;
        mAnimSet = null;
        mAnimators = new ArrayList<>();
        mInterpolator = null;
        mFinalRects = new HashMap<>();
    }

    public int mAnimId;
    public AnimatorSet mAnimSet;
    public Interpolator mInterpolator;
    public List<Animator> mAnimators;
    public Map<View, PRViewGroup.LayoutParams> mFinalRects;
}
