/*
 * Handles the buttons of the quit dialog from AndroidPlatform.ExitApplication: Yes kills the app's
 * own process, and No only closes the dialog.
 */
package com.norlania;

import android.content.DialogInterface;

import com.Nornetia.Android.ClawActivityCommon;

class AndroidPlatformDialogListener implements DialogInterface.OnClickListener {
  public void onClick(DialogInterface dialog, int which) {
    // Drops the static reference that ExitApplication stored, whichever button was clicked.
    AndroidPlatform.s_dialogListener = null;
    switch (which) {
       case DialogInterface.BUTTON_POSITIVE:
          // Yes button clicked
          android.os.Process.killProcess(android.os.Process.myPid());
          ClawActivityCommon.mActivity.finish();
          break;

       case DialogInterface.BUTTON_NEGATIVE:
          // No button clicked
          break;
    }
 }
}
