package com.zenlelor.nusdk.livetuning;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * This class handles decompression for Live Tuning, with progress reporting.
 */
class Decompress 
{
	private String strZipFilePath;
	private String strOutputDirPath;
	private DecompressListener listener;

	/**
	 * The "/" is appended so entry names can be concatenated directly onto the output path. The
	 * output directory is also created here, up front.
	 */
	public Decompress(String strZipFile, String specifiedOutputToDirectory)
	{
		strZipFilePath = strZipFile;
		strOutputDirPath = specifiedOutputToDirectory;
		if(!specifiedOutputToDirectory.endsWith("/"))
			strOutputDirPath = (specifiedOutputToDirectory + "/");
		dirChecker("");
	}

	private void dirChecker(String strPathWithinZip)
	{
		File f = new File(strOutputDirPath + strPathWithinZip);
		if(!f.isDirectory())
		{
			f.mkdirs();
		}
	}
	
	// keeps zip entries from writing outside the output directory
	private boolean isInsideOutputDir(File f) throws IOException
	{
		// The trailing separator keeps a sibling such as "out2" from passing as inside "out".
		// Entries that resolve outside the output directory are skipped silently.
		String outputDir = new File(strOutputDirPath).getCanonicalPath() + File.separator;
		return f.getCanonicalPath().startsWith(outputDir);
	}
	
	/**
	 * Sums the sizes of file entries and returns the total reached so far if the archive cannot be
	 * read. getSize returns -1 for an entry whose size is unknown.
	 */
	public long getUncompressedTotalSize()
	{
		long currSize = 0;
		try (ZipFile zipFile = new ZipFile(strZipFilePath))
		{
	         Enumeration<? extends ZipEntry> zipFileEntries = zipFile.entries();
	         while (zipFileEntries.hasMoreElements()) 
	         {
	             // grab a zip file entry
	             ZipEntry entry = zipFileEntries.nextElement();
	             if(!entry.isDirectory()) 
	            	 currSize += entry.getSize();
	         }
	         
		}
		catch (IOException e) {e.printStackTrace();}
		return currSize;
		
	}

	public void setListener(DecompressListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Returns false when the archive could not be read or written out in full.
	 */
	public boolean unzip()
	{
		try (ZipFile zipFile = new ZipFile(strZipFilePath))
		{
	         Enumeration<? extends ZipEntry> zipFileEntries = zipFile.entries();
	         while (zipFileEntries.hasMoreElements()) 
	         {
	             // grab a zip file entry
	             ZipEntry entry = zipFileEntries.nextElement();
	             if(!isInsideOutputDir(new File(strOutputDirPath + entry.getName())))
	            	 continue;
	             if(entry.isDirectory()) 
	            	 dirChecker(entry.getName());
	             else
	             {
					BufferedInputStream bin = new BufferedInputStream(zipFile.getInputStream(entry));
					byte[] buffer = new byte[8192];
					
					// write the current file to disk
					new File(strOutputDirPath + entry.getName()).getParentFile().mkdirs();//its folder may have no entry
					java.io.FileOutputStream fos = new java.io.FileOutputStream(strOutputDirPath + entry.getName());
					BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length);
					int n = 0;
					while((n = bin.read(buffer, 0, buffer.length)) != -1) 
					{
						bos.write(buffer, 0, n);
				        // notify listener of process
				        if (listener != null) 
				          listener.onProgressChanged(buffer, n, entry.getSize());
						bos.flush();
					}
					bos.flush();
					bos.close();
					fos.close();
					bin.close();
	             }
	         }
		}
		catch (IOException e) {e.printStackTrace(); return false;}
		return true;
	}
	
	/**
	 * Streams entries in archive order instead of using the central directory, and reports no
	 * progress. Returns false when the archive could not be read or written out in full.
	 */
	public boolean unzip2()
	{
		try 
		{
			FileInputStream fin = new FileInputStream(strZipFilePath);
			ZipInputStream zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) 
			{
				String strEntryName = ze.getName();
				File f = new File(strOutputDirPath + strEntryName);
				if(!isInsideOutputDir(f))
					continue;
				if(ze.isDirectory()) 
				{
					f.mkdirs();
				} 
				else
				{
					byte[] buffer = new byte[1024];
					f.getParentFile().mkdirs();//its folder may have no entry
					FileOutputStream fos = new FileOutputStream(f);
					BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length);
					int n = 0;
					// read returns -1 at the end of the current entry, not at the end of the
					// archive.
					while((n = zin.read(buffer, 0, buffer.length)) != -1) 
					{
						bos.write(buffer, 0, n);
					}
					bos.flush();
					bos.close();
				}
	 
			}
			zin.close();
			fin.close();
		}
		catch (FileNotFoundException e) {e.printStackTrace(); return false;}
		catch (IOException e){e.printStackTrace(); return false;}
		return true;
	}
}
