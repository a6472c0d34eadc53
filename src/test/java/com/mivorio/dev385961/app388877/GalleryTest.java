package com.mivorio.dev385961.app388877;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * Asset folder holding photo_N.jpg and thumb_N.jpg, with N counted from 1.
	 */
	static final String DIR = "Gallery45527/gallery_388877_385961_45527/";

	/**
	 * Stands in for the device's media store as an app targeting API 28 sees it, rows keyed by file
	 * path (Robolectric's own fake refuses a path, as media stores do for newer apps).
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * A path's row id is its list index plus one, so the first insert gets id 1, the id the
		 * wallpaper test expects in the attach URI.
		 */
		final List<String> paths = new ArrayList<>();
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID});
			// Only args[0] is matched and the selection text is ignored; the cursor has zero rows,
			// or one row with the first matching id when a path repeats.
			if (paths.contains(args[0])) cursor.addRow(new Object[] {paths.indexOf(args[0]) + 1});
			return cursor;
		}
		@Override public Uri insert(Uri uri, ContentValues values) {
			paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
			// The returned id equals the list size after the add, matching what query reports for
			// that path.
			return ContentUris.withAppendedId(uri, paths.size());
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** Runs the main looper, letting background work finish, until done says so. */
	static void idleUntil(Callable<Boolean> done) throws Exception {
		// At most 200 rounds of 10 ms real sleep plus 20 ms of looper time, about 2 s of wall time
		// and 4 s of looper clock; the real sleep lets background threads run, and the final
		// assert fails if done never became true.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(done.call());
	}

	/** Long-presses the view and picks the context menu's item at index, as a user would. */
	static boolean pickContextItem(android.app.Activity activity, View view, int index) {
		// The view fills the builder through its own context-menu creation, and index picks by
		// position: the tests use 0 for set as wallpaper and 1 for share.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		view.createContextMenu(menu);
		MenuItem item = menu.getItem(index);
		return activity.onContextItemSelected(item);
	}

	static final ComponentName SET_AS_APP = new ComponentName("com.example.photos", "com.example.photos.SetAs");

	/** An app that takes an image to set as the wallpaper, as most devices have. */
	static void installSetAsApp() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(SET_AS_APP);
		IntentFilter filter = new IntentFilter(Intent.ACTION_ATTACH_DATA, "image/*");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(SET_AS_APP, filter);
	}

	static Intent chosen(android.app.Activity activity) {
		// Fails unless the next started activity is a chooser, and returns the intent it wraps.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	Gallery45527 openGrid() throws Exception {
		Activity000 home = Robolectric.setupActivity(Activity000.class);
		ListView list = home.findViewById(R.id.list);
		// The position is looked up from the class-name array, so the test follows whatever order
		// the home list uses.
		int position = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes))
				.indexOf(Gallery45527.class.getName());
		assertEquals("Gallery", list.getAdapter().getItem(position));
		shadowOf(list).performItemClick(position);
		Gallery45527 grid = Robolectric.buildActivity(Gallery45527.class, shadowOf(home).getNextStartedActivity())
				.setup().get();
		final RecyclerView recycler = grid.findViewById(R.id.recycler);
		// Waits for exactly three cells, each with a drawable; because the count is checked after
		// the loop, an empty recycler keeps the wait going.
		idleUntil(() -> {
			for (int i = 0; i < recycler.getChildCount(); i++) {
				if (((ImageView) recycler.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable() == null) return false;
			}
			return recycler.getChildCount() == 3;
		});
		return grid;
	}

	@Test
	public void gridShowsEachThumbnailAndTapOpensThatPhoto() throws Exception {
		Gallery45527 grid = openGrid();
		RecyclerView recycler = grid.findViewById(R.id.recycler);
		for (int i = 0; i < 3; i++) {
			ImageView thumbnail = recycler.getChildAt(i).findViewById(R.id.thumbnail);
			// The top-left pixel of cell i must match thumb_(i+1), decoded straight from assets.
			int expected = BitmapFactory.decodeStream(grid.getAssets().open(DIR + "thumb_" + (i + 1) + ".jpg")).getPixel(0, 0);
			assertEquals(expected, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(0, 0));
		}
		recycler.getChildAt(1).performClick();
		Intent detail = shadowOf(grid).getNextStartedActivity();
		assertEquals(Gallery45527_Content.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("index_position", -1));
	}

	@Test
	public void gridSetsWallpaperThroughChooserOrDirectly() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// With the write permission granted, the export runs without a permission prompt.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MediaStoreStandIn mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		installSetAsApp();
		Gallery45527 grid = openGrid();
		View cell = ((RecyclerView) grid.findViewById(R.id.recycler)).getChildAt(2);
		assertTrue(pickContextItem(grid, cell, 0));
		Intent attach = chosen(grid);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Jeen Mata Bhajan/wallpaper.jpg");
		assertEquals(app.getAssets().openFd(DIR + "photo_3.jpg").getLength(), exported.length());
		assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), attach.getData());
		assertEquals(exported.getAbsolutePath(), mediaStore.paths.get(0));

		// With no app to take it, the photo becomes the wallpaper straight away.
		shadowOf(app.getPackageManager()).removeActivity(SET_AS_APP);
		// With the set-as app removed and activity checking on, nothing resolves, so the same menu
		// item sets the wallpaper through WallpaperManager.
		shadowOf(app).checkActivities(true);
		assertTrue(pickContextItem(grid, cell, 0));
		assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
		// The success toast follows the wallpaper-changed broadcast, which the test sends itself.
		app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gridSharesThePhotoThroughTheProvider() throws Exception {
		Gallery45527 grid = openGrid();
		assertTrue(pickContextItem(grid, ((RecyclerView) grid.findViewById(R.id.recycler)).getChildAt(0), 1));
		Uri stream = chosen(grid).getParcelableExtra(Intent.EXTRA_STREAM);
		// Sharing the first cell exposes photo_1 through the asset provider, and the stream it
		// opens is as long as the asset.
		assertEquals("content://com.mivorio.dev385961.app388877.provider.FileAssetProvider/" + DIR + "photo_1.jpg", stream.toString());
		InputStream in = grid.getContentResolver().openInputStream(stream);
		assertEquals(grid.getAssets().openFd(DIR + "photo_1.jpg").getLength(), in.available());
	}
}
