/*
 * An ImageView that tints its image with a color from a ColorStateList, set in XML through
 * tintColor or in code through setTint. The color is chosen for the current drawable state and
 * applied as a color filter with the stored Porter-Duff mode. It is chosen again whenever that
 * state changes.
 */
package com.mivorio.dev385961.app388877;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the image's alpha and replaces its colors with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void applyTint()
    {
        // 0 is the fallback when no entry in the list matches the current state.
        if (this.tintList != null)
            setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr)
    {
        if (null == context)
            return;
        // A color resource that cannot be found ends setup without a tint, because the exception
        // is swallowed before tintList is assigned.
        try
        {
            TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
            int tintResource = typedArray.getResourceId(R.styleable.TintableImageView_tintColor, 0);
            // The attribute may hold a resource reference or an inline value. A reference is resolved
            // through AppCompatResources.
            this.tintList = tintResource != 0 ? AppCompatResources.getColorStateList(context, tintResource) : typedArray.getColorStateList(R.styleable.TintableImageView_tintColor);
            typedArray.recycle();
            applyTint();
        }
        catch (Resources.NotFoundException e) { }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // Only a stateful list can give a different color for the new state, for example a pressed
        // color.
        if ((this.tintList != null) && (this.tintList.isStateful()))
            applyTint();
    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode)
    {
        this.tintList = tint;
        this.tintMode = tintMode;
        // A null tint removes any color filter. Otherwise the color for the current state is
        // applied and the view is redrawn.
        if (this.tintList != null)
        {
            super.setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        }
        else
        {
            super.clearColorFilter();
        }
    }
}
