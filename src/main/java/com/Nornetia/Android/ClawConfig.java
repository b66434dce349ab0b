/*
 * Groups the static switches and resource names shared by the other classes. It covers the OpenGL
 * ES version the renderer checks, whether OnStartup gathers account names, the license settings,
 * and the layout, view and string resource names used by a download screen. The dl methods each
 * return one resource name.
 */
package com.Nornetia.Android;

public class ClawConfig
{
	/**
	 * License checking is switched off here.
	 */
	public static final boolean mLicenseCheck = false;
	
	//GLES configuration
	public static int GL_ES1 = 1;
	public static int GL_ES2 = 2;
	/**
	 * ClawRenderer applies its ES1-only perspective hint only when this equals GL_ES1.
	 */
	public static int mGl = GL_ES1;

	/**
	 * When true, OnStartup collects Google account names and, if there are none, adds a generated
	 * player name.
	 */
	public static boolean mGetAccounts = true;
	
	public static boolean mNativeActivity = false;
	
    public static final byte[] mLicenseSalt = new byte[1];

	public static String getLicenseKey()
	{
		return "LICENSE_PUBLIC_KEY_PLACEHOLDER";
	}	
	
	// PLEASE CHECK THESE RESOURCES AND OVERRIDE WITH APP-SPECIFIC RESOURCES FROM APP WORKSPACE IF NECESSARY
	public static final String dlMainLayout() { return "main"; };
	public static final String dlStatusText() { return "statusText"; };
	public static final String dlProgressAsFraction() { return "progressAsFraction"; };
	public static final String dlProgressAsPercentage() { return "progressAsPercentage"; };
	public static final String dlProgressAverageSpeed() { return "progressAverageSpeed"; };
	public static final String dlProgressTimeRemaining() { return "progressTimeRemaining"; };
	public static final String dlDownloaderDashboard() { return "downloaderDashboard"; };
	public static final String dlApproveCellular() { return "approveCellular"; };
	public static final String dlPauseButton() { return "pauseButton"; };
	public static final String dlWifiSettingsButton() { return "wifiSettingsButton"; };
	public static final String dlProgressBar() { return "progressBar"; };
	public static final String dlResumeOverCellular() { return "resumeOverCellular"; };
	public static final String dlTextButtonResume() { return "text_button_resume"; };
	public static final String dlTextButtonPause() { return "text_button_pause"; };
	public static final String dlKBps() { return "kilobytes_per_second"; };
	public static final String dlTimeRemaining() { return "time_remaining"; };
}
