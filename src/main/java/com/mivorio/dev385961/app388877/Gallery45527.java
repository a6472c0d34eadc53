/*
 * Shows the bundled gallery photos as a grid of square thumbnails, and lets the user open a photo,
 * set it as wallpaper or share it. Thumbnails come from the photo_index_files array through
 * PhotoAdapter. The context menu's wallpaper and share actions use the photo_files array, matched
 * by adapter position. The wallpaper path first checks for storage permission, then copies the
 * asset to the public pictures folder, registers it with MediaStore and offers it to other apps,
 * falling back to WallpaperManager. The wallpaperPending flag is shared with WallpaperReceiver so
 * a success toast appears only after a change this activity started.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery45527 extends MivorioActivity implements PhotoClickListener{

	/**
	 * These are static so the static nested ThumbnailViewHolder can read them. wallpaperEnabled is
	 * computed once, when the class loads.
	 */
	private static boolean wallpaperEnabled = !IntentHelper.isWallpaperUnsupported(); 
	private static boolean shareEnabled = true; 
	private static MivorioActivity.ActivityHelper navHelper = new MivorioActivity.ActivityHelper();


	/**
	 * A value of -1 means no gallery id has been set yet; onCreate then resolves one through
	 * PageIdResolver.
	 */
	int galleryId = -1;
	private int savedIndex = -1;

	/**
	 * Set just before this activity asks for a wallpaper change, and cleared by WallpaperReceiver
	 * or by a failure, so only changes made here get the success toast.
	 */
	private boolean wallpaperPending = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	/**
	 * Both values are computed in onCreate from the display size and passed to PhotoAdapter; until
	 * then they stay 0.
	 */
	private int thumbnailSize = 0;
	private int columnCount = 0;
	/**
	 * Any value other than 1 gives a single-column LinearLayoutManager without spacing decoration.
	 */
	private int layoutMode = 1; // Grid
	PhotoAdapter photoAdapter;

	/**
	 * permissionRequestCode is set to 2 before a storage permission request, and
	 * onRequestPermissionsResult matches that value. pendingItemId keeps the photo index so it can
	 * be used once permission is granted.
	 */
	int permissionRequestCode;
	private int pendingItemId;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the wallpaper changes outside this activity, we want to know. 
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_WALLPAPER_CHANGED);
		// The receiver stays registered until onDestroy unregisters it, so each onCreate must be
		// paired with that call.
		registerReceiver(wallpaperReceiver, intentFilter);

		if (galleryId == -1) {
			galleryId = PageIdResolver.resolve(this);
		}

		setToolbarTitle(R.string.Gallery45527_activity_title);

		recyclerView = findViewById(R.id.recycler);
		if (recyclerView != null) {
			final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// On a 1080x1920 portrait screen the size is min(360, 640) = 360, giving 3 columns of
			// 360. On 1920x1080 landscape the size is 360, and 1920/360 = 5.33 floors to 5. The
			// double comparison rounds this up to 6 columns, and the size becomes 1920/6 = 320, so
			// the columns fill the width exactly.
			thumbnailSize = Math.min(display.getWidth()/3, display.getHeight()/3);
			columnCount = display.getWidth()/thumbnailSize;
			if ((double) display.getWidth()/thumbnailSize > display.getWidth()/thumbnailSize) {
				columnCount += 1;
			}
			thumbnailSize = display.getWidth()/(columnCount);
			recyclerView.setHasFixedSize(true);

            switch (layoutMode) {
            case 1 : 
                layoutManager = new GridLayoutManager(this, columnCount);
                break;
            default :
                layoutManager = new LinearLayoutManager(this);
            }
			recyclerView.setLayoutManager(layoutManager);
			photoAdapter = new PhotoAdapter(this, thumbnailSize, this);
			// Spacing is added only in grid mode, so the linear list has none.
			if (layoutMode == 1) {
				float spacing = 4.0f; 
				SpacingItemDecoration itemDecoration = new SpacingItemDecoration(this, spacing);
				recyclerView.addItemDecoration(itemDecoration);
			}
			recyclerView.setAdapter(photoAdapter);
		}
		// The ad is requested once here; onDelayedAdLoad requests it again into the same layout.
		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout), AdSettings.Mode.NONE);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout, AdSettings.Mode.NONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Copies the image named by the index at <code>index</code> to the external storage pictures folder.
	 * 
	 * @param index
	 * @return URI for exported file
	 */
	private Uri exportImage(int index, boolean isWallpaper) {
		Uri exportUri = null;
		File targetFile = null;
		String sourceFile = getAssetPath(index);
		if (sourceFile != "") {
			Uri sourceUri = Uri.parse(sourceFile);
			if (sourceUri != null) {
				String fileName = sourceUri.getLastPathSegment();
				String fileExt = fileName.substring(fileName.lastIndexOf("."));
				// A wallpaper export is always named "wallpaper" plus the source extension, for
				// example "x.png" becomes "wallpaper.png". Other exports keep the asset's own file
				// name.
				if (isWallpaper == true) {
					if (fileName == null || "".equals(fileName)) {
						fileName = "wallpaper";
						fileExt = ".jpg";
					} else {
						fileExt = fileName.substring(fileName.lastIndexOf("."));
						fileName = "wallpaper";
					}}
				else {
					if (fileName == null || "".equals(fileName)) {
						fileName = "image";
						fileExt = ".jpg";
					} 
				}

				File targetDirectory;
				// From API 8 the public Pictures directory is used; older releases build the same
				// folder by hand under the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					targetDirectory = new File(
							Environment.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_PICTURES
									) + File.separator + "Jeen Mata Bhajan");
				} else {
					targetDirectory = new File(
							Environment.getExternalStorageDirectory() 
							+ File.separator + "Pictures"
							+ File.separator + "Jeen Mata Bhajan");
				}

				// If target directory is not present, create it
				if (!targetDirectory.exists()) {
					targetDirectory.mkdirs();
				}

				// Locate the file
				String targetLocation = targetDirectory.getAbsolutePath();
				// Picks a name that does not clash with existing files, so earlier exports are
				// never overwritten.
				if (targetLocation != null) {
					targetLocation = uniqueFilePath(targetLocation, fileName,
							fileExt);
				}

				if (targetLocation != null) {
					// Build the target file
					exportUri = Uri.parse(targetLocation);
					if (exportUri != null) {
						targetFile = new File(exportUri.getPath());
					}
				}
				// When the copy throws, the partial file is deleted and the scan broadcast skipped,
				// so callers find no file at the returned URI.
				if (targetFile != null) {
					try {
						copyAsset(
								getResources().getAssets().openFd(sourceFile),
								targetFile);
						// Notify the image gallery to reload
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, exportUri);
						sendBroadcast(intent);
					} catch (IOException e) {
						e.printStackTrace();
						targetFile.delete();
					}
				}
			}
		}
		return exportUri;
	}

	/**
	 * Provide custom assistance for unique file names
	 * @param path
	 * @param fileName
	 * @param fileExt
	 * @return a unique file path
	 */
	private static String uniqueFilePath(String path, String fileName,
			String fileExt) {
		// Adds a counter before the extension until no file with that name exists. If
		// wallpaper.jpg and wallpaper1.jpg exist, it returns wallpaper2.jpg. The file itself is
		// not created here.
		int outerIncrement = 0;
		String uniqueFileName = fileName + fileExt;

		File testFile = new File(path, uniqueFileName);

		while (testFile.exists()) {
			outerIncrement += 1;
			uniqueFileName = fileName + outerIncrement + fileExt;
			testFile = new File(path, uniqueFileName);
		}
		return "file://" + path + File.separator + uniqueFileName;
	}

	/**
	 * Copies an asset to a file. If target file exists, it will be overwritten
	 * 
	 * @param fromAsset
	 *            an asset descriptor referencing the asset to copy
	 * @param toFile
	 *            the file where asset will be copied to be copied
	 * @throws IOException
	 *             if there's a problem.
	 */
	private static void copyAsset(AssetFileDescriptor fromAsset, File toFile)
			throws IOException {
		// Reads the asset in 8 KB chunks until read returns -1. Errors are printed and rethrown so
		// exportImage can delete the partial file.
		InputStream in = null;
		OutputStream out = null;
		try {

			in = new BufferedInputStream(fromAsset.createInputStream());

			out = new BufferedOutputStream(new FileOutputStream(toFile));

			byte[] buffer = new byte[8192];
			int bytesRead = 0;
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					// Closing the buffered stream flushes any remaining bytes, so the file is only
					// complete after this close succeeds; a failure here is also rethrown.
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}


	/**
	 * Prefixes the entry at index in the photo_files array with the gallery's asset folder. An
	 * entry equal to "" leaves the path as "", which callers treat as no photo.
	 */
	private String getAssetPath(int index) {
		String assetPath = "";
		String [] photoFiles = getResources().getStringArray(R.array.Gallery45527_photo_files);
		if (photoFiles[index] != ""){
			assetPath = "Gallery45527/gallery_388877_385961_45527/" + photoFiles[index];
		}
		return assetPath;
	}

	/**
	 * Does nothing unless wallpaperEnabled. Before Gingerbread, unless WallpaperCompat bypasses
	 * it, the asset is streamed straight into WallpaperManager. Otherwise the exported copy is
	 * handed to a "set picture as" activity.
	 */
	private void setPhotoAs(int index) {
		if (wallpaperEnabled) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperCompat.bypassesLegacyWallpaper()) {
				// If pre Gingerbread, do this the old way
				String sourceFile = getAssetPath(index);
				if (sourceFile != "") {
					try {
						// The flag is raised before setStream so the ACTION_WALLPAPER_CHANGED
						// broadcast it triggers finds it set; the IOException branch lowers it
						// again.
						wallpaperPending = true;

						InputStream stream = getResources().getAssets().open(sourceFile);

						WallpaperManager manager = WallpaperManager.getInstance(this);
						try {
							manager.setStream(stream);
						} finally {
							stream.close();
						}
						Analytics.logEvent("Photo", "Set as wallpaper", sourceFile);
						Analytics.logEvent("Photo", "Set as wallpaper", null);
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(
								this,
								R.string.failed_to_set_wallpaper,
								Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			if (wallpaperEnabled) {
				String sourceFile = getAssetPath(index);
				if (sourceFile != "") {
					// wallpaperEnabled is true here, so the copy is saved under the "wallpaper"
					// name.
					Uri exportedImageUri = exportImage(index, wallpaperEnabled);
					File exportedImageFile = new File(exportedImageUri.getPath());
					String exportedImagePath = exportedImageFile.getAbsolutePath();
					// Looks up an existing MediaStore row whose DATA column equals the exported
					// path, so an image already indexed by the scan broadcast is reused through
					// its content URI.
					Cursor cursor = this.getContentResolver()
							.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									new String[] { MediaStore.MediaColumns._ID }, MediaStore.MediaColumns.DATA + "=? ",
									new String[] { exportedImagePath }, null );
					Uri newImageUri = null;
					if (cursor != null && cursor.moveToFirst() ) {
						int idIndex = cursor.getColumnIndex(android.provider.MediaStore.MediaColumns._ID);
						int id = cursor.getInt(idIndex);
						newImageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf( id ) );
					} else if(exportedImageFile.exists()) {
						ContentValues values = new ContentValues();
						values.put(android.provider.MediaStore.MediaColumns.DATA, exportedImagePath);
						newImageUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
					if (cursor != null) cursor.close();
					if (newImageUri != null) {
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(newImageUri, "image/*");
						intent.putExtra("mimeType", "image/*");
						// Read and write grants let the receiving app open the content URI.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						// A chooser always starts, so it is offered only when an app takes the image.
						Intent chooserIntent = intent.resolveActivity(getPackageManager()) != null ? Intent.createChooser(intent, getString(R.string.set_as_chooser_title)) : intent;
						chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Analytics.logEvent("Photo", "Set picture as", sourceFile);
						Analytics.logEvent("Photo", "Set picture as", null);
						try {
							startActivity(chooserIntent);
						} catch (ActivityNotFoundException e) {
							// Used only when no activity can be started: an alternate handler if
							// WallpaperCompat has one, otherwise a direct setStream with the same
							// flag handling as the legacy branch.
							if (WallpaperCompat.hasAlternateHandler()) {
								WallpaperCompat.launchAlternateHandler(this);
							} else {
								// No chooser available, set the wallpaper directly
								try {
									if (sourceFile != "") {
										try {
											wallpaperPending = true;

											InputStream stream = getResources().getAssets().open(sourceFile);

											WallpaperManager manager = WallpaperManager.getInstance(this);
											try {
												manager.setStream(stream);
											} finally {
												stream.close();
											}
											Analytics.logEvent("Photo", "Set as wallpaper", sourceFile);
											Analytics.logEvent("Photo", "Set as wallpaper", null);
										} catch (IOException ioe) {
											wallpaperPending = false;
											Toast.makeText(
													this,
													R.string.failed_to_set_wallpaper,
													Toast.LENGTH_LONG).show();
										}
									}
								} catch (NullPointerException npe) {
									// Ignored
								}
							}
						}
					}
				}}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 2 is the value onContextItemSelected stores in permissionRequestCode. On a grant
		// the stored photo index is applied; a denial or an empty result does nothing. Other codes
		// go to the superclass.
		switch (requestCode) {
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setPhotoAs(pendingItemId);
			}
			return;
		}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// The item id is the adapter position given when the menu was built. A holder with no
		// bound position gives NO_POSITION, so those items go to the superclass.
		if (index == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		} else {
			switch (item.getGroupId()) {
			// Group 1 items come from the wallpaper menu entry, and their item id is the photo
			// index.
			case 1:
				// Make a wallpaper
				if (wallpaperEnabled) {
					permissionRequestCode = 2;
					pendingItemId = index;
					final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
					// When permission is already held, setPhotoAs runs at once. Otherwise the
					// request is either made directly or shown behind an explanation dialog.
					if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
							final String permissionRequest = getString(R.string.file_save_permission_request);
							// Only the positive button sends the request; cancel leaves the
							// permission unrequested and pendingItemId unused.
							final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {							

								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Gallery45527.this,
												new String[] { permission },
												permissionRequestCode);
										break;

									default:
										break;
									}
								}

							}; 
							new android.support.v7.app.AlertDialog.Builder(this).setMessage(permissionRequest).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
						} else {
							ActivityCompat.requestPermissions(this, new String[] { permission }, permissionRequestCode);
						}
					} else {
						setPhotoAs(index);
					}
				}
				break;
			// Group 2 is not added by onCreateContextMenu; it is consumed here without action.
			case 2:
				break;
			case 3:
				// Share using the system's chooser
				if (shareEnabled) {
					Intent sharer = null;
					if (shareEnabled) {
						// The photo is shared through a content URI on the app's asset provider,
						// built from the provider authority and the asset path, so no file is
						// exported and no storage permission is asked for.
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("image/jpeg");
						String sourceFile = getAssetPath(index);
						if (sourceFile != "") {
							intent.putExtra(Intent.EXTRA_STREAM, 
									Uri.parse("content://com.mivorio.dev385961.app388877.provider.FileAssetProvider/" + sourceFile));
							sharer = Intent.createChooser(intent, getString(R.string.share_using));
						}
					}

					if (sharer != null) {
						startActivity(sharer);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Every handled group, including ones that take no action, reports the item as
			// consumed.
			return true;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery45527_activity_title);
	}

	/**
	 * Supplies one square thumbnail per entry in the photo_index_files array. Clicks go to the
	 * PhotoClickListener, and context menus carry the adapter position.
	 */
	public static final class PhotoAdapter extends
	RecyclerView.Adapter {

		private PhotoClickListener clickListener;

		private final LayoutInflater inflater;
		String [] photoFiles;
		/**
		 * The list is read once in the constructor; getItemCount follows its length.
		 */
		int arrayResId = R.array.Gallery45527_photo_index_files;
		private ImageLoader imageLoader = null;
		Resources resources;
		private int thumbSize;

		public PhotoAdapter(Context context, int thumbnailSize, PhotoClickListener clickListener) {
			inflater = LayoutInflater.from(context);
			imageLoader = ImageLoader.getInstance(context);
			resources = context.getResources(); 
			photoFiles = resources.getStringArray(arrayResId);
			thumbSize = thumbnailSize;
			this.clickListener = clickListener;
		}

		public static final class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

			private PhotoClickListener listener;

			ImageView thumbnail = null;

			public ThumbnailViewHolder(View thumbnailView, int size, PhotoClickListener listener) {
				super(thumbnailView);
				this.listener = listener;
				thumbnailView.setOnClickListener(this);
				// With both actions turned off, no context menu listener is attached, so a long
				// press shows no menu.
				if (wallpaperEnabled || shareEnabled) {
					thumbnailView.setOnCreateContextMenuListener(this);
				}
				thumbnail = thumbnailView.findViewById(R.id.thumbnail);
				if (thumbnail != null) {
					// Width and height both use the size computed in onCreate, which keeps
					// thumbnails square.
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
				}
			}

			@Override
			public void onClick(View view) {
				if (listener != null) {
					// The position may be RecyclerView.NO_POSITION if the holder is not bound; the
					// listener gets it unchanged.
					int position = getAdapterPosition();
					listener.onPhotoClick(position);
				}
			}

			@Override
			public void onCreateContextMenu(ContextMenu menu, View view,
					ContextMenu.ContextMenuInfo menuInfo) {
				int position = getAdapterPosition();

				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (wallpaperEnabled)
				{
					// Group ids 1 and 3 choose the action in onContextItemSelected, and the item
					// id carries the position.
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				}
				if (shareEnabled) {
					menu.add(3, position, 0, R.string.photo_context_menu_share);
				}
			}
		}

		@Override
		public int getItemCount() {
			return photoFiles.length;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Builds the asset path from photo_index_files, then asks ImageLoader for a drawable,
			// passing a load task for this ImageView.
			ThumbnailViewHolder thumbnailViewHolder = (ThumbnailViewHolder) holder;
			if (thumbnailViewHolder != null && thumbnailViewHolder.thumbnail != null) {
				String imageName = "Gallery45527/gallery_388877_385961_45527/" + 
						photoFiles[position];
				ThumbnailLoadTask thumbnailLoadTask = new ThumbnailLoadTask(
						thumbnailViewHolder.thumbnail, imageName);
				// The tag holds the asset this view is waiting for. When the loader returns a
				// drawable at once, it is shown and the tag is cleared.
				thumbnailViewHolder.thumbnail.setTag(imageName);
				BitmapDrawable drawable = imageLoader.loadDrawable(imageName,
						thumbnailLoadTask);
				if (drawable != null) {
					thumbnailViewHolder.thumbnail.setImageDrawable(drawable);
					thumbnailViewHolder.thumbnail.setTag(null);
				}
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.index_grid_entry, parent, false);
			return new PhotoAdapter.ThumbnailViewHolder(view,
					thumbSize, clickListener);
		}

	}

	/**
	 * A non-static inner class, so it can read and clear the activity's wallpaperPending flag.
	 * Wallpaper changes made elsewhere, with no pending request, show nothing.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(
						context,
						R.string.wallpaper_set_successfully,
						Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev385961.app388877.MivorioActivity#getParentClassNamesArray()
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev385961.app388877.MivorioActivity#isParentReachable()
	 */
	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev385961.app388877.MivorioActivity#getHandleCustomWindowColor()
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onPhotoClick(int photoIndex) {
		try {
			// The content activity class is looked up by name at run time. If it cannot be found,
			// the click does nothing. CLEAR_TOP and the "index_position" extra pass the chosen
			// photo to it.
			String className = "com.mivorio.dev385961.app388877." + "Gallery45527" + "_Content";
			Class contentActivityClass = Class.forName(className);
			Intent imgIntent = new Intent(this, contentActivityClass);
			imgIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			imgIntent.putExtra("index_position", photoIndex);
			ActivityLauncher.launch(this, imgIntent);
		} catch (ClassNotFoundException e) {
			// Content activity not available
		}
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev385961.app388877.MivorioActivity#setContentView()
	 */
	@Override
	protected void setContentView() {
		// Supplies the layout that onCreate reads the recycler and ad views from.
		setContentView(R.layout.photo_index_main);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev385961.app388877.MivorioActivity#isToolbarEnabled()
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
