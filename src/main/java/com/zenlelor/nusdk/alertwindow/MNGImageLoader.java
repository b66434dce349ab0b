/*
 * Loads remote images into views, caching decoded bitmaps in memory and downloaded files on disk.
 * DisplayImage and DrawBackground record which URL each view should show and use a bitmap from the
 * memory cache at once if one is there. Otherwise they queue a PhotosLoader on a five-thread pool,
 * which reads the disk file or downloads it, decodes a downscaled bitmap, caches it and posts a
 * BitmapDisplayer to the UI thread. The view-to-URL map is checked before loading, after loading
 * and on the UI thread, so a view rebound to another URL does not get the older image. CacheImage
 * only fills the caches.
 */
package com.zenlelor.nusdk.alertwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.zenlelor.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MNGImageLoader
{
	MemoryCache memoryCache = new MemoryCache();
	FileCache fileCache;
	/**
	 * Weak keys let views be collected while they are still listed; the map is synchronized
	 * because pool threads read it while the UI thread writes.
	 */
	private Map<View, String> imageViews = Collections.synchronizedMap(new WeakHashMap<View, String>());
	ExecutorService executorService;
	/**
	 * Raised when DisplayImage or CacheImage queues a load, and lowered by each loader that
	 * finishes its download.
	 */
	private int m_nImagesToLoad = 0;
	
	public MNGImageLoader(Context context)
	{
		fileCache = new FileCache(context);
		executorService = Executors.newFixedThreadPool(5);
	}
	
	/**
	 * The URL is registered first because the later stale-result checks compare against it.
	 */
	public void DisplayImage(String url, ImageView imageView)
	{
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if(bitmap != null)
		{
			imageView.setImageBitmap(bitmap);
			NAWMngView.imageLoaded(imageView);
		}
		else
		{
			m_nImagesToLoad++;
			queuePhoto(url, imageView);
		}			
	}
	
	/**
	 * Downloads and caches the image without any view, so the result is never displayed.
	 */
	public void CacheImage(String url)
	{
		Bitmap bitmap = memoryCache.get(url);
		if(bitmap == null)
		{
			PhotoToLoad p = new PhotoToLoad(url, null);
			executorService.submit(new PhotosDownloader(p));
			m_nImagesToLoad++;
		}
	}
	
	/**
	 * Sets a tiled background built by NAWMngView.getTiledBitmap from the bitmap, flag and size,
	 * either at once from memory or after loading.
	 */
	public void DrawBackground(String url, int nFlag, View imageView, int nWidth, int nHeight)
	{
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if(bitmap != null)
		{
			Drawable b2 = NAWMngView.getTiledBitmap(bitmap,nFlag, nWidth, nHeight);			
			imageView.setBackgroundDrawable(b2);
		}
		else
		{
			queuePhotoForBackGround(url, imageView,nFlag, nWidth, nHeight);
		}			
	}
	
	
	private void queuePhoto(String url, ImageView imageView)
	{
		PhotoToLoad p = new PhotoToLoad(url,imageView);
		executorService.submit(new PhotosLoader(p));
	}
	
	private void queuePhotoForBackGround(String url, View imageView, int nFlag, int nWidth, int nHeight)
	{
		PhotoToLoad p = new PhotoToLoad(url,imageView,nFlag,nWidth,nHeight);
		executorService.submit(new PhotosLoader(p));
	}
	
	/**
	 * Tries the disk copy first. On a miss it downloads the URL into that same file, with
	 * 30-second connect and read timeouts and redirects followed, then decodes it. Any failure is
	 * logged with the URL and yields null.
	 */
	private Bitmap getBitmap(String url)
	{
		File f = fileCache.getFile(url);
		
		//Checking if the image is in the File system
		Bitmap bitmap = decodeFile(f);
		if(bitmap != null)
			return bitmap;
		
		//Image is not in the file system so lets download it from the web
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			
			OutputStream os = new FileOutputStream(f);
			try
			{
				Utils.CopyStream(is,os);
			}
			finally
			{
				os.close();
				is.close();
				conn.disconnect();
			}
			return decodeFile(f);
			
		} catch (Exception ex)
		{
			ex.printStackTrace();
			Log.d("ImageLoader", "The url is: " + url);
			return null;
		}
	}
	
	/**
	 * A first pass reads only the bounds, then the size is halved until either side would drop
	 * below 70. Example: 500x300 halves to 250x150 and 125x75, stops because 62 < 70, and decodes
	 * with inSampleSize 4. A missing file throws and returns null, which getBitmap treats as a
	 * cache miss.
	 */
	private Bitmap decodeFile(File f)
	{
		try
		{
			//decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();
			
			//Find the correct scale value, it should be a power 2
			final int REQUIRED_SIZE = 70;			
			int nWidthScale = o.outWidth;
			int nScale = 1;
			int nHeightScale = o.outHeight;
			while(true)
			{
				if(nWidthScale/2 < REQUIRED_SIZE || nHeightScale /2 < REQUIRED_SIZE)
					break;
				nWidthScale /=2;
				nHeightScale /=2;
				nScale *= 2;
			}
			
			//decode with inSample size
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = nScale;
			fis = new FileInputStream(f);
			Bitmap bmp = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
			return bmp;
			
		}
		catch (IOException e){}
		return null;
	}
	
	/**
	 * The ImageView constructor is for foreground images; the other one sets view plus flag and
	 * size for a tiled background and leaves imageView null.
	 */
	private class PhotoToLoad
	{
		public String url;
		public ImageView imageView;
		public View view;
		public int m_nFlag;
		public int m_nWidth;
		public int m_nHeight;	
		
		public PhotoToLoad(String u, View v, int nFlag, int nWidth, int nHeight)
		{
			url = u;
			view = v;
			imageView = null;
			m_nFlag = nFlag;
			m_nWidth = nWidth;
			m_nHeight = nHeight;
		}
		
		public PhotoToLoad(String u, ImageView i)
		{
			url = u;
			imageView = i;
			view = null;
		}
	}
	
	class PhotosLoader implements Runnable
	{
		PhotoToLoad photoToLoad;
		PhotosLoader(PhotoToLoad photoToLoad)
		{
			this.photoToLoad = photoToLoad;
		}
		
		@Override
		public void run()
		{
			// Skips the download if the view has been rebound to another URL since this load was
			// queued.
			if(imageViewReused(photoToLoad))
				return;
			Bitmap bmp = getBitmap(photoToLoad.url);
			memoryCache.put(photoToLoad.url, bmp);
			
			m_nImagesToLoad--;
			if(m_nImagesToLoad == 0)
			{
			}			
			// Checked again after the slow download so that an image for an old URL is not posted.
			if(imageViewReused(photoToLoad))
				return;
			
			BitmapDisplayer bd = new BitmapDisplayer(bmp,photoToLoad);
			// The view's context must be an Activity, because it is cast to post to that
			// Activity's UI thread.
			if(photoToLoad.imageView != null)
				((Activity) photoToLoad.imageView.getContext()).runOnUiThread(bd);
			else
				((Activity) photoToLoad.view.getContext()).runOnUiThread(bd);		
		}
	}
	

	
	//Used to display bitmap in the UI thread
	class BitmapDisplayer implements Runnable
	{
		Bitmap bitmap;
		PhotoToLoad photoToLoad;
		
		public BitmapDisplayer(Bitmap b, PhotoToLoad p)
		{
			bitmap = b;
			photoToLoad = p;
		}
		
		public void run()
		{
			// Checked again on the UI thread because the view may have been rebound while this was
			// queued; a null bitmap from a failed load leaves the view unchanged.
			if(imageViewReused(photoToLoad))
				return;
			
			if(bitmap != null)
			{
				if(photoToLoad.imageView != null)
				{
					photoToLoad.imageView.setImageBitmap(bitmap);
					NAWMngView.imageLoaded(photoToLoad.imageView);
				}
				else
				{
					Drawable b2 = NAWMngView.getTiledBitmap(bitmap,photoToLoad.m_nFlag, photoToLoad.m_nWidth, photoToLoad.m_nHeight);			
					photoToLoad.view.setBackgroundDrawable(b2);
				}
			}
		}
	}
	

	/**
	 * Returns true when the view now maps to a different URL or to none, which means the load is
	 * stale.
	 */
	boolean imageViewReused(PhotoToLoad photoToLoad)
	{
		String tag = null;
		if(photoToLoad.imageView != null)
			tag = imageViews.get(photoToLoad.imageView);
		else
			tag = imageViews.get(photoToLoad.view);
		if(tag == null || !tag.equals(photoToLoad.url))
			return true;
		return false;
	}
	
	
	class PhotosDownloader implements Runnable
	{
		PhotoToLoad photoToLoad;
		PhotosDownloader(PhotoToLoad photoToLoad)
		{
			this.photoToLoad = photoToLoad;
		}
		
		@Override
		public void run()
		{
			Bitmap bmp = getBitmap(photoToLoad.url);
			memoryCache.put(photoToLoad.url, bmp);
			
			m_nImagesToLoad--;
			if(m_nImagesToLoad == 0)
			{
			}			
		}
	}	
	
	/**
	 * Removes both the cached bitmaps and the downloaded files; clearMemoryCache keeps the files.
	 */
	public void clearCache()
	{
		memoryCache.clear();
		fileCache.clear();
	}
	
	public void clearMemoryCache()
	{
		memoryCache.clear();
	}
}
