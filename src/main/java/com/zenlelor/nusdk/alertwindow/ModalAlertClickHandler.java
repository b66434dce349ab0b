/*
 * Turns the single button callback of DialogInterface into three abstract methods, one for each
 * button, so a subclass must supply all three.
 */
package com.zenlelor.nusdk.alertwindow;

import android.content.DialogInterface;

/**
 * A modal alert's button listener: each button goes to its own method.
 */
public abstract class ModalAlertClickHandler implements DialogInterface.OnClickListener
{
	public abstract void onModalPositive(DialogInterface di);

	public abstract void onModalNegative(DialogInterface di);

	public abstract void onModalNeutral(DialogInterface di);

	public void onClick(DialogInterface di, int which)
	{
		// Any other value, such as a list item's index, calls none of the three.
		switch (which)
		{
			case DialogInterface.BUTTON_POSITIVE:
				onModalPositive(di);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				onModalNegative(di);
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				onModalNeutral(di);
				break;
		}
	}
}
