/*
 * A LinearLayout that shows and hides itself as a bottom panel, either sliding up into place or
 * sliding down while fading out. setPanelVisible is the single entry point and keeps the shown
 * flag up to date. hideListener reads that flag when the slide-out ends to decide whether to set
 * GONE. The animation length comes from the animationDuration XML attribute, and the fade
 * animation is loaded once in the constructor.
 */
package com.mivorio.dev385961.app388877;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SlidingPanel extends LinearLayout
{
    /**
     * Milliseconds for the whole animation set. The constructor replaces this with the XML
     * attribute value.
     */
    private int animationDuration = 300;
    /**
     * Target state of the last setPanelVisible call. It is updated before any animation starts, so
     * while a hide is running it can differ from the current visibility.
     */
    private boolean shown = false;
    private Animation fadeAnimation = null;

    /**
     * Sets the panel to GONE only after the hide animation ends, so the panel stays drawn while it
     * slides out, unless it has been shown again meanwhile.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener()
    {
        @Override
        public final void onAnimationEnd(Animation animation)
        {
            if (!shown)
                setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public final void onAnimationStart(Animation animation)
        {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // If the attribute is unset, the 300 ms default applies.
        animationDuration = typedArray.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        typedArray.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    public final void setPanelVisible(boolean visible, boolean animate)
    {
        // Repeated calls with the current state return at once, so a running animation is not
        // restarted.
        if (visible == shown)
            return;

        Rect rect = new Rect();
        // True when any part of the panel is on screen. A hide is animated only in that case;
        // otherwise the panel goes GONE at once.
        boolean isVisible = getLocalVisibleRect(rect);
        TranslateAnimation transAnimation = null;
        // The set shares one interpolator among its children (constructor argument true), and the
        // duration set below applies to every child.
        AnimationSet animationSet = new AnimationSet(true);
        shown = visible;
        if (shown)
        {
            // Showing pins the panel to the bottom of its parent at full width and its own height.
            // These RelativeLayout params assume a RelativeLayout parent.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            setLayoutParams(params);
            setVisibility(View.VISIBLE);
            if (animate)
            {
                int height = getHeight();
                // Slides from one panel height below its place up into place; for a 120 px panel,
                // the y offset goes from 120 to 0.
                transAnimation = new TranslateAnimation(0.0F, 0.0F, height, 0.0F);
            }
        }
        else
        {
            if ((animate) && isVisible)
            {
                int height = getHeight();
                // Slides down by its own height while the fade runs alongside it. GONE is set by
                // hideListener when the animation ends.
                transAnimation = new TranslateAnimation(0.0F, 0.0F, 0.0F, height);
                transAnimation.setAnimationListener(hideListener);
                animationSet.addAnimation(fadeAnimation);
            }
            else
            {
                setVisibility(View.GONE);
            }
        }
        // Without animate, or when a hide was not animated, transAnimation is null and nothing
        // starts.
        if ((animate) && (transAnimation != null))
        {
            animationSet.addAnimation(transAnimation);
            animationSet.setDuration(animationDuration);
            animationSet.setInterpolator(new AccelerateInterpolator(1));
            startAnimation(animationSet);
        }
    }

    static class SavedState extends BaseSavedState
    {
        /**
         * A single int stored after the superclass state. writeToParcel and the Parcel constructor
         * must write and read it in the same order.
         */
        int state;

        private SavedState(Parcel in)
        {
            super(in);
            this.state = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeInt(this.state);
        }

        /**
         * Parcelable requires this so the framework can rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }
}
