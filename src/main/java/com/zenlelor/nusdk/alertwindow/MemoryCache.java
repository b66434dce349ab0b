package com.zenlelor.nusdk.alertwindow;

import java.util.HashMap;

import android.graphics.Bitmap;

/**
 * Images by URL in memory, shared by the loader's threads.
 */
class MemoryCache
{
	private final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public synchronized Bitmap get(String url)
	{
		return cache.get(url);
	}

	public synchronized void put(String url, Bitmap bitmap)
	{
		cache.put(url, bitmap);
	}

	public synchronized void clear()
	{
		cache.clear();
	}
}
