/*
 * A callback with no arguments and no result, run through invoke.
 */
package com.zenlelor.nusdk.core;

public interface NuCallBack
{
	void invoke();
}
