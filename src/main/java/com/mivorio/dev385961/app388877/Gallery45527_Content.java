/*
 * Shows the bundled asset photos in a swipeable pager with captions, and lets the user share the
 * current photo or set it as wallpaper. onCreate builds the adapter, which reads parallel file,
 * title and caption string arrays for each page and keeps weak references to live fragments by
 * position. The captions toggle and the page-change callbacks push the shared captionsOn flag into
 * those fragments. Setting wallpaper passes through the storage-permission check, copies the asset
 * to a public pictures folder, finds or adds its media-store row and starts an attach-data
 * chooser, with WallpaperManager as a fallback.
 */
package com.mivorio.dev385961.app388877;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery45527_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {

	PhotoViewPager pager;
	PhotoPagerAdapter pagerAdapter;
	int selectedIndex = -1;
	/**
	 * When true, onCreate opens the pager at the page given by the "index_position" intent extra.
	 */
	private boolean restoreIndexFromExtras = true;
	/**
	 * Gates the wallpaper context-menu item, the options-menu item and all of setPhotoAs.
	 */
	private boolean wallpaperEnabled = !IntentHelper.isWallpaperUnsupported();
	private boolean shareEnabled = true;
	/**
	 * Gives the first caption state and decides whether the options menu keeps the captions item.
	 */
	private boolean captionsDefault = true;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	/**
	 * Set just before a direct WallpaperManager call and cleared on failure or by the receiver, so
	 * only changes started here show the success toast.
	 */
	private boolean wallpaperSetPending = false;
	/**
	 * Caption visibility shared by every page; new fragments take it in getItem, and it survives
	 * recreation under the "CaptionState" key.
	 */
	private boolean captionsOn = captionsDefault;

	private AdHelper adHelper = null;
	private static ActivityHelper activityHelper = new ActivityHelper();

	/**
	 * Handles ACTION_WALLPAPER_CHANGED and toasts once per pending set, then clears the flag so
	 * later wallpaper changes stay silent.
	 */
	private final class WallpaperSetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperSetPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperSetPending = false;
			}
		}
	}

	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Weak references let destroyed fragments be collected while the captions toggle can still
		 * reach pages that are alive but offscreen.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		@Override
		public Fragment getItem(final int i) {
			// Returns null when resources or any array is missing. Index i reads all three arrays
			// in parallel, e.g. page 2 uses filenames[2], titles[2] and captions[2], so they must
			// be at least as long as the file array that getCount counts.
			Fragment fragment = null;
			Resources r = getResources();
			if (r != null) {
				String[] filenames = r.getStringArray(R.array.Gallery45527_photo_files);
				String[] titles = r.getStringArray(R.array.Gallery45527_photo_titles);
				String[] captions = r.getStringArray(R.array.Gallery45527_photo_captions);
				if (filenames != null && titles != null && captions != null) {
					fragment = PhotoViewerFragment.newInstance(
							"Gallery45527/gallery_388877_385961_45527/" + filenames[i],
							titles[i],
							captions[i],
							captionsOn,
							adHelper);
				}
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return getResources().getStringArray(
					R.array.Gallery45527_photo_files).length;
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			// super returns the fragment already attached at this position, or one made by
			// getItem, which is why refreshFragment can call this to look pages up. Any old
			// reference for the position is cleared before it is replaced.
			Object ret = super.instantiateItem(container, position);
			if (ret != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) ret;
				WeakReference<Fragment> ref = fragmentRefs.get(position);
				if (ref != null) {
					ref.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}
			return ret;
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object) {
			// The map entry stays after destruction, but its cleared reference then yields null
			// from get().
			super.destroyItem(container, position, object);
			WeakReference<Fragment> ref = fragmentRefs.get(position);
			if (ref != null) {
				ref.clear();
			}
		}
	}

	private Uri exportPhoto(final int photoIndex, final boolean overwrite) {
		Uri exportUri = null;
		final String filepath = getPhotoPath(photoIndex);
		if (filepath != "") {
			Uri uri = Uri.parse(filepath);
			if (uri != null) {
				String filename = uri.getLastPathSegment();
				// The extension keeps its leading dot, e.g. ".jpg".
				String extension = filename.substring(filename.lastIndexOf("."));
				if (overwrite) {
					if (filename != null && !"".equals(filename)) {
						extension = filename.substring(filename.lastIndexOf("."));
						filename = "wallpaper";
					} else {
						filename = "wallpaper";
						extension = ".jpg";
					}
				} else if (filename == null || "".equals(filename)) {
					filename = "image";
					extension = ".jpg";
				}
				File exportFolder;
				// FROYO and later ask for the public pictures directory; older builds form the
				// same path by hand under the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					exportFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Jeen Mata Bhajan");
				} else {
					exportFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Jeen Mata Bhajan");
				}
				if (!exportFolder.exists()) {
					// mkdirs also creates any missing parent folders, so the copy below has a
					// target.
					exportFolder.mkdirs();
				}
				String exportFilepath = exportFolder.getAbsolutePath();
				if (exportFilepath != null) {
					exportFilepath = uniqueFilePath(exportFilepath, filename, extension);
				}
				if (exportFilepath != null) {
					exportUri = Uri.parse(exportFilepath);
				}
				File exportFile = null;
				if (exportUri != null) {
					exportFile = new File(exportUri.getPath());
				}
				if (exportFile != null) {
					try {
						// The path is relative to the assets folder, the same form getPhotoPath
						// returns.
						AssetFileDescriptor afd = getResources().getAssets().openFd(filepath);
						copyStream(afd, exportFile);
						// The scan request lets the media store index the new file, which
						// setPhotoAs then queries by path.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, exportUri));
					} catch (IOException e) {
						e.printStackTrace();
						// No partial file is left to be used as the export.
						exportFile.delete();
					}
				}
			}
		}
		return exportUri;
	}

	/**
	 * Copies in 8 KB chunks and closes both streams in finally; an IOException is logged and
	 * rethrown so exportPhoto can delete the partial file.
	 */
	private static void copyStream(AssetFileDescriptor afd, File outputFile) throws IOException {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			byte[] buf = new byte[8192];
			bis = new BufferedInputStream(afd.createInputStream());
			bos = new BufferedOutputStream(new FileOutputStream(outputFile));
			int c;
			while ((c = bis.read(buf)) != -1) {
				bos.write(buf, 0, c);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (bis != null) {
					bis.close();
				}
				if (bos != null) {
					bos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	private static String uniqueFilePath(final String directory, final String name, final String ext) {
		File exportFile = new File(directory, name + ext);
		String exportFilename = name + ext;
		int suffix = 0;
		while (exportFile.exists()) {
			suffix++;
			exportFilename = name + suffix + ext;
			exportFile = new File(directory, exportFilename);
		}
		return "file://" + directory + File.separator + exportFilename;
	}

	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_WALLPAPER = 2;
	/**
	 * Set before the rationale dialog so its button handler asks with the wallpaper request code.
	 */
	private int permissionRequestCode;

	/**
	 * With the permission granted the current page is set as wallpaper at once; otherwise a
	 * rationale dialog or a direct request follows, and the result comes back through
	 * onRequestPermissionsResult.
	 */
	private void ensureStoragePermission() {
		permissionRequestCode = PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_WALLPAPER;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			setPhotoAs(pager.getCurrentItem());
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						// Only the positive button asks for the permission; cancel just dismisses
						// the dialog.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Gallery45527_Content.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
						}
					}
				};
				final AlertDialog dialog = new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.create();
				dialog.show();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_WALLPAPER);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_WALLPAPER:
				// grantResults is empty when the request is interrupted; a denial does nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setPhotoAs(pager.getCurrentItem());
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Out-of-range positions are ignored, such as i + 1 while scrolling on the last page.
	 */
	private void refreshFragment(final int position, final boolean captionsOn, final boolean bounce) {
		if (position >= 0 && position < pagerAdapter.getCount()) {
			final PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, position);
			if (photoViewerFragment != null) {
				photoViewerFragment.setCaptionsVisible(captionsOn, bounce);
			}
		}
	}

	@Override
	public void onPageScrolled(final int i, final float v, final int pixels) {
		// The page being left and the one coming in both get the current caption state without
		// animation.
		refreshFragment(i, captionsOn, false);
		refreshFragment(i + 1, captionsOn, false);
	}

	@Override
	public void onPageSelected(final int i) {
		pager.activeView = null;
		refreshFragment(i, captionsOn, false);
	}

	@Override
	public void onPageScrollStateChanged(final int i) {
	}

	/**
	 * Returns null when sharing is off or the position has no path; otherwise a chooser wrapping
	 * an ACTION_SEND of a JPEG.
	 */
	private Intent createShareIntent(final int position) {
		Intent intent = null;
		if (shareEnabled) {
			if (shareEnabled) {
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/jpeg");
				String imageFileName = getPhotoPath(position);
				if (imageFileName != "") {
					// The stream is a content URI formed from the provider authority plus the
					// asset path.
					Uri uri = Uri.parse("content://com.mivorio.dev385961.app388877.provider.FileAssetProvider/" + imageFileName);
					intent.putExtra(Intent.EXTRA_STREAM, uri);
				} else {
					intent = null;
				}
			}
			if (intent != null) {
				intent = Intent.createChooser(intent, getString(R.string.share_using));
			}
		}
		return intent;
	}

	/**
	 * Returns "" for a position outside the file array; callers treat "" as no photo.
	 */
	private String getPhotoPath(final int position) {
		String[] filenames = getResources().getStringArray(R.array.Gallery45527_photo_files);
		String path = "";
		if (position >= 0 && position < filenames.length && filenames[position] != "") {
			path = "Gallery45527/gallery_388877_385961_45527/" + filenames[position];
		}
		return path;
	}

	private void setPhotoAs(int position) {
		if (wallpaperEnabled) {
			// GINGERBREAD and later, or when WallpaperCompat bypasses the old path, export the
			// file and offer an attach-data chooser; other builds write the asset straight to the
			// wallpaper.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperCompat.bypassesLegacyWallpaper()) {
				if (wallpaperEnabled) {
					final String filepath = getPhotoPath(position);
					if (filepath != "") {
						// wallpaperEnabled is true in this branch, so the export is named
						// "wallpaper".
						final Uri exportUri = exportPhoto(position, wallpaperEnabled);
						final File exportFile = new File(exportUri.getPath());
						final String absoluteFilepath = exportFile.getAbsolutePath();
						final String[] projection = new String[]{MediaStore.Images.Media._ID};
						final String selection = MediaStore.Images.Media.DATA + "=? ";
						final String[] selectionArgs = new String[]{absoluteFilepath};
						// Looks up the exported file's media-store row by its absolute path in the
						// DATA column.
						Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
						Uri imageUri = null;
						if (cursor != null && cursor.moveToFirst()) {
							int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						} else {
							// If the scan has not indexed the file yet, a row pointing at it is
							// added directly.
							if (exportFile.exists()) {
								ContentValues values = new ContentValues();
								values.put(MediaStore.Images.Media.DATA, absoluteFilepath);
								imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							}
						}
						if (cursor != null) cursor.close();
						if (imageUri != null) {
							// ACTION_ATTACH_DATA lets the user pick an app that takes the image,
							// with read and write access to the content URI granted.
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(imageUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							// A chooser always starts, so it is offered only when an app takes the image.
							intent = intent.resolveActivity(getPackageManager()) != null ? Intent.createChooser(intent, getString(R.string.set_as_chooser_title)) : intent;
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// Each event is logged twice, once with the photo path and once
							// without a label.
							Analytics.logEvent("Photo", "Set picture as", filepath);
							Analytics.logEvent("Photo", "Set picture as", null);
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException ex) {
								if (WallpaperCompat.hasAlternateHandler()) {
									WallpaperCompat.launchAlternateHandler(this);
								} else {
									try {
										if (filepath != "") {
											try {
												// Flagged before setStream so the wallpaper-changed
												// broadcast finds it set.
												wallpaperSetPending = true;
												InputStream inputStream = getResources().getAssets().open(filepath);
												WallpaperManager wm = WallpaperManager.getInstance(this);
												try {
													wm.setStream(inputStream);
												} finally {
													inputStream.close();
												}
												Analytics.logEvent("Photo", "Set as wallpaper", filepath);
												Analytics.logEvent("Photo", "Set as wallpaper", null);
											} catch (IOException e) {
												wallpaperSetPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									} catch (NullPointerException npe) {

									}
								}
							}
						}
					}
				}
			} else {
				final String filepath = getPhotoPath(position);
				if (filepath != "") {
					try {
						wallpaperSetPending = true;
						InputStream inputStream = getResources().getAssets().open(filepath);
						WallpaperManager wm = WallpaperManager.getInstance(this);
						try {
							wm.setStream(inputStream);
						} finally {
							inputStream.close();
						}
						Analytics.logEvent("Photo", "Set as wallpaper", filepath);
						Analytics.logEvent("Photo", "Set as wallpaper", null);
					} catch (IOException e) {
						wallpaperSetPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Supplies the parent activity class names from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery45527_activity_title);
		// A missing key defaults to captions on.
		if (savedInstanceState != null) {
			captionsOn = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			captionsOn = captionsDefault;
		}
		adHelper = AdHelper.getInstance(this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy.
		this.registerReceiver(wallpaperReceiver, filter);

		// The adapter must exist before setAdapter, and the listener is attached before any start
		// page is chosen.
		pagerAdapter = new PhotoPagerAdapter(
				getSupportFragmentManager());
		pager = findViewById(R.id.pager);
		// 16dp between pages, turned into pixels for this screen, e.g. 32 px at density 2.0.
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		if (restoreIndexFromExtras) {
			Bundle extras = getIntent().getExtras();
			int startIndex = -1;
			if (extras != null) {
				startIndex = extras
						.getInt("index_position", -1);
			}
			// -1 means the extra is absent, so the pager stays on page 0.
			if (startIndex != -1) {
				pager.setCurrentItem(startIndex, false);
			}
		}
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout, AdSettings.Mode.NONE);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			// Group ids 1 and 3 tell the items apart in onContextItemSelected; both use item id 0.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	/** Handles item selections */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = pager.getCurrentItem();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (wallpaperEnabled) {
						ensureStoragePermission();
					}
					return true;
				// Group 2 is consumed with no action.
				case 2:
					return true;
				case 3:
					if (shareEnabled) {
						Intent intent = createShareIntent(position);
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					// The event counts as handled even when no share intent could be made.
					return true;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			if (!captionsDefault) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		//add toolbar share icon
		MenuItem shareItem = null;
		if (shareEnabled) {
			// The share item is added in code so it always sits on the toolbar with its icon.
			shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.set_as_wallpaper:
				ensureStoragePermission();
				return true;
			case R.id.captions:
				// The current page animates the change; other live pages update silently through
				// the weak references, and pages not made yet take the new value from getItem.
				captionsOn = !captionsOn;
				final int currentPosition = pager.getCurrentItem();
				refreshFragment(currentPosition, captionsOn, true);
				for (int i = 0; i < pagerAdapter.getCount(); ++i) {
					final WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
					final PhotoViewerFragment fragment = ref != null ? (PhotoViewerFragment)ref.get() : null;
					if (i != currentPosition && fragment != null) {
						fragment.setCaptionsVisible(captionsOn, false);
					}
				}
				return true;
			case R.id.share:
				// createShareIntent returns null when the path is empty or sharing is off.
				startActivity(createShareIntent(pager.getCurrentItem()));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	@Override
	public void onDelayedAdLoad() {
		// Reloads the content ad into the same layout once the delayed ad load fires.
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout, AdSettings.Mode.NONE);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery45527_activity_title);
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected int getDetailOverridesResId() {
		// Maps each unpinned detail style to its pinned counterpart and leaves any other style
		// unchanged.
		int resId = super.getDetailOverridesResId();
		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
			return R.style.DetailOverrides_PinnedNoImage;
		}
		return resId;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return true;
	}

	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onStop() {
		super.onStop();
	}

	public void onDestroy() {
		super.onDestroy();
		// Balances the registration made in onCreate.
		this.unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Saved under the same key that onCreate and onRestoreInstanceState read.
			savedInstanceState.putBoolean("CaptionState", captionsOn);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Reads the flag before calling super; onCreate has already read the same key.
			captionsOn = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
}
