package com.zenlelor.nusdk.livetuning;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.file.UniteFiles;
import com.zenlelor.util.JSONMessagePayload;
import com.zenlelor.util.LocalizedString.LocalizedStringManager;
import com.zenlelor.util.file.DataFile;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.net.WebConnection;
import com.zenlelor.util.net.WebConnectionListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveTuningUpdateManager
{
    /**
     ** ****************************************
     *  CLASSES
     ** ****************************************
     */
    @SuppressWarnings("serial")
    static class Mock_FilesDB
    {
        static class Tables
        {
            static HashMap<String, PackSpec> Packs = new HashMap<String, PackSpec>();
            static HashMap<String, FileSpec> Files = new HashMap<String, FileSpec>();
        }
    }

    @SuppressWarnings("serial")
    static class FileSpec
    {
        public String  Command   = null;
        public boolean Overwrite = false;
        public String  Source    = null;
        public long    CRC       = 0;
        public boolean Unzip     = false;
        public long    Size      = 0;
    }

    /**
     ** ****************************************
     *  NODE NAMES & ATTRIBUTES USED
     ** ****************************************
     */
    static final String UPD_APPVER               = "appver";
    static final String UPD_BODY                 = "body";
    static final String UPD_PACK                 = "pack";
    static final String UPD_PACK_VERSION         = "version";
    static final String UPD_PACK_NAME            = "name";
    static final String UPD_UPDATE               = "update";

    static final String CMD_COMMAND              = "command";
    static final String CMD_COMMAND_COPY         = "COPY";
    static final String CMD_COMMAND_DEL          = "DEL";
    static final String CMD_COMMAND_SQL          = "SQL";
    static final String CMD_OVERWRITE            = "overwrite";
    static final String CMD_DESTINATION          = "dest";
    static final String CMD_SOURCE               = "source";
    static final String CMD_SQL_BODY             = "body";

    /**
     ** ****************************************
     *  INTERNAL DEBUGGING
     ** ****************************************
     */
    private static final String TAG = "LiveTuningUpdateManager";

    /**
     ** ****************************************
     *  CONSTANTS
     ** ****************************************
     */
    private static final String SAVE_DIR_NLT = "SaveDirNLT";
    /**
     ** ****************************************
     *  Variables
     ** ****************************************
     */

    private static long m_WifiThreshold = 5 * 1024 * 1024; //Default is 5MB
    /**
     ** ****************************************
     * MEMBER OBJECTS
     ** ****************************************
     */
    private static DataFile  m_pDMConfig                     = null;
    private static Activity  m_pMainActivity                 = null;//the activity instance for the main thread of the app
    static private Handler   BusyStateHandler                = null;//handler for the busy activity
    private static String    m_pLiveDirectoryName            = null;//relative path to the active live tuning directory
    private static String    m_pTempDirectoryName            = null;//absolute path to the directory where the temporary files are stored
    private static String    m_pInternalDirectory            = null;//the path to the internal Live Directory
    private static String    m_pExternalDirectory            = null;//the path to the external Directory on the SD CARD
    private static String    m_pLiveDir                      = null;//the constant value of the live tuning directory
    private static String    strTrigger                      = null;//mandatory or optional trigger string
	private static WebConnection m_pHTTPWebConn              = null;
	private static boolean   bAlive                          = true;
	static LiveTuningUpdateListener listener                 = null;
	private static boolean   m_bUpdating                     = false;//check if update is in progress
	private static boolean   m_bStarted                      = false;//check if update is finished
	private static boolean   m_bNoMemory                     = false;
	private static boolean   m_bNoConnectivity               = false;
	private static Thread    m_pDMServiceThread              = null;
	private static long      m_nTotalSize                    = 0;//The compressed file size for the whole update
	private static long      m_nTotalUnzippedSize            = 0;
	private static int       m_nCurrentSize                  = 0;
	
    /**
     ** ****************************************
     * Busy State Props
     ** ****************************************
     */
	private static int       m_nOrientation                  = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    private static BusyStateActivity.BusyStateConfigInfo m_busyInfo = null;
    private static String    m_strTitle                      = "";
    private static int       m_nIcon                         = -1;
    private static String    m_strInfoText                   = "";
    private static String    m_strActionText                 = "";

    private static boolean   m_bShowNoConnectivity           = false;

    private static int       m_nGlobalTimeout                = 30 * 2000;//after this time, server is assumed not contactable

    private static boolean waitForLiveTuneErrorDialog = false;
    
    private static boolean   m_bUpdateAvailable              = false;


    public static void getAndExecuteCommands(String _strTrigger)
	{
    	UtilLog.i("LIVETUNING", "START");
    	
    	if(m_pDMConfig == null)
    	{
    		init(m_pMainActivity, m_pLiveDir);
    	}
    	
    	//if there should not be any busy state displayed
    	if(!m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir))
    	{
    		m_strInfoText = "NLT_UPDATE_CHECK";
    		BusyStateActivity.setState(BusyStateActivity.eNLTStates.CHECK_UPDATES);
    		
    	}
    	
    	strTrigger = _strTrigger;
		if(!m_bUpdating)
		{
			 UtilLog.i("LIVETUNING", "UPDATE");

			m_bUpdating = true;
			 //check if service thread is not running
			 if(m_pDMServiceThread == null || !m_pDMServiceThread.isAlive())
			 {
				//if not create a new instance of the thread
				 m_pDMServiceThread = new Thread(TAG+"-ServiceThread")
				 {
					public void run()
					{
						// Prepare the Looper(thread-related class for
						// the Handler)
						Looper.prepare();
						long     connectTime = System.currentTimeMillis();
						int      nInitTries  = 0;//count of checks for the SDK initialization
						//wait until the SDK is initialized
						while (!NuCore.isInitSuccessfull() && m_bUpdating)
						{
							if ((System.currentTimeMillis() - connectTime) > m_nGlobalTimeout)
							{
									m_bNoConnectivity = true;
									error("No connectivity!\nPlease check your settings.");
									if ( listener != null )
									{
										listener.onFailed(m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir));
									}
									// waiting for user to press OK
									while(!BusyStateActivity.confirmOK){}
									return;
							}

							try {
								Thread.sleep( 3000 );
							} catch (Exception e) {
				
							}

							if (m_bUpdating && nInitTries < 3)
							{
								nInitTries++;
								continue;
							}

							m_bNoConnectivity = true;
							error("No connectivity!\nPlease check your settings.");
							if ( listener != null )
							{
								listener.onFailed(m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir));
							}
							// waiting for user to press OK
							while(!BusyStateActivity.confirmOK){}
							return;
						}


						 m_pHTTPWebConn.addUniteInitHeader();
						 m_pHTTPWebConn.enableEncryption(true);
						 m_pHTTPWebConn.setEncryptionKey(NuCore.getGameKey());
						 
						 //repeat until flag is set to false
						 while(bAlive)
						 {
							 UtilLog.d("NLT_DEBUG", "IN THREAD!!!");

                             //if downloading is in progress
							 if(m_bUpdating)
							{
									String sdState = Environment.getExternalStorageState();
									BusyStateActivity.m_bSDCardOK = true;
									//if the SD CARD is needed but not mounted
									if( (m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir) || m_pLiveDirectoryName.equalsIgnoreCase(m_pExternalDirectory))
											&& !sdState.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
									{
										//if the SD CARD is shared over USB or being checked
										if(sdState.equalsIgnoreCase(Environment.MEDIA_SHARED) || sdState.equalsIgnoreCase(Environment.MEDIA_CHECKING))
										{
											BusyStateActivity.m_bSDCardOK = false;
											//show dialog to ask the user to release the SD CARD
											 BusyStateActivity.startRemoveUSBDialog();
											 while(!BusyStateActivity.m_bSDCardOK){}

											 File externalFiles = m_pMainActivity.getExternalFilesDir(null);
											 if (externalFiles != null)
											 {
												 m_pExternalDirectory = externalFiles.getPath()+"/"+m_pLiveDir;
											 }
										}
										else
										{
											//if the files are stored on the SD CARD
											if( m_pLiveDirectoryName.equalsIgnoreCase(m_pExternalDirectory))
											{
												m_bNoMemory = true;
												error("Insert SDCard or reinstall application");
												if( listener != null )
												{
													listener.onFailed(m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir));
												}
												//wait until user reports the error
												m_bUpdating = false;
												while(!BusyStateActivity.confirmOK){}
												continue;
											}
										}
									}

										Hashtable<String, String> serverArgsTable = getStoredFiles();
										String[] serverArgsKeys = new String[serverArgsTable.keySet().size()];
										serverArgsKeys = serverArgsTable.keySet().toArray(serverArgsKeys);
										String[] serverArgsValues = new String[serverArgsTable.values().size()];
										serverArgsValues = serverArgsTable.values().toArray(serverArgsValues);


										for (int i = 0; i < serverArgsKeys.length; i ++)
											UtilLog.i("KEY_VAL " + i, serverArgsKeys[i] + " ; " + serverArgsValues[i]);

										UtilLog.i("NLT ", NuCore.Servers.getServerUrl( NuCore.getSdrKeyForModuleId(Config.eNuModule.LiveTuning) ) );
										m_pHTTPWebConn.enableEncryption(true);
										m_pHTTPWebConn.sendRequest(NuCore.Servers.getServerUrl( NuCore.getSdrKeyForModuleId(Config.eNuModule.LiveTuning) ) , serverArgsKeys, serverArgsValues );

										m_pHTTPWebConn.waitForServerResponse();
										//if connection does not give any error
										if(m_pHTTPWebConn.getError() == -1)
										{

											//get the result
											String strResponse = m_pHTTPWebConn.getResponseBody();

											UtilLog.d(TAG, "receivedResponse: " + strResponse);
											UtilLog.i("RESPONSE", strResponse);

											//if result is valid
											try
											{
												updateDB_JSONUpdate(new JSONObject(strResponse));

											}
											catch (final JSONException jsonException)
											{
												UtilLog.d(TAG, "Response parsing failed.\n");
												UtilLog.d(TAG, jsonException.getStackTrace().toString());
												m_bUpdating = false;
												continue;
											}

											if(m_bUpdateAvailable)
											{
												//inform the listener that an update was found
												if( listener != null )
												{
													listener.onUpdateFound();
												}

												while(BusyStateActivity.getActivity() == null){ }

												if( m_nTotalSize >= m_WifiThreshold )
												{
												}
												//then start update progress
												BusyStateActivity.startProgress(true);
												BusyStateActivity.setMaxProgress(m_nTotalSize);

											}

                                            //if no memory to download
											if(m_bNoMemory)
											{
	                                            //if cannot be downloaded and update is mandatory
												if(m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir))
												{
                                                    //end update with fail and return to main entry
													error("Not enough memory");
													if( listener != null )
													{
														listener.onFailed(m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir));
													}
													while(!BusyStateActivity.confirmOK){}
													m_bUpdating = false;
													continue;
												}
												else if(m_pLiveDirectoryName.equalsIgnoreCase(m_pExternalDirectory))
												{
                                                    //inform user on the quantity of free
                                                    //memory on SD CARD
													String ext = Environment.getExternalStorageDirectory().getPath();
													StatFs extStat = new StatFs(ext);
													long extSize = extStat.getAvailableBlocks() * (long)extStat.getBlockSize();
													//waiting for user to acknowledge
													BusyStateActivity.confirmOK = false;
													BusyStateActivity.incomplete(m_nTotalSize - extSize, LocalizedStringManager.getLocalizedString("NLT_SD"));
													while(!BusyStateActivity.confirmOK){}
												}
												else
												{
                                                    //inform user on the quantity of free
                                                    //memory on the phone
													String data = Environment.getDataDirectory().getPath();
													StatFs dataStat = new StatFs(data);
													long dataSize = dataStat.getAvailableBlocks() * (long)dataStat.getBlockSize();
													//waiting for user to acknowledge
													BusyStateActivity.confirmOK = false;
													BusyStateActivity.incomplete(m_nTotalSize - dataSize,LocalizedStringManager.getLocalizedString("NLT_MEM"));
													while(!BusyStateActivity.confirmOK){}
												}

												if( listener != null )
												{
													listener.onFailed(false);
												}
												LiveTuningUpdateManager.stop();
												continue;
											}

											//download pack and apply changes to files
											if(executeDB_JSONUpdate())
											{
												if( m_bNoMemory )
												{
													if(m_pLiveDirectoryName.equalsIgnoreCase(m_pExternalDirectory))
													{
														String ext = Environment.getExternalStorageDirectory().getPath();
														StatFs extStat = new StatFs(ext);
														long extSize = extStat.getAvailableBlocks() * (long)extStat.getBlockSize();
														BusyStateActivity.confirmOK = false;
														BusyStateActivity.incomplete(m_nTotalUnzippedSize - extSize,LocalizedStringManager.getLocalizedString("NLT_SD"));
														while(!BusyStateActivity.confirmOK){}
													}
													else
													{
														String data = Environment.getDataDirectory().getPath();
														StatFs dataStat = new StatFs(data);
														long dataSize = dataStat.getAvailableBlocks() * (long)dataStat.getBlockSize();
														BusyStateActivity.confirmOK = false;
														BusyStateActivity.incomplete(m_nTotalUnzippedSize - dataSize, LocalizedStringManager.getLocalizedString("NLT_MEM"));
														while(!BusyStateActivity.confirmOK){}
													}

													if( listener != null )
													{
														listener.onFailed(false);
													}
												}
												else
												{
                                                    //inform user on it
													if( m_nTotalUnzippedSize > 0)
													{
														BusyStateActivity.confirmOK = false;
														BusyStateActivity.complete();
														while(!BusyStateActivity.confirmOK){}
													}
													else
													{
														m_bStarted = true;
														m_bUpdating = false;
													}

													if( listener != null )
													{
														listener.onSuccess();
													}
												}
                                               
                                                UtilLog.i("COMPLETE", "STOP");
												LiveTuningUpdateManager.stop();
												
											}
											else//update was unsuccessful
											{
                                                //if update failed because of insufficient memory
												if( m_bNoMemory )
												{
													error("Not enough memory");
												}
												else
												{
                                                    //set error message according to file download
													error("Pack download failed.");
												}
												if( listener != null )
												{
													listener.onFailed(m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir));
												}
												while(!BusyStateActivity.confirmOK){}
											}
									
											m_bUpdating = false;
										}
							}
							else
							{
                                //wait a second before starting a new check
								try
								{
									Thread.sleep(1000);
								}
								catch (InterruptedException e)
								{
									
								}
							}
						}//end while service is alive

                        //stop the connection and reset the state
						reset();

					}
				};
				m_pDMServiceThread.setDaemon(true);
				m_pDMServiceThread.start();
			 }
		}
    
	}

    //**********************************************************
    //sets up the directories, the configuration, the database and the web connection
    //**********************************************************
	public static void init(Activity mainActivity, String _strLiveTuningDirectory)
	{
		UtilLog.i("LIVETUNING", "INIT");
		
		//private static fields
		if( m_pDMConfig == null )
		{

			m_pMainActivity = mainActivity;
			m_pLiveDir = _strLiveTuningDirectory;
			m_pInternalDirectory = mainActivity.getFilesDir().getPath();
			//create a new instance of mDMConfig
			m_pDMConfig = new DataFile();
			m_pLiveDirectoryName = getConfigValue(SAVE_DIR_NLT);
			//if no value is found for directory
			if( m_pLiveDirectoryName == null )
			{
				//use default directory and save value
				m_pLiveDirectoryName = _strLiveTuningDirectory;
				setConfigValue(SAVE_DIR_NLT, m_pLiveDirectoryName);
			}

			//if there is a possibility for external storage then set path
			File externalFiles = mainActivity.getExternalFilesDir(null);
			if( externalFiles !=  null )
			{
				m_pExternalDirectory = externalFiles.getPath()+"/"+_strLiveTuningDirectory;
			}
			m_pInternalDirectory = mainActivity.getFilesDir().getPath()+"/"+_strLiveTuningDirectory;

            //create handler for thread
			BusyStateHandler = new Handler();
			
			UtilLog.i("INTERNAL", m_pInternalDirectory);
			UtilLog.i("EXTERNAL", m_pExternalDirectory+"");
			UtilLog.i("DIRECTORY", m_pLiveDirectoryName);
			
			m_pTempDirectoryName = Environment.getDataDirectory().getPath()+"/temp";
			
			m_pHTTPWebConn = new WebConnection();
			
			SQLDBManager.createOrOpenDB( mainActivity, UniteFiles.FILES_PRIVATE );
			
			//add WebConnection listener
			m_pHTTPWebConn.setWebConnectionListener( new WebConnectionListener() {
				
				@Override
				public void onError(int errorCode)
				{
					UtilLog.i("ERROR", "NO CONNECTIVITY");

					BusyStateActivity.setErrorMessage("Download file error. Please retry.");
					BusyStateActivity.cancel();
					
				}
				
				@Override
				public void onDownloadedData(WebConnection source, byte[] data, int count, long fileTotalSize)
				{
					m_nCurrentSize += count;
					BusyStateActivity.setCurrentProgress(m_nCurrentSize);
				}
				
			});
		}
    }
    
    //check if update is already running for game
    public static boolean isOperationDone()
    {
    	return m_bStarted && !m_bUpdating;
    }
    
    public boolean wasMandatoryUpdateSuccessful()
    {
    	return !m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir);
    }
    
    public static boolean isUpdateAvailable()
    {
    	return m_bUpdateAvailable;
    }
    
    //set the error message
    private static void error(String _strErrorMessage)
    {
    	//if update was started, just reported false, not in progress
        if ( m_bNoConnectivity && !m_bShowNoConnectivity && !m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir))
        {
        	stop();
        	
        	UtilLog.i("NO CONNECT", m_bStarted+" , "+m_bUpdating);
        	
            m_bStarted = true;
            m_bUpdating = false;
            
            BusyStateActivity.confirmOK = true;
            BusyStateActivity.stop();
        }
        //if connectivity errors are shown, there is not enough memory
        // or update was mandatory
        if(m_bShowNoConnectivity || m_bNoMemory || m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir))
        {
        	//then use activity interface to set error and cancel
        	UtilLog.i("NO CONNECT", "FIRST TIME");
            BusyStateActivity.setErrorMessage(_strErrorMessage);
            BusyStateActivity.cancel();
        }
        else
        {
        	BusyStateActivity.stop();
        }
    }
    
	private static long addFileToDB(JSONObject _jNode, PackSpec _Pack)
	{
		JSONMessagePayload      messagePayload = new JSONMessagePayload(_jNode);
		String                  strCmd;
		
		long            nFileSize       = 0;
		
		//get next attribute from the responseJson
		strCmd = messagePayload.getPayloadStringValue(CMD_COMMAND);
		
		if ( CMD_COMMAND_SQL.equals(strCmd) )
		{
			SQLDBManager.executeSQL(
					messagePayload.getPayloadStringValue(CMD_SQL_BODY));
		}
		else
		{
			FileSpec fs = new FileSpec();
			
			fs.Command      = strCmd;
			fs.Overwrite    = messagePayload.getPayloadBooleanValue(CMD_OVERWRITE);
			fs.Source       = messagePayload.getPayloadStringValue(CMD_SOURCE);
			fs.CRC          = messagePayload.getPayloadLongValue("crc");
			fs.Unzip        = (messagePayload.getPayloadIntValue("unzip") == 0) ? false : true;
			fs.Size         = messagePayload.getPayloadLongValue("size");

			Mock_FilesDB.Tables.Files.put(
					messagePayload.getPayloadStringValue(CMD_DESTINATION) ,
					fs);
			
			_Pack.Files.add(messagePayload.getPayloadStringValue(CMD_DESTINATION));
			
			nFileSize = fs.Size;
		}
		
		return nFileSize;
	}

	private static void updateDB_JSONUpdate(JSONObject _jNode) throws JSONException
    {
		m_nTotalSize = 0;
		m_bNoMemory = false;//each check looks for room afresh
		
		JSONObject nav = _jNode.getJSONObject(UPD_UPDATE);
		JSONArray file = nav.getJSONArray("file");
		JSONArray pack = nav.getJSONArray(UPD_PACK);
		
		
		setConfigValue(UPD_APPVER, nav.getString(UPD_APPVER));
	
		PackSpec ps;
		
		// Single file updates to go into the dummy pack
		ps = new PackSpec();
		ps.Version = 0;
		
		long nFileSize = 0;
		for(int l=0; l<file.length(); l++)
        {
			nFileSize = addFileToDB(file.getJSONObject(l), ps);

			m_nTotalSize += nFileSize;
        }
		
		Mock_FilesDB.Tables.Packs.put("null", ps);
		
		int nTotalItems = 0;
		
		nTotalItems += ps.Files.size();
		
		UtilLog.i("Pack Length", pack.length()+"");
		
		// Loop through the Pack nodes
		for (int j=0; j<pack.length(); j++)
		{
			nFileSize = 0;
			// The Json object for this Pack
			JSONObject packItem = pack.getJSONObject(j);
			
			ps = new PackSpec();
			ps.Version = Integer.parseInt(packItem.getString(UPD_PACK_VERSION));
			
			// Json array of file parameters
			JSONArray fileItems = packItem.getJSONArray("file");
			
			// Now loop through the file nodes for this Pack
			for(int k=0;k<fileItems.length();k++)
			{
				nFileSize = addFileToDB(fileItems.getJSONObject(k), ps);
				m_nTotalSize += nFileSize;
				UtilLog.i("File SIZE ("+j+" , "+k+")", fileItems.getJSONObject(k).toString()+" , "+ps.toString()+" , "+nFileSize);
			}
			Mock_FilesDB.Tables.Packs.put(packItem.getString(UPD_PACK_NAME), ps);
			
			nTotalItems += ps.Files.size();
		}
		
		
		String sdState = Environment.getExternalStorageState();
		long extSize = 0;
		String ext = "";
		
		//if a state mount was reported
		if(sdState.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
		{
			ext = Environment.getExternalStorageDirectory().getPath();
			StatFs extStat = new StatFs(ext);
			extSize = extStat.getAvailableBlocks() * (long)extStat.getBlockSize();
		}
		
		String tmp = m_pMainActivity.getFilesDir().getPath();
		StatFs tempStat = new StatFs(tmp);

		
		long tempSize = tempStat.getAvailableBlocks() * (long)tempStat.getBlockSize();

		//set temp directory, try to the internal directory, or external directory
		if(tempSize > m_nTotalSize)
		{
			m_pTempDirectoryName = m_pInternalDirectory;
		}
		else if (extSize > m_nTotalSize)
		{
			m_pTempDirectoryName = ext;
		}
		else
		{
			m_bNoMemory = true;
		}
		
		m_pTempDirectoryName += "/temp";

		UtilLog.i("TMP DIR", m_pTempDirectoryName);
		UtilLog.i("TMP Size", m_nTotalSize+"");

		if(m_nTotalSize > 0)
		{
			m_bUpdateAvailable = true;
		}
    }
	
	private static String getConfigValue(String strKey)
	{
	    if ( m_pDMConfig.loadDataFilePrivate(m_pMainActivity, "LiveTuningDM.CFG") )
	    {
	        HashMap<String, String> map;

	        map = m_pDMConfig.readHash();
	        if ( map != null )
	        {
	            return map.get(strKey);
	        }
	    }

	    return null;
	}
	private static Hashtable<String, String> getStoredFiles()
	{
		Hashtable<String,String> files = new Hashtable<String, String>();

		//add the nodes containing the stored file path and CRC
		String appver = getConfigValue(UPD_APPVER);
		
		String json = SQLDBManager.generateFileStringJSON();
		
		files.put("json",json);
		
		files.put("appver",appver+"");
		files.put("trigger",strTrigger);
		
		return files;
	}
	
	//set new value in local storage for key key
	private static void setConfigValue(String strKey, String strValue)
    {
        m_pDMConfig.loadDataFilePrivate(m_pMainActivity, "LiveTuningDM.CFG");

        HashMap<String, String> map = m_pDMConfig.readHash();
        if ( map == null )
        {
            map = new HashMap<String, String>();
            m_pDMConfig.writeHash(map);
        }
        map.put(strKey, strValue);
        try
        {
            m_pDMConfig.saveDataFile();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
	
	public static void startBusyState()
	{
    	BusyStateHandler.post(new Runnable() {
				
				@Override
				public void run() {
					
					BusyStateActivity.init(m_nOrientation,
					                       m_strTitle,
					                       m_strInfoText,
					                       m_strActionText,
					                       m_busyInfo);
					m_bStarted = true;
					BusyStateActivity.startBusyActivity( m_pMainActivity );
			        BusyStateActivity.setListener(new BusyStateListener() {

						@Override
						public void onCancel()
						{
				    		BusyStateActivity.cancel();
				        	
				        	if((m_pDMServiceThread != null) && (m_pDMServiceThread.isAlive()))
				            {
				            	bAlive = false;
				            }
				            
							
						}

						@Override
						public void onClose()
						{

			            	if(BusyStateActivity.m_bCancelPressed)
			            	{
								if( listener != null )
								{
									listener.onFailed(m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir));
								}
			            	}
			            	stop();
			            	UtilLog.i("START_UPDATE", m_bStarted+" , "+m_bUpdating);
			            	m_bStarted = true;//used to indicate the process is finished
			                m_bUpdating = false;
			                BusyStateActivity.stop();
			            	
						}
			        });
				}
			});
		
	}
	
	public static void stopBusyState()
	{
		BusyStateActivity.stop();
	}
	
	/**
     * 
     * return the relative path of the active live tuning directory
     * 
     * @return
     */
	public static String getDownloadDirRelativePath()
	{
		return getConfigValue(SAVE_DIR_NLT);
	}

        
    /**
     * 
     * return the absolute path of the active live tuning directory
     * 
     * @return
     */
    public static String getDownloadDirAbsolutePath()
    {
		return m_pLiveDirectoryName;
	}

    
    public static String getTempDirAbsolutePath()
    {
		return m_pTempDirectoryName;
	}
    
    public static void stop()
    {

		bAlive = false;
	}
	
	/**
	 * Set the global timeout
	 * @param nTimeout the timeout in milliseconds.
	 */
	public static void setGlobalTimeout( int nTimeout )
	{
		m_nGlobalTimeout = nTimeout;
	}
	
	private static void reset()
	{
		m_pDMConfig = null;

		if( m_pHTTPWebConn != null )
		{
			m_pHTTPWebConn.stopConnection();
		}
		
		
		bAlive = true;
		m_bUpdating = false;
		m_nTotalSize = 0;
		m_nTotalUnzippedSize = 0;
		m_nCurrentSize = 0;
		m_nIcon = -1;
		
	}
	
	static public void setListener(LiveTuningUpdateListener _listener){
        listener = _listener;
    }

    
    static public void setBusyStateProps( int _nOrientation,
                                          String _strTitle,
                                          String _strActionText,
                                          boolean _bShowNoConnectivity,
                                          BusyStateActivity.BusyStateConfigInfo bConfig )
    {
    	 m_nOrientation   = _nOrientation;
         m_strTitle       = _strTitle;
         m_strInfoText    = "NLT_DOWNLOAD";//translated in BusyStateActivity
         m_strActionText  = _strActionText;
         m_bShowNoConnectivity = _bShowNoConnectivity;
         m_busyInfo       = bConfig;

         //if there should not be any busy state displayed
         if(!m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir))
         {
        	  m_strInfoText = "NLT_UPDATE_CHECK";
        	  BusyStateActivity.setState(BusyStateActivity.eNLTStates.CHECK_UPDATES);
         }
               
         BusyStateActivity.init(m_nOrientation, m_strTitle,
                            m_strInfoText, m_strActionText , m_busyInfo);
         
    }
    
    static public void setWifiThreshold(long _nLimit)
    {
    	m_WifiThreshold = _nLimit;
    }
    
    static public void resumeAfterNLT()
    {
    	m_bUpdateAvailable = false;
    }
    
    static void pauseDownload()
    {
    	m_pHTTPWebConn.pauseConnection();
    }
    
    static void resumeDownload()
    {
    	m_pHTTPWebConn.resumeConnection();
    }
    
    public static String getLiveDirName()
    {
    	return m_pLiveDir;
    }
    
    private static boolean executeDB_JSONInstall()
	{
		String absPath;
		//fs used for simple force delete operations and commands
		FileSpec fs;
		//file object is used for generic commands and destination path
		File f;
		long crc;
		
		//if update was not cancelled because there is not enough space
		if(!m_bNoMemory)
		{
			
			//install files not in Packs
			for ( String fn : Mock_FilesDB.Tables.Packs.get("null").Files )
			{
				//stop the installation process if the service was stopped
				if(!bAlive)
				{
					return false;
				}

				
				fs = Mock_FilesDB.Tables.Files.get(fn);
				//create file object for the destination
				f = UniteFiles.createFile(m_pMainActivity,fn, UniteFiles.LIVE_TUNING);
				absPath = f.getName();
				
				if ( f.getAbsolutePath().contains( m_pTempDirectoryName ) )
				{
					absPath = f.getAbsolutePath().substring( (m_pTempDirectoryName).length() );
				}

				if ( CMD_COMMAND_COPY.equalsIgnoreCase( fs.Command ) )
				{
					crc = SQLDBManager.getFilesDB_FileCRC(fn, null);
					//if no file stored or overwrite is requested
					if((!f.exists() || fs.Overwrite) && (crc != fs.CRC))
					{
						//if file needs unzipping
						if ( fs.Unzip )
						{

							Decompress unzipFile = new Decompress(
									/*archive absolute path*/getTempDirAbsolutePath() + "/" + absPath ,
									/*destination absolute path*/f.getParent());
						//set listener to report the unzipping progress
							unzipFile.setListener(new DecompressListener() {
								
								@Override
								public void onProgressChanged(byte[] buffer, int readSize, long totalReadSize) {
									
									m_nCurrentSize += readSize;
									BusyStateActivity.setCurrentProgress(m_nCurrentSize);
									
								}
							});
						
                        //unzip file
							if(!unzipFile.unzip())
							{
								return false;
							}
						}//if no unzipping is needed
						else
						{
							copyFromTemp(absPath, f);
						}
						//delete temporary file
						File tempF = UniteFiles.createFile(m_pMainActivity,absPath, UniteFiles.LIVE_TUNING_TEMP);
						UniteFiles.deleteFileOrDeleteOnExit(tempF);
						//update the DB
						SQLDBManager.updateFilesTable(fn, null, fs.CRC);
					}
				}
				else if ( CMD_COMMAND_DEL.equalsIgnoreCase( fs.Command ) )
				{
					UniteFiles.deleteFileOrDeleteOnExit(f);
					SQLDBManager.deleteFromFilesTable(fn, null);
				}
			}
			
			//get a reference to the pack names
			Iterator<String> ipn = Mock_FilesDB.Tables.Packs.keySet().iterator();
			//reset current size for unzipping progressbar
			m_nCurrentSize = 0;
			//start unzipping and process files in packs
			if( m_nTotalUnzippedSize > 0 )
				BusyStateActivity.startProgress(false);//then start unzipping progress

			BusyStateActivity.setMaxProgress(m_nTotalUnzippedSize);
			while ( ipn.hasNext() )
			{
				String pn  = ipn.next();
				if ( "null".equals(pn) )
					continue;//the dummy pack's files were installed above
				PackSpec p = Mock_FilesDB.Tables.Packs.get(pn);
				//install/update CRC files
				PackSpec installedPackSpec = SQLDBManager.getPacksTable_PackSpec(pn);
				
				int nInstalledVersion;
				
				if ( installedPackSpec == null )
				{
					nInstalledVersion = -1;
				}
				else
				{
					nInstalledVersion = installedPackSpec.Version;
				}
				
				if ( p.Version > nInstalledVersion )
				{
					SQLDBManager.updatePacksTable(pn, -1);
					
					UtilLog.d(TAG, "Updating pack " + pn + " to version " + p.Version);

					for ( String fn : p.Files )
					{
						if(!bAlive)
						{
							return false;
						}
						UtilLog.d(TAG, "SUCCESS! ->Pack " + pn + ", filename = " + fn);
						
						fs = Mock_FilesDB.Tables.Files.get(fn);
						
						f = UniteFiles.createFile(m_pMainActivity,fn, UniteFiles.LIVE_TUNING);
						absPath = f.getName();
						if ( f.getAbsolutePath().contains( m_pTempDirectoryName ) )
						{
							absPath = f.getAbsolutePath().substring( (m_pTempDirectoryName).length() );
						}
						if ( CMD_COMMAND_COPY.equalsIgnoreCase( fs.Command ))
						{
							//if no file stored or overwrite is requested
							if((!f.exists() || fs.Overwrite))
							{
								if ( fs.Unzip )
								{

									Decompress unzipFile = new Decompress(
											/*archive absolute path*/getTempDirAbsolutePath() + "/" + absPath ,
											/*destination absolute path*/f.getParent());

									unzipFile.setListener(new DecompressListener() {

										@Override
										public void onProgressChanged(byte[] buffer, int readSize, long totalReadSize) {

											m_nCurrentSize += readSize;
											BusyStateActivity.setCurrentProgress(m_nCurrentSize);
										}
									});

									if(!unzipFile.unzip())
									{
										return false;
									}
								}
								else
								{
									m_nCurrentSize += fs.Size;
									BusyStateActivity.setCurrentProgress(m_nCurrentSize);
									copyFromTemp(absPath, f);
								}

								File tempF = UniteFiles.createFile(m_pMainActivity,absPath, UniteFiles.LIVE_TUNING_TEMP);
								UniteFiles.deleteFileOrDeleteOnExit(tempF);
								SQLDBManager.updateFilesTable(fn, pn, fs.CRC);
							}//end if - create or overwrite
						}//end if - COPY
						else if ( CMD_COMMAND_DEL.equalsIgnoreCase( fs.Command ) )
						{
							UniteFiles.deleteFileOrDeleteOnExit(f);
							SQLDBManager.deleteFromFilesTable(fn, pn);
						}
					}
					//update DB
					SQLDBManager.updatePacksTable(pn, p.Version);
				}
				else
				{
					UtilLog.d(TAG, "Pack " + pn + " is up to date.");
				}
			}

			if( getConfigValue(SAVE_DIR_NLT).equalsIgnoreCase(m_pLiveDir) )
			{
				//store the chosen live directory name
				setConfigValue(SAVE_DIR_NLT, m_pLiveDirectoryName);
			}
			//remove the dummy pack
			Mock_FilesDB.Tables.Packs.remove("null");
			
			
			return true;
			
		}

		return true;//since no files were handled, no error occurred
	}



    private static void copyFromTemp(String absPath, File destination)
	{
    	InputStream s= null;
		OutputStream os = null;
        try
		{
            //get input stream from the temporary file
			s = UniteFiles.createFileInputStream(m_pMainActivity, absPath, UniteFiles.LIVE_TUNING_TEMP);

			os = new FileOutputStream(destination, false);
			byte[] buf = new byte[1024];

			int nRead;

			//write to the destination
			while ( (nRead = s.read(buf)) > 0 )
			{
				os.write(buf, 0, nRead);
			}
			s.close();
			os.close();

		}
		catch (Exception e)
		{
			try {
				if(s != null)
				{
					s.close();
				}
				
				if(os != null)
				{
					os.close();
					
					UniteFiles.deleteFileOrDeleteOnExit(destination);
				}
				liveTunerError("NLT_UPDATE_ERROR");
				
			} catch (Exception eClose) {
				liveTunerError("NLT_UPDATE_ERROR");
			}
		}
	}
	private static boolean downloadToTemp(String srcURL, String destinationPath, long newCRC, long destSize)
	{
		//create the file to download the data to.
		FileOutputStream f;
		try
		{
			UtilLog.i("Dest", destinationPath);
			f = UniteFiles.createFileOutputStream(m_pMainActivity,destinationPath, UniteFiles.LIVE_TUNING_TEMP,false);
			
		} catch (FileNotFoundException e) {
			liveTunerError("NLT_DOWNLOAD_ERROR");
			return false;
		}
		
		if( f == null )
		{
			liveTunerError("NLT_DOWNLOAD_ERROR");
		}
		else
		{
			m_pHTTPWebConn.addUniteInitHeader();
			m_pHTTPWebConn.enableEncryption(false);
			m_pHTTPWebConn.downloadFile( srcURL, f, destSize );
			m_pHTTPWebConn.waitForServerResponse(-1);
			//check if connection generated an error and CRC match
			if( m_pHTTPWebConn.getError() == -1 && m_pHTTPWebConn.getLastCrc() == newCRC)
			{
				return true;
			}
			
		}
		return false;
	}
	private static boolean executeDB_JSONDownload()
	{
		boolean success;

		String absPath;
		FileSpec fs;
		File f;
		long crc;
		boolean unzip;

		//get total unzipped size
		m_nTotalUnzippedSize = 0;


		//get files from the 'null' pack
		for ( String fn : Mock_FilesDB.Tables.Packs.get("null").Files )
		{
			if(!bAlive)
			{
				return false;
			}
			fs = Mock_FilesDB.Tables.Files.get(fn);

			f = UniteFiles.createFile(m_pMainActivity,fn, UniteFiles.LIVE_TUNING);
			absPath = f.getName();
			//if temp directory is in this file, remove it
			if ( f.getAbsolutePath().contains(m_pTempDirectoryName) )
			{
				absPath = f.getAbsolutePath().substring((m_pTempDirectoryName).length());
			}
			if ( CMD_COMMAND_COPY.equalsIgnoreCase( fs.Command ))
			{
				crc = SQLDBManager.getFilesDB_FileCRC(fn, null);
				//if file exists and overwrite is false, then don't download
				if(f.exists() && !fs.Overwrite)
				{
					continue;
				}
				//if the stored crc is the same
				if(crc == fs.CRC)
				{
					continue;
				}

				unzip = fs.Unzip;

				//a failed download of a single file fails the update
				if(!downloadToTemp( fs.Source,
								f.getName(),
								fs.CRC,
								/* size used for memory free space check */
								fs.Size))
				{
					return false;
				}

				if(unzip)
				{
					Decompress unzipFile = new Decompress(
							/*archive absolute path*/getTempDirAbsolutePath() + "/" + absPath ,
							/*destination absolute path*/f.getParent());

                    //get unzipped total size
					m_nTotalUnzippedSize += unzipFile.getUncompressedTotalSize();
				}
				else
				{
					m_nTotalUnzippedSize += fs.Size;
				}

			}
		}

		//get a reference to the pack names
		Iterator<String> ipn = Mock_FilesDB.Tables.Packs.keySet().iterator();
		success = true;
		while ( ipn.hasNext() )
		{
			if(!bAlive)
			{
				return false;
			}
			String pn  = ipn.next();
			if ( "null".equals(pn) )
				continue;//the dummy pack's files were downloaded above
			PackSpec p = Mock_FilesDB.Tables.Packs.get(pn);
			PackSpec installedPackSpec = SQLDBManager.getPacksTable_PackSpec(pn);
			int nInstalledVersion;


			if ( installedPackSpec == null )
			{
				nInstalledVersion = -1;
			}
			else
			{
				nInstalledVersion = installedPackSpec.Version;
			}

			if ( p.Version > nInstalledVersion )
			{
				SQLDBManager.updatePacksTable(pn, -1);

				UtilLog.d(TAG, "Updating pack " + pn + " to version " + p.Version);

				for ( String fn : p.Files )
				{
					UtilLog.i("pack + file", "Pack " + pn + ", filename = " + fn);
					if(!bAlive)
					{
						return false;
					}

					UtilLog.d(TAG, "Pack " + pn + ", filename = " + fn);

					fs = Mock_FilesDB.Tables.Files.get(fn);	

					f = UniteFiles.createFile(m_pMainActivity,fn, UniteFiles.LIVE_TUNING);

					if ( CMD_COMMAND_COPY.equalsIgnoreCase( fs.Command ))
					{
						//if file exists and overwrite is false, then skip
						if(f.exists() && !fs.Overwrite)
						{
							success |= true;
							continue;
						}

						absPath = fn;

						success &=
								downloadToTemp( fs.Source,
										absPath,
										fs.CRC,
                                        /* size used for memory free space check */
										fs.Size );


						if(success)
						{
							unzip = fs.Unzip;
							//if file has unzip set, then get unzipped size, else used downloaded size
							if(unzip)
							{

								String absName = f.getName();
								if ( f.getAbsolutePath().contains(m_pTempDirectoryName) )
								{
									absName = f.getAbsolutePath().substring((m_pTempDirectoryName).length());
								}
								String valPath = getTempDirAbsolutePath() + "/" + absName;
								//get zipped file reader
								Decompress unzipFile = new Decompress(
										/*archive absolute path*/valPath ,
										/*destination absolute path*/f.getParent());

								m_nTotalUnzippedSize += unzipFile.getUncompressedTotalSize();
							}
							else
							{
								m_nTotalUnzippedSize += fs.Size;
							}
						}

					}
				}
				UtilLog.i("UNZIPPED SIZE", m_nTotalUnzippedSize+"");
				UtilLog.d(TAG, "packSuccess: " + success);
			}
			else
			{
				UtilLog.d(TAG, "Pack " + pn + " is up to date.");
			}

		}

		return success;
	}
	private static boolean executeDB_JSONUpdate()
	{
		boolean success = true;
		
		if(!m_bUpdateAvailable)
		{
			success = true;
		}
		else if(executeDB_JSONDownload())
		{
			if(m_nTotalUnzippedSize <= 0)
			{
				success = true;
			}
			else
			{
				String sdState = Environment.getExternalStorageState();
				long extSize = 0;
				UtilLog.i("SDCARD STATE", sdState);
				if(sdState.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
				{
					String ext = Environment.getExternalStorageDirectory().getPath();
					UtilLog.i("EXTERNAL STORAGE", ext);
					StatFs extStat = new StatFs(ext);
					extSize = extStat.getAvailableBlocks() * (long)extStat.getBlockSize();
					UtilLog.i("EXTERNAL SIZE", ""+extSize);
				}
				//get phone memory
				String tmp = m_pMainActivity.getFilesDir().getPath();
				StatFs tempStat = new StatFs(tmp);
				
				long tempSize = tempStat.getAvailableBlocks() * (long)tempStat.getBlockSize();
				UtilLog.i("INTERNAL SIZE", tempSize+"");
				
				//if update is mandatory
				if(m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir))
				{
					int locationFlag = 0;
					//if is enough space on SDCARD
					if(extSize > m_nTotalUnzippedSize)
					{
						locationFlag += 1;
						m_pLiveDirectoryName = m_pExternalDirectory;
					}
					//if is enough memory on the phone
					if(tempSize > m_nTotalUnzippedSize)
					{
						locationFlag += 2;
						m_pLiveDirectoryName = m_pInternalDirectory;
					}
					//if there is not enough space
					if(locationFlag == 0)
					{
						m_bNoMemory = true;
						return false;
					}
					//if there is enough space on both locations
					else if(locationFlag == 3)
					{
						//prompt for location
						BusyStateActivity.locationSet = 0;
						BusyStateActivity.startChooseLocation(m_nTotalUnzippedSize, tempSize, extSize);
						while(BusyStateActivity.locationSet == 0){}
						
						if(BusyStateActivity.locationSet == 1)
						{
							m_pLiveDirectoryName = m_pInternalDirectory;
						}
						else
						{
							m_pLiveDirectoryName = m_pExternalDirectory;
						}
					}
					setConfigValue(SAVE_DIR_NLT, m_pLiveDirectoryName);
				}
				else
				{
					//if there is not enough space on SD CARD
					if(m_pLiveDirectoryName.equalsIgnoreCase(m_pExternalDirectory) && extSize <= m_nTotalUnzippedSize)
					{
						m_bNoMemory = true;
					}
					
					//if there is not enough space on the phone
					if(m_pLiveDirectoryName.equalsIgnoreCase(m_pInternalDirectory) && tempSize <= m_nTotalUnzippedSize)
					{
						m_bNoMemory = true;
					}
				}
				//actually install from TEMP
				success = executeDB_JSONInstall();
			}
		}
		else//files were not downloaded
		{
			success = false;
		}
		
		return success;
	}
	
	private static void liveTunerError(String messageKey)
    {
        if (listener != null)
        {
            listener.onFailed(m_pLiveDirectoryName.equalsIgnoreCase(m_pLiveDir));
            waitForLiveTuneErrorDialog = true;
            BusyStateActivity.showCustomErrorDialog(
                    LocalizedStringManager.getLocalizedString(messageKey),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    waitForLiveTuneErrorDialog = false;
                    BusyStateActivity.stop();
                }
            });
            
            while (waitForLiveTuneErrorDialog);
        }
    }
}
