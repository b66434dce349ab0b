/*
 * A callback with no arguments that gives back a boolean from invoke.
 */
package com.zenlelor.nusdk.core;

public interface NuBooleanCallBack
{
	boolean invoke();
}
