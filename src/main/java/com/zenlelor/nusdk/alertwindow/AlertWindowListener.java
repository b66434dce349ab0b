package com.zenlelor.nusdk.alertwindow;

/**
 * The game's listener for the alert window.
 */
public interface AlertWindowListener
{
	void onAlertVisibilityChanged(boolean hasAlerts);

	void onInGameActionReceived(String pGameAction);
}
