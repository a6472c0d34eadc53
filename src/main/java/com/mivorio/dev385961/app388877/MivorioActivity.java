package com.mivorio.dev385961.app388877;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * The base of the app's pages: it sets the page's layout, its toolbar with the title and the Up
 * arrow back to the home screen, logs the screen and loads the ads again a little after start.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	private static final long DELAYED_AD_LOAD_MS = 2000;

	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable()
	{
		@Override
		public void run()
		{
			onDelayedAdLoad();
		}
	};

	public static class ActivityHelper
	{
		/**
		 * The Up arrow leads home in the material navigation style, for the pages that the home
		 * screen lists.
		 */
		public boolean isReachable(MivorioActivity activity, String navigationStyle)
		{
			return "material".equals(navigationStyle)
					&& Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		if(isDetailActivity())
			getTheme().applyStyle(getDetailOverridesResId(), true);

		super.onCreate(savedInstanceState);
		setContentView();

		Toolbar toolbar = findViewById(R.id.toolbar);
		if(isToolbarEnabled() && toolbar != null)
		{
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			onToolbarSwatchReady(-1, -1);
		}

		Analytics.logEvent("Screen", getActivityTypeForAnalytics(), getActivityTitleForAnalytics());
		handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MS);
	}

	@Override
	protected void onDestroy()
	{
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	protected void setToolbarTitle(int titleResId)
	{
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
			actionBar.setTitle(titleResId);
	}

	/** The pinned and unpinned detail styles; this app's pages have no background image. */
	protected int getDetailOverridesResId()
	{
		return R.style.DetailOverrides_UnpinnedNoImage;
	}

	/** The toolbar's colours once known, -1 for the theme's own. */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
	}

	/** Called a little after onCreate, so that a page can load its ads again. */
	public void onDelayedAdLoad()
	{
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	/** Called once the page has inflated its own items; the menu shows when showMenu is true. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu)
	{
		return super.onCreateOptionsMenu(menu) && showMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home && isParentReachable())
		{
			startActivity(new Intent(this, Activity000.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
