package com.mivorio.dev385961.app388877;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio46884Test
{
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> audio;
	private ActivityController<Audio46884> controller;
	private Audio46884 page;

	@Before
	public void setUp()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		audio = Robolectric.buildService(AudioService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
	}

	/** Opens the page from the home screen, as a user does, and runs what it starts. */
	private void open()
	{
		Activity000 home = Robolectric.setupActivity(Activity000.class);
		ListView list = (ListView) home.findViewById(R.id.list);
		int index = 0;
		while(!"Bhajans".equals(list.getItemAtPosition(index)))
			index++;
		shadowOf(list).performItemClick(index);
		controller = Robolectric.buildActivity(Audio46884.class, shadowOf(home).getNextStartedActivity()).setup();
		page = controller.get();
		runServices();
	}

	/** Runs the services the app started, as Android would, until none is left. */
	private void runServices()
	{
		for(int i = 1; ; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if(intent == null)
				return;
			String name = intent.getComponent().getClassName();
			if(name.equals(AudioService.class.getName()))
				audio.withIntent(intent).startCommand(0, i);
			else if(name.equals(Audio46884_PlaylistManager.class.getName()))
				Robolectric.buildIntentService(Audio46884_PlaylistManager.class, intent).create().handleIntent();
			else if(name.equals(SetRingtoneService.class.getName()))
				Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		}
	}

	private String text(int id)
	{
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private View row(int position)
	{
		RecyclerView recycler = (RecyclerView) page.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private void click(int id)
	{
		page.findViewById(id).performClick();
		runServices();
	}

	@Test
	public void j6_listPlaysThroughTheServiceAndTheControlsDriveIt()
	{
		open();
		System.out.println("title=" + page.getSupportActionBar().getTitle());
		for(int i = 0; i < 3; i++)
			System.out.println("row " + i + " " + ((TextView) row(i).findViewById(R.id.track_row_title)).getText() + " playing=" + row(i).findViewById(R.id.track_playing).getVisibility());
		row(1).performClick();
		runServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		System.out.println("track_title=" + text(R.id.track_title) + " " + text(R.id.time_current) + "/" + text(R.id.time_total) + " play=" + page.findViewById(R.id.play).getVisibility() + " pause=" + page.findViewById(R.id.pause).getVisibility());
		for(int i = 0; i < 3; i++)
			System.out.println("row " + i + " playing=" + row(i).findViewById(R.id.track_playing).getVisibility());
		click(R.id.pause);
		System.out.println("paused: " + audio.get().getState() + " play=" + page.findViewById(R.id.play).getVisibility());
		click(R.id.next);
		System.out.println("next: " + audio.get().getState() + " " + text(R.id.track_title));
		click(R.id.prev);
		System.out.println("prev: " + audio.get().getState() + " " + text(R.id.track_title));
		shadowOf(page).clickMenuItem(R.id.stop);
		runServices();
		System.out.println("stop: " + audio.get().getState() + " '" + text(R.id.track_title) + "'");
	}

	@Test
	public void explore()
	{
		open();
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState("mounted");
		shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		row(1).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		android.widget.ListAdapter items = d.getListView().getAdapter();
		for(int i = 0; i < items.getCount(); i++) System.out.println("item " + items.getItem(i));
		shadowOf(d).clickOnItem(1);
		runServices();
		System.out.println("ringtone=" + android.provider.Settings.System.getString(app.getContentResolver(), "ringtone"));
		for(org.robolectric.shadows.ShadowContentResolver.InsertStatement st : shadowOf(app.getContentResolver()).getInsertStatements())
			System.out.println(st.getUri() + " " + st.getContentValues());
		try { java.io.InputStream in = app.getContentResolver().openInputStream(android.net.Uri.parse(android.provider.Settings.System.getString(app.getContentResolver(), "ringtone"))); System.out.println("bytes=" + in.available() + " " + in.read()); } catch(Exception e) { e.printStackTrace(); }
	}
}
