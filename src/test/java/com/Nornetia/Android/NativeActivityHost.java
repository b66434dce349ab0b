package com.Nornetia.Android;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part that Robolectric lacks: NativeActivity's own loading of the native code, which
 * needs a device's class loader. The activity is created as an Activity; the engine's library is
 * the one ClawNativeActivity loads itself.
 */
@Implements(NativeActivity.class)
public class NativeActivityHost extends ShadowActivity
{
	@RealObject
	private NativeActivity mReal;

	@Implementation
	protected void onCreate(Bundle savedInstanceState)
	{
		reflector(ActivityReflector.class, mReal).onCreate(savedInstanceState);
	}

	@ForType(Activity.class)
	interface ActivityReflector
	{
		@Direct
		void onCreate(Bundle savedInstanceState);
	}
}
