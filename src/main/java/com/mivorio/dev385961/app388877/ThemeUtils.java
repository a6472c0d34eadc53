/*
 * Reads colors and resource ids from attributes of a context's theme.
 */
package com.mivorio.dev385961.app388877;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils
{
	static int getAttrColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// With references resolved, data holds the final color value; an attribute the theme lacks
		// leaves data at 0.
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}

	/** The resource an attribute of the theme points at, 0 when it points at none. */
	static int getAttrResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// Without resolving, a reference keeps its resource id in data; a direct value such as a
		// color gives 0.
		return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
	}

	static Context getThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	static int getPrimaryTextColor(Context context)
	{
		return getTextColor(context, android.R.attr.textColorPrimary, 0);
	}

	static int getSecondaryTextColor(Context context, int fallback)
	{
		return getTextColor(context, android.R.attr.textColorSecondary, fallback);
	}

	private static int getTextColor(Context context, int attr, int fallback)
	{
		TypedArray array = context.obtainStyledAttributes(new int[]{attr});
		// The fallback is used when the theme sets no such attribute; recycle must come after
		// reading.
		int color = array.getColor(0, fallback);
		array.recycle();
		return color;
	}
}
