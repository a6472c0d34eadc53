package com.mivorio.dev385961.app388877;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoDetailTest {

	static Gallery45527_Content open(int index) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Gallery45527_Content.class).putExtra("index_position", index);
		final Gallery45527_Content detail = Robolectric.buildActivity(Gallery45527_Content.class, intent).setup().get();
		// Waiting on both the live pages and the three toolbar items keeps the tests from acting
		// before the pager and menu are built.
		GalleryTest.idleUntil(() -> pages(detail).size() >= 2 && ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().size() == 3);
		return detail;
	}

	/** The pages the pager holds live. */
	static List<View> pages(Gallery45527_Content detail) {
		List<View> pages = new ArrayList<>();
		// Only PhotoViewerFragment instances that have a view count, so fragments without a view
		// are skipped.
		for (Fragment fragment : detail.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof PhotoViewerFragment && fragment.getView() != null) pages.add(fragment.getView());
		}
		return pages;
	}

	static View current(Gallery45527_Content detail) {
		return detail.pagerAdapter.fragmentRefs.get(detail.pager.getCurrentItem()).get().getView();
	}

	static void pickMenuItem(Gallery45527_Content detail, int id) {
		assertTrue(((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
	}

	static void assertCaptions(Gallery45527_Content detail, int visibility) {
		// One second of looper time lets the caption change finish before the visibility is read
		// on every live page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (View page : pages(detail)) {
			assertEquals(visibility, page.findViewById(R.id.caption_panel).getVisibility());
		}
	}

	@Test
	public void startsAtIndexWithCaptionsThatToggleOnEveryLivePage() throws Exception {
		Gallery45527_Content detail = open(2);
		assertEquals(2, detail.pager.getCurrentItem());
		View page = current(detail);
		assertEquals("Blue", ((TextView) page.findViewById(R.id.photo_title)).getText().toString());
		assertEquals("A plain blue placeholder photo", ((TextView) page.findViewById(R.id.photo_caption)).getText().toString());
		// Index 2 is the last of the three photos, so only it and its one neighbour are live,
		// giving two pages.
		assertEquals(2, pages(detail).size());
		assertCaptions(detail, View.VISIBLE);
		pickMenuItem(detail, R.id.captions);
		assertCaptions(detail, View.GONE);
		pickMenuItem(detail, R.id.captions);
		assertCaptions(detail, View.VISIBLE);
	}

	@Test
	public void wallpaperAsksForStoragePermissionFirst() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(GalleryTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
		GalleryTest.installSetAsApp();
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// Because a rationale is required, the wallpaper item first shows the explanation dialog
		// and starts nothing.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
		Gallery45527_Content detail = open(0);
		pickMenuItem(detail, R.id.set_as_wallpaper);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.file_save_permission_request),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertNull(shadowOf(detail).getNextStartedActivity());
		// The positive button triggers the permission request; granting it and delivering the
		// result then starts the attach-data chooser.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest request = shadowOf(detail).getLastRequestedPermission();
		assertArrayEquals(new String[] {permission}, request.requestedPermissions);
		shadowOf(app).grantPermissions(permission);
		detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(Intent.ACTION_ATTACH_DATA, GalleryTest.chosen(detail).getAction());
	}

	@Test
	public void sharesTheCurrentPhotoFromToolbarAndLongPress() throws Exception {
		Gallery45527_Content detail = open(1);
		// Index 1 maps to photo_2.jpg, because asset names count from 1.
		Uri expected = Uri.parse("content://com.mivorio.dev385961.app388877.provider.FileAssetProvider/" + GalleryTest.DIR + "photo_2.jpg");
		pickMenuItem(detail, R.id.share);
		assertEquals(expected, GalleryTest.chosen(detail).getParcelableExtra(Intent.EXTRA_STREAM));
		// Long-pressing the photo and picking item 1 shares the same URI as the toolbar.
		assertTrue(GalleryTest.pickContextItem(detail, current(detail).findViewById(R.id.photo), 1));
		assertEquals(expected, GalleryTest.chosen(detail).getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void glideLoadsThePhotoWithTheAppsConfiguration() throws Exception {
		Gallery45527_Content detail = open(0);
		final ImageView photo = current(detail).findViewById(R.id.photo);
		// The image loads in the background, so the test polls until a drawable appears.
		GalleryTest.idleUntil(() -> photo.getDrawable() != null);
		Bitmap bitmap = ((GlideBitmapDrawable) photo.getDrawable()).getBitmap();
		// GlideConfiguration asks for ARGB_8888, where Glide 3 would decode a JPEG as RGB_565.
		assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
		// The 120x160 photo, fitted to the page.
		assertEquals(120f / 160f, (float) bitmap.getWidth() / bitmap.getHeight(), 0.01f);
		// The bitmap's height equals the view's height, which together with the 3:4 ratio shows it
		// was scaled to fit the page.
		assertEquals(photo.getHeight(), bitmap.getHeight());
	}
}
