package com.Nornetia.Android;

import android.app.Activity;

/**
 * The game activity's base class: the Activity that ClawActivity builds on.
 */
public class ClawActivityBase extends Activity
{
}
