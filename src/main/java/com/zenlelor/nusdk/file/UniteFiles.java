package com.zenlelor.nusdk.file;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zenlelor.nusdk.core.NuCoreReflection;
import com.zenlelor.nusdk.livetuning.LiveTuningUpdateManager;
import com.zenlelor.util.file.DataFile;
import com.zenlelor.util.net.WebConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * UniteFiles is a lot like Cocoa's NSFileManager, it allows you to create files,
 * create file input or output streams, check write permissions, and delete files.
 * <p>
 * It distills Android's many file paths down into a few storage locations, 
 * depending on whether the file is considered private to your app or public
 * to the world, or belongs to live tuning.
 * This also creates any directories as needed, note this allows for relative paths of any level if needed.
 * 
 * <pre><code>
 * public void example(Context context)
 * {
 *	    UniteFiles.createFile(context, "hello.txt", UniteFiles.FILES_PRIVATE);
 * }
 * </code></pre>
 */
public class UniteFiles 
{
	private static final String DLD_CACHE_FILENAME = "DLD_CACHE.LST";
	/**
	 * Filled in on first use by downloadToCache or getDownloadedFileFromCache, then reused by
	 * every later call.
	 */
	private static String DLD_CACHE_FILENAME_HASHED = null;
    private static DataFile downloadCache = new DataFile();
	
	/**
	 * Shared by every method in this class, so each use resets it before updating.
	 */
	private static CRC32 crc32CheckSum = new CRC32();
	
	public static final int NO_ERROR = 0;
	public static final int FILE_NOT_FOUND_ERROR = 1;
	public static final int IO_EXCEPTION_ERROR = 2;


	/** Store the file in the private apps data folder (Context.getFilesDir()). 
	 * 	If you don't want the file to be used by the rest of the wide world,
	 *  then use this location, otherwise, store it in the FILES_PUBLIC location. */
	public static final int FILES_PRIVATE = 299;
	/** Store the file in the app's external files folder on the SD Card. 
	 * 	Only available when the live tuning download directory is on the SD Card
	 * 	and the write permission for external storage is granted. */
	public static final int FILES_PUBLIC = 300;
	/** Store the file in the apps cache folder (Context.getCacheDir()). 
	 * 	If you don't want the file to be used by the rest of the wide world
	 *  and don't have it be too big, then use this location. */
	public static final int CACHE_PRIVATE = 301;
	/** Store the file in the app's external cache folder on the SD Card. 
	 * 	Only available when the live tuning download directory is on the SD Card
	 * 	and the write permission for external storage is granted. */
	public static final int CACHE_PUBLIC = 302;
	/** Store the file in the live tuning download folder. */
	public static final int LIVE_TUNING = 303;
	/** Store the file in the live tuning temp folder. */
	public static final int LIVE_TUNING_TEMP = 304;

	//common max cache size before the oldest files get deleted
	private static final int MAX_CACHE_LIMIT_BYTES = 1024*10;//sets limit to 10KB
	
	
	/**
	 * Downloads a remote file into CACHE_PRIVATE or CACHE_PUBLIC under a name derived from urlKey,
	 * and records urlKey with that name in the download list. It returns false only when an
	 * exception is thrown or the cache location is not available.
	 */
	public static boolean downloadToCache(final Context context, String urlRemoteFile, String urlKey, int cacheType)
	{
		if(cacheType != CACHE_PRIVATE && cacheType != CACHE_PUBLIC)
			throw new IllegalArgumentException("This method only supports the following cache storage loactions: CACHE_PRIVATE, CACHE_PUBLIC");
		String hashedFileLocation = null;
		if(DLD_CACHE_FILENAME_HASHED == null)
		{
			//the list of downloaded files is kept in its own file, named by the CRC32 of DLD_CACHE_FILENAME
			crc32CheckSum.reset();
			crc32CheckSum.update(DLD_CACHE_FILENAME.getBytes());
			DLD_CACHE_FILENAME_HASHED = Long.toString(crc32CheckSum.getValue());
		}

		boolean success = true;
		try
		{
			crc32CheckSum.reset();
			crc32CheckSum.update(urlKey.getBytes());
			// The file name is the decimal form of the CRC32 of urlKey, a value from 0 to
			// 4294967295. The same key always maps to the same file, and that file is truncated on
			// each download.
			hashedFileLocation = Long.toString(crc32CheckSum.getValue());
			FileOutputStream fos = UniteFiles.createFileOutputStream(context, hashedFileLocation, cacheType, false);
			WebConnection conn = new WebConnection();
			if(conn.downloadFile(urlRemoteFile, fos))
			{
				conn.waitForServerResponse();
			}
			else//no stream: the cache location is not available
				success = false;
		}
		catch(Exception e)
		{
			success = false;
		}
		if(success)
		{
			// The list is reloaded before each update so that entries saved by earlier calls are
			// kept. It is read through loadDataFilePrivate whatever cacheType is.
			downloadCache.loadDataFilePrivate(context, DLD_CACHE_FILENAME_HASHED);
			if(downloadCache.readHash() == null)
				downloadCache.writeHash(new HashMap<String, String>());
			downloadCache.readHash().put(urlKey, hashedFileLocation);
			// A failed save is only printed, and the method still returns true.
			try{downloadCache.saveDataFile();}catch(IOException e){e.printStackTrace();}
		}
		return success;
	}
	
	/**
	 * urlRemoteFile must be the same string that was passed as urlKey to downloadToCache, because
	 * that string is the map key. Returns null when there is no entry or the file cannot be
	 * opened.
	 */
	public static FileInputStream getDownloadedFileFromCache(final Context context, final String urlRemoteFile, int cacheType)
	{
		if(cacheType != CACHE_PRIVATE && cacheType != CACHE_PUBLIC)
			throw new IllegalArgumentException("The specified storage is undefined");
		FileInputStream fis = null;
		try
		{
			String hashedFileLocation = null;
			if(DLD_CACHE_FILENAME_HASHED == null)
			{
				//the list of downloaded files is kept in its own file, named by the CRC32 of DLD_CACHE_FILENAME
				crc32CheckSum.reset();
				crc32CheckSum.update(DLD_CACHE_FILENAME.getBytes());
				DLD_CACHE_FILENAME_HASHED = Long.toString(crc32CheckSum.getValue());
			}
			downloadCache.loadDataFilePrivate(context, DLD_CACHE_FILENAME_HASHED);
			HashMap<String, String> map = downloadCache.readHash();
			if(map != null)
			{
				// An unknown key gives a null name. The exception that follows is caught below,
				// and null is returned.
				hashedFileLocation = map.get(urlRemoteFile);
				fis = UniteFiles.createFileInputStream(context, hashedFileLocation, cacheType);
			}
		}
		catch(Exception e)
		{
			fis = null;
		}
		return fis;
	}
	
	
	/** Checks if the external storage write permission is denied
	 * @param context application's context
	 * @return boolean true if permission is denied, false otherwise
	 */
	public static boolean isPermissionDenied_SDCard(Context context)
	{
	   String permission = "android.permission.WRITE_EXTERNAL_STORAGE";

	   return isPermissionDenied(permission, context);
	}	
	
	/** Check if the specified permission is denied for this application. 
	 *  @param permission a permission defined in android's AndroidManifest.xml
	 *  @param context application's context
	 *  @return boolean true if permission is denied, false otherwise
	 * */
	public static boolean isPermissionDenied(String permission, Context context)
	{
		int res = context.getPackageManager().checkPermission(permission, context.getPackageName());

	   return (PackageManager.PERMISSION_DENIED == res);
	}

	
	/** Will get the specified file, creating its directories if necessary. 
	 *  @param context application's context
	 *  @param fileRelativePath either the filename with no directory, or a relative path from the base (specified by storage location)
	 *  @param storage the storage category to use
	 *  @return the File object, or null for a public storage that is not available
	 *  @exception IllegalArgumentException if a storage is specified which is not defined 
	 *  @see #FILES_PRIVATE #FILES_PUBLIC #CACHE_PRIVATE #CACHE_PUBLIC #LIVE_TUNING #LIVE_TUNING_TEMP
	 * */
	public static File createFile(Context context, String fileRelativePath, int storage) 
	{
		// Valid storage values are the consecutive constants 299 to 304. A new location must stay
		// inside this range or these bounds must change, here and in the stream methods.
		if(storage < FILES_PRIVATE || storage > LIVE_TUNING_TEMP)
			throw new IllegalArgumentException("The specified storage is undefined");
		File storageDir = null;
		//the live tuning download directory tells whether the SD card is used
		String downloadDir = LiveTuningUpdateManager.getDownloadDirAbsolutePath();
		String downloadTempDir = LiveTuningUpdateManager.getTempDirAbsolutePath();
		// The SD card is used only when the live tuning download directory is in the app's
		// external files directory.
		boolean isLiveTuningRemote = downloadDir != null && downloadDir.startsWith(String.valueOf(NuCoreReflection.getExternalFilesDir(context, null)));

		// Only the name part of fileRelativePath is joined to storageDir. The directory part is
		// kept for FILES_PUBLIC, LIVE_TUNING and LIVE_TUNING_TEMP and dropped elsewhere. For
		// example, "a/b.txt" with CACHE_PRIVATE gives getCacheDir()/b.txt.
		File allFile = new File(fileRelativePath);
		String allFileParent = allFile.getParent();
		// A bare filename has no parent. Using "" keeps the path concatenations below from
		// inserting "null".
		if(allFileParent == null)
			allFileParent = "";
		switch (storage) 
		{
			case FILES_PUBLIC: 
			case CACHE_PUBLIC:
				
				// To access files on external storage such as SD card
				/*
				 * getExternalFilesDir() Returns the path to the app's external 
				 * files directory (represents a directory on the SDCard that any other app 
				 * can access). Much like getFilesDir(), the files you save here are deleted 
				 * when the user uninstalls the app.
				 */
				/*
				 * getExternalCacheDir() Returns the path to the app's external 
				 * cache directory (represents a directory on the SDCard that any other app 
				 * can access). Much like getCacheDir(), the cached files you save here are 
				 * deleted when the user uninstalls the app.
				 */
				if (isLiveTuningRemote && !isPermissionDenied_SDCard(context))
				{
					if(storage == CACHE_PUBLIC)
						storageDir = NuCoreReflection.getExternalCacheDir(context);
					if(storage == FILES_PUBLIC)
						storageDir = NuCoreReflection.getExternalFilesDir(context, allFileParent);
				}
				// Otherwise there is no public location, and no file either.
				if(storageDir == null)
					return null;
				storageDir.mkdirs();
				break;
			case CACHE_PRIVATE:
				/*
				 * getCacheDir() Returns the path to the app's internal cache directory.
				 */
				storageDir = context.getCacheDir();
				break;
			case FILES_PRIVATE:
				/*
				 * getFilesDir() Returns the path to a directory on the file system (not the 
				 * SDCard). The directory provided by this method is internal storage that 
				 * other apps can't access, making this a good place to save files we want 
				 * to be private to our app.
				 */
				storageDir = context.getFilesDir();
				break;
			case LIVE_TUNING:
				storageDir = new File(downloadDir + "/" + allFileParent);
				storageDir.mkdirs();
				break;
			case LIVE_TUNING_TEMP:
				storageDir = new File(downloadTempDir + "/" + allFileParent);
				storageDir.mkdirs();
				break;
			default:break;
		}

		return new File(storageDir, allFile.getName());
	}
	
	
	/** Will create the FileOutputStream to write to the specified file. 
	 *  @param context that is usually some sort of app Activity
	 *  @param fileRelativePath either the filename with no directory, or a relative path from the base (specified by storage location)
	 *  @param storage the storage category to use
	 *  @param shouldAppend whether to append to an existing file
	 *  @return the FileOutputStream object to write to a file
	 *  @exception IllegalArgumentException if a storage is specified which is not defined 
	 *  @exception FileNotFoundException if specified file path could not be found
	 *  @see #FILES_PRIVATE #FILES_PUBLIC #CACHE_PRIVATE #CACHE_PUBLIC #LIVE_TUNING #LIVE_TUNING_TEMP
	 * */
	public static FileOutputStream createFileOutputStream(Context context, String fileRelativePath, int storage, boolean shouldAppend) throws FileNotFoundException
	{
		FileOutputStream fos = null;

		
		if(storage < FILES_PRIVATE || storage > LIVE_TUNING_TEMP)
			throw new IllegalArgumentException("The specified storage is undefined");
		if(storage == FILES_PRIVATE)
		{
			// openFileOutput accepts a plain name, not a path with separators, so nested paths
			// work only with the other locations. MODE_PRIVATE truncates an existing file.
			fos = context.openFileOutput(fileRelativePath, (shouldAppend? Context.MODE_APPEND : Context.MODE_PRIVATE));
		}
		else
		{
			File storageFile = UniteFiles.createFile(context, fileRelativePath, storage);
			if(storageFile != null)
				fos = new FileOutputStream(storageFile, shouldAppend);
		}
		return fos;
	}
	
	
	/** Will create the FileInputStream to read from a file. 
	 *  @param context that is usually some sort of app Activity
	 *  @param fileRelativePath either the filename with no directory, or a relative path from the base (specified by storage location)
	 *  @param storage the storage category to use
	 *  @return the FileInputStream object to read from a file, or null for a public storage that is not available
	 *  @exception IllegalArgumentException if a storage is specified which is not defined 
	 *  @exception FileNotFoundException if specified file path could not be found
	 *  @see #FILES_PRIVATE #FILES_PUBLIC #CACHE_PRIVATE #CACHE_PUBLIC #LIVE_TUNING #LIVE_TUNING_TEMP
	 * */
	public static FileInputStream createFileInputStream(Context context, String fileRelativePath, int storage) throws FileNotFoundException
	{
		FileInputStream fis = null;
		if(storage < FILES_PRIVATE || storage > LIVE_TUNING_TEMP)
			throw new IllegalArgumentException("The specified storage is undefined");
		if(storage == FILES_PRIVATE)
			fis = context.openFileInput(fileRelativePath);
		else
		{
			File storageFile = UniteFiles.createFile(context, fileRelativePath, storage);
			if(storageFile != null)
				fis = new FileInputStream(storageFile);
		}
		return fis;
	}
	
	
	/** Computes the CRC32 checksum of a file's contents. 
	 *  @param file the file to check
	 *  @return the checksum, or -1 if the file could not be opened
	 * */
	public static long CRC_calc32_File(File file)
	{
		// -1 marks failure, because a real CRC32 value is never negative.
		long checksum = -1;
		CheckedInputStream cis;
		try
		{
			cis = new CheckedInputStream(new FileInputStream(file), new CRC32());
		}
		catch(FileNotFoundException e)
		{
			return checksum;
		}
		catch(IOException e)
		{
			return checksum;
		}
		try (cis)
		{
			byte[] buffer = new byte[128];
			// The stream must be read to the end so that every byte passes through the CRC32.
			while(cis.read(buffer) >= 0) {}
			checksum = cis.getChecksum().getValue();
		}
		catch(IOException e) {}
		return checksum;
	}
	
	
	/** This deletes a file or schedules it for deletion when the program exits. 
	 *  @param file the file to delete or schedule for deletion
	 *  @return if an immediate delete was successful
	 * */
	public static boolean deleteFileOrDeleteOnExit(File file)
	{
		boolean success = false;
		try
		{
			success = file.delete();
			// When delete fails, the file stays in place until the program exits, and the method
			// reports false.
			if(!success)//system could not delete the file for whatever reason
			{
				file.deleteOnExit();//try again when the program exits
			}
		}
		catch(SecurityException e)
		{
			return success;
		}
		return success;
	}
	
	/**
	 * This recurses down directory tree. It will recursively count and store all 
	 *  files, storing them with their last known modification date.
	 *  @param orderedFiles files found, keyed by their last modification date
	 *  @param path directory path where to begin looking
	 *  @return size of all files within path
	 */
	private static long getDirSizeInBytes(HashMap<Long,File> orderedFiles, File path)
	{
		long dirSize = 0;
		// A path that is itself a file is counted but not added to orderedFiles. Only files found
		// inside a directory become deletion candidates.
		if (path.isFile())
			dirSize += path.length();
		else
		{
			File[] dirContents = path.listFiles();
			// A directory that cannot be listed holds nothing to count.
			if (dirContents == null)
				return dirSize;
			for (File dirContent : dirContents)
			{
				// The download list file fails this test and goes to the recursive call. Its size
				// is therefore counted, but it is never added to orderedFiles, so the cleaners
				// never delete it.
				if (dirContent.isFile() && !dirContent.getName().equals(DLD_CACHE_FILENAME_HASHED))
				{
					dirSize += dirContent.length();
					// The key order decides the deletion order in cleanDirByDate, lowest key
					// first.
					orderedFiles.put(new Long(dirContent.lastModified()), dirContent);
				}
				else
					dirSize += getDirSizeInBytes(orderedFiles, dirContent);
			}
		}
		return dirSize;
	}
	
	/** Gets the internal cache directory and if path size is greater than specified limit 
	 * 	then begins deleting files of that path and it's sub directories starting with oldest.
	 *  @param context any old activity will do
	 *  @return true if at least one file was deleted
	 * */
	public static boolean cleanInternalCache(Context context)
	{
		HashMap<Long,File> orderedFiles = new HashMap<Long,File>();
		File cacheDir = context.getCacheDir();
		return cleanDirByDate(orderedFiles, cacheDir);
	}
	
	/** Gets the external cache directory and if path size is greater than specified limit 
	 * 	then begins deleting files of that path and it's sub directories starting with oldest.
	 *  @param context any old activity will do
	 *  @return true if at least one file was deleted
	 * */
	public static boolean cleanExternalCache(Context context)
	{
		HashMap<Long,File> orderedFiles = new HashMap<Long,File>();
		File cacheDir = NuCoreReflection.getExternalCacheDir(context);
		// Without external storage there is no cache to clean.
		if (cacheDir == null)
			return false;
		return cleanDirByDate(orderedFiles, cacheDir);
	}
	
	/** This method will delete files starting with the oldest until path size is less
	 *  than MAX_CACHE_LIMIT_BYTES.
	 *  @param orderedFiles storage for the files found, keyed by modification date
	 *  @param path the directory path where we want to get the current size in bytes 
	 *  of all the files (recursive)
	 *  @return true if at least one file was deleted, false otherwise
	 * */
	private static boolean cleanDirByDate(HashMap<Long,File> orderedFiles, File path)
	{
		boolean hitSpace = false;
		// This call also fills orderedFiles as a side effect.
		long cacheSize = getDirSizeInBytes(orderedFiles, path);
		if(cacheSize > MAX_CACHE_LIMIT_BYTES)
		{
			//look for oldest on path, delete it and go to next oldest, ect
			Set<Long> f = new TreeSet<Long>(orderedFiles.keySet());
			// TreeSet iterates keys in ascending order. For example, with 12000 bytes against the
			// 10240-byte limit, deletion stops at the first file that brings the total to 10240 or
			// below.
			for(long t : f)
			{
				if(cacheSize <= MAX_CACHE_LIMIT_BYTES)
					break;//we hit our limit, no reason to keep deleting
				File currFile = orderedFiles.get(t);
				long fSizeBytes = currFile.length();
				boolean hitSpaceTemp = currFile.delete();
				// Only files that were actually deleted reduce the running total. A failed delete
				// moves on to the next key.
				if(hitSpaceTemp)
					cacheSize -= fSizeBytes;
				hitSpace |= hitSpaceTemp;
			}
		}
		return hitSpace;
	}
	
}
