/*
 * Tests that the asset content provider serves an asset named by the path after its authority.
 * Opening the URI gives a descriptor as long as the asset itself, and a query returns one row with
 * the file's display name, size and MIME type. A path with no asset makes opening throw
 * FileNotFoundException whose message is "Unable to open " followed by the URI.
 */
package com.mivorio.dev385961.app388877;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest
{
	/**
	 * Every URI under this prefix maps to the asset at the same relative path.
	 */
	private static final String BASE = "content://com.mivorio.dev385961.app388877.provider.FileAssetProvider/";

	@Test
	public void servesTheAssetItsUriNamesWithAQueryRow() throws Exception
	{
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri uri = Uri.parse(BASE + "Custompage191485/temple.png");
		// The expected size comes from AssetManager itself, so the check holds whatever the file's
		// bytes are.
		long size = RuntimeEnvironment.getApplication().getAssets().openFd("Custompage191485/temple.png").getLength();

		try(AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r"))
		{
			assertEquals(size, fd.getLength());
		}

		try(Cursor cursor = resolver.query(uri, null, null, null, null))
		{
			assertTrue(cursor.moveToFirst());
			assertEquals("temple.png", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
			assertEquals(size, cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)));
			assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
		}
	}

	@Test
	public void aMissingAssetGivesFileNotFoundWithTheUnableToOpenText() throws Exception
	{
		Uri uri = Uri.parse(BASE + "missing.jpg");
		try
		{
			// Reaching fail means no exception was thrown for a missing asset, which the test
			// treats as an error.
			RuntimeEnvironment.getApplication().getContentResolver().openAssetFileDescriptor(uri, "r");
			fail();
		}
		catch(FileNotFoundException e)
		{
			assertEquals("Unable to open " + uri, e.getMessage());
		}
	}
}
