package com.zenlelor.nusdk.alertwindow;

import java.io.File;

import android.content.Context;

/**
 * Downloaded images, one file per URL, in the app's cache folder.
 */
class FileCache
{
	private File cacheDir;

	public FileCache(Context context)
	{
		cacheDir = new File(context.getCacheDir(), "MNGImages");
		cacheDir.mkdirs();
	}

	public File getFile(String url)
	{
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	public void clear()
	{
		File[] files = cacheDir.listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				f.delete();
			}
		}
	}
}
