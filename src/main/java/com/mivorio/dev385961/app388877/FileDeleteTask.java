package com.mivorio.dev385961.app388877;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the files at the given paths off the main thread and reports on the main thread whether all were deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteResultCallback
	{
		void onResult(boolean deleted);
	}

	private final DeleteResultCallback callback;

	public FileDeleteTask(DeleteResultCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;
		for (String path : paths)
		{
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onResult(deleted);
	}
}
