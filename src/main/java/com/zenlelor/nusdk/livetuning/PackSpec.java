package com.zenlelor.nusdk.livetuning;

import java.util.ArrayList;

/**
 * A live-tuning pack: its version and the files it holds.
 */
class PackSpec
{
	int Version;
	ArrayList<String> Files = new ArrayList<String>();

	@Override
	public String toString()
	{
		return "version " + Version + ", files " + Files;
	}
}
