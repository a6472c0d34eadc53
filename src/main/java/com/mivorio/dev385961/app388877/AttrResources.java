package com.mivorio.dev385961.app388877;

/** The attribute sets the app's custom views read, as declared in res/values/attrs.xml. */
final class AttrResources
{
	static final class StyleableAttrs
	{
		public static final int[] SlidingPanel = R.styleable.SlidingPanel;
		public static final int[] TintableImageView = R.styleable.TintableImageView;
	}
}
