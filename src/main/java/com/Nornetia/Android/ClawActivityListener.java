package com.Nornetia.Android;

import android.content.Intent;

/**
 * Receives the activity results that ClawActivityCommon.DispatchActivityResult hands on.
 */
public interface ClawActivityListener
{
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
