package com.zenlelor.util.log;

import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

//------------------------------------------------------------------------------
/**
 * Utility to log to both android log window and file.
 * <br/><br/>
 * EXAMPLE OF USAGE:<br/>
 * <br/>    UtilLog.i("TAG", "message") <--- log message to the android log
 * <br/>    UtilLog.print(eOutTarget.Log, Log.INFO, "TAG", "message") <--- log message only to android log
 * <br/>    UtilLog.print(eOutTarget.File, Log.INFO, "TAG", "message") <--- log message only to file
 * <br/>    UtilLog.print(eOutTarget.LogAndFile, Log.INFO, "TAG", "message") <--- log message both to android log and to file
 * <br/>
 * <br/>    UtilLog.clearLogFile() <--- clears log file
 */
public final class UtilLog
{	
	private static File logFileDir = null; // Log file path
	private static String logFileName = "namco.log"; ; // Log file name
	
	private static Object logFileStateLock = new Object();
	private static Object logFileWriteLock = new Object();
	
	private static long startTime, endTime;
	
	public enum eOutTarget
	{
		Unknown(0),			// Nothing is yet set for this
		Log(1),				// Android log window
		File(2),			// File
		LogAndFile(4);		// Android log window and file
		
		private int val=0;
		eOutTarget(int iVal){val=iVal;}
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Deletes log file content.
	 * 
	 * @return <code>true</code> if successfully deleted the log file, <code>false</code> otherwise
	 */
	public static boolean clearLogFile()
	{
		boolean bResult= false;
		
		try 
		{
			synchronized (logFileWriteLock)
			{
				File logFile = getLogFile();
				logFile.delete();
				
				bResult= true;
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return bResult;
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Log debug message to the android log window. Has the same effect as using UtilLog.print() method with priority set to Log.DEBUG
	 * 
	 * @param sTag Tag to use for outputting log message
	 * @param sMsg Log message
	 */
	public static void d(String sTag, String sMsg)
	{
		print(Log.DEBUG, sTag, sMsg);
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Log error message to the android log window. Has the same effect as using UtilLog.print() method with priority set to Log.ERROR
	 * 
	 * @param sTag Tag to use for outputting log message
	 * @param sMsg Log message
	 */
	public static void e(String sTag, String sMsg)
	{
		print(Log.ERROR, sTag, sMsg);
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Ends recording of profile data.
	 * <br/><br/>
	 * IMPORTANT NOTE: This method will only work if UtilLog.startProf() was called prior to calling this method.
	 * 
	 * @param sProfName Name of profile logger
	 */
	public static void endProf(String sProfName)
	{
		endTime = SystemClock.uptimeMillis();
		i("PROFILE_TIME","******* "+ sProfName +": " + (endTime - startTime));
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Returns log file.
	 * 
	 * @return Log file
	 * @throws IOException
	 */
	private static File getLogFile() throws IOException
	{
		File logFile = null;
		
		synchronized (logFileStateLock) 
		{
			if (logFileDir == null)
				logFileDir =  Environment.getExternalStorageDirectory();
			
			logFile = new File(logFileDir, logFileName);
		}
		
		if (!logFile.exists())
		{
			if (!logFile.createNewFile())
				throw new FileNotFoundException("Failed to create log file " + logFileName);
		}
		
		return logFile;
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Log info message to the android log window. Has the same effect as using UtilLog.print() method with priority set to Log.INFO
	 * 
	 * @param sTag Tag to use for outputting log message
	 * @param sMsg Log message
	 */
	public static void i(String sTag, String sMsg)
	{
		print(Log.INFO, sTag, sMsg);
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Returns log level string.
	 * 
	 * @param iLevel Log level as defined in the android Log class (i.e. Log.INFO, Log.ERROR...etc)
	 * @return Log level string
	 */
	private static String logLevelToString(int iLevel)
	{
		String sLevel = "";
		switch (iLevel)
		{
		case Log.INFO:
			sLevel = "INFO";
			break;
		case Log.DEBUG:
			sLevel = "DEBUG";
			break;
		case Log.WARN:
			sLevel = "WARN";
			break;
		case Log.ERROR:
			sLevel = "ERROR";
			break;
		case Log.ASSERT:
			sLevel = "ASSERT";
			break;	
		case Log.VERBOSE:
			sLevel = "VERBOSE";
			break;
		}
		
		return sLevel;
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Log a message to the android log window if the tag is loggable at the given priority. <br/>
	 * 
	 * @param iPriority Log priority level as defined in the android Log class (i.e. Log.INFO, Log.ERROR...etc)
	 * @param sTag Tag to use for outputting log message
	 * @param sMsg Log message
	 */
	public static void print(int iPriority, String sTag, String sMsg)
	{
		if (Log.isLoggable(sTag, iPriority))
		{
			switch (iPriority)
			{
			case Log.INFO:
				Log.i(sTag, sMsg);
				break;
			case Log.DEBUG:
				Log.d(sTag, sMsg);
				break;
			case Log.WARN:
				Log.w(sTag, sMsg);
				break;
			case Log.ERROR:
				Log.e(sTag, sMsg);
				break;
			}
		}
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Log a message. This method will log to either android log or file based on the enumerator passed. <br/>
	 * 
	 * @param output Requested output type <br/>
	 * @param iPriority Log priority level as defined in the android Log class (i.e. Log.INFO, Log.ERROR...etc)
	 * @param sTag Tag to use for outputting log message
	 * @param sMsg Log message
	 */
	public static synchronized void print(eOutTarget output, int iPriority, String sTag, String sMsg)
	{
		if (output == eOutTarget.Log || output == eOutTarget.LogAndFile)
		{
			print(iPriority, sTag, sMsg);
		}
		
		if (output == eOutTarget.File || output == eOutTarget.LogAndFile)
		{
			writeToLogFile(iPriority, sTag, sMsg);
		}
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Start recording of profile data.
	 */
	public static void startProf()
	{
		startTime = SystemClock.uptimeMillis();
		endTime = SystemClock.uptimeMillis();
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Log warning message to the android log window. Has the same effect as using UtilLog.print() method with priority set to Log.WARN
	 * 
	 * @param sTag Tag to use for outputting log message
	 * @param sMsg Log message
	 */
	public static void w(String sTag, String sMsg)
	{
		print(Log.WARN, sTag, sMsg);
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Logs a message with the given priority and tag to log file.
	 * 
	 * @param iPriority Log priority level as defined in the android Log class (i.e. Log.INFO, Log.ERROR...etc)
	 * @param sTag Tag to use for outputting log message
	 * 
	 * @param sMsg Message to log
	 *
	 * @return <code>true</code> if successfully wrote the message to log file, <code>false</code> otherwise
	 */
	public static boolean writeToLogFile(int iPriority, String sTag, String sMsg)
	{
		return writeToLogFile(logLevelToString(iPriority) + ": " + sTag + ": " + sMsg);
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Appends a message to log file.
	 * 
	 * @param sMsg Message to log
	 *
	 * @return <code>true</code> if successfully wrote the message to log file, <code>false</code> otherwise
	 */
	public static boolean writeToLogFile(String sMsg)
	{
		boolean bResult = false;
		
		try
		{
			synchronized (logFileWriteLock)
			{
				File logFile = getLogFile();
				
				FileWriter fw = new FileWriter(logFile, true);
				try
				{
					fw.write(sMsg + "\n");
					fw.flush();
				}
				finally
				{
					fw.close();
				}
				
				bResult = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bResult;
	}
	
	//--------------------------------------------------------------------------
	public void setFileLogInfo(File fLogDir, String sFileName)
	{
		synchronized (logFileStateLock) 
		{
			UtilLog.logFileDir = fLogDir;
			UtilLog.logFileName = sFileName;
		}
	}
	
}
//------------------------------------------------------------------------------
