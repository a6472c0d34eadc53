package com.mivorio.dev385961.app388877;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm (RingtoneManager's types 1, 2
 * and 4): the track is copied out to the shared folder of that kind, added to the media store and
 * set as the default. RINGTONE_SET is broadcast then, or ERROR with the reason when that fails.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev385961.app388877.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev385961.app388877.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.mivorio.dev385961.app388877.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try
		{
			// An asset track is read from the playlist's folder in the assets, any other from its address.
			InputStream in = item.isAsset()
					? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
					: new URL(item.uri).openStream();
			RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToMediaStore(in, Uri.parse(item.uri).getLastPathSegment(), item.title, type));
			result = new Intent("com.mivorio.dev385961.app388877.SetRingtoneService.RINGTONE_SET");
		}
		catch(IOException | RuntimeException e)
		{
			e.printStackTrace();
			result = new Intent("com.mivorio.dev385961.app388877.SetRingtoneService.ERROR");
			result.putExtra("com.mivorio.dev385961.app388877.extra.ERROR_MESSAGE", e.toString());
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Copies the track into the shared folder of the type and returns its new row in the media
	 * store, marked as a sound of that type. From Android 10 the media store writes the file;
	 * before, the file is written and then added by its path.
	 */
	private Uri copyToMediaStore(InputStream in, String name, String title, int type) throws IOException
	{
		String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri uri;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			copy(in, getContentResolver().openOutputStream(uri));
		}
		else
		{
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, name);
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		}
		return uri;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		}
		finally
		{
			in.close();
			out.close();
		}
	}
}
