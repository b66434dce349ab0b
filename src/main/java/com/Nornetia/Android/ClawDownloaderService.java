package com.Nornetia.Android;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The expansion-file download service that ClawActivity hands to the downloader library; its
 * licence key and salt come from ClawConfig.
 */
public class ClawDownloaderService extends DownloaderService
{
	@Override
	public String getPublicKey()
	{
		return ClawConfig.getLicenseKey();
	}

	@Override
	public byte[] getSALT()
	{
		return ClawConfig.mLicenseSalt;
	}
}
