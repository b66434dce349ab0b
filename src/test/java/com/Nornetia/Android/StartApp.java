/*
 * Runs the game once in Robolectric and prints a report instead of asserting. The report holds the
 * view tree under the content view, the engine calls logged since the mark and the requests the
 * server received. Starting the activity begins NuCore's initialisation, which the test polls for
 * before printing.
 */
package com.Nornetia.Android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.zenlelor.nusdk.core.NuCore;

import stubs.unite.UniteServer;

/**
 * The README's start command: starts ClawActivity in Robolectric as Android would, with the engine
 * and the maker's server stand-ins, and prints what the screen holds, what reached the engine and
 * what reached the server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws InterruptedException
	{
		// Reading Game.SERVER first triggers Game's static initialisation. That starts the server
		// and sets nusdk.sdr before the activity loads NuCore.
		UniteServer server = Game.SERVER;
		EngineLog.mark();
		Activity activity = Robolectric.buildActivity(ClawActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Polls every 100 ms for at most 100 tries, about ten seconds. It then prints whatever has
		// arrived, even if initialisation never succeeded.
		for (int i = 0; i < 100 && !NuCore.isInitSuccessfull(); i++)
		{
			Thread.sleep(100);
		}

		System.out.println("== Screen ==");
		print(activity.findViewById(android.R.id.content), "");
		System.out.println("== Engine calls ==");
		for (String call : EngineLog.calls())
		{
			System.out.println(call);
		}
		System.out.println("== Maker's server (session " + NuCore.getSessionId() + ") ==");
		for (UniteServer.Request request : server.received())
		{
			System.out.println(request);
		}
	}

	/**
	 * Prints one line per view, indented two spaces per level. Each line holds the class name, the
	 * resource entry name when the view has an id, quoted text for text views, and "(gone)" or
	 * "(invisible)" when the view is not visible. It then recurses into the children in order.
	 */
	static void print(View view, String indent)
	{
		String line = indent + view.getClass().getSimpleName();
		if (view.getId() != View.NO_ID && view.getResources() != null)
		{
			line += " #" + view.getResources().getResourceEntryName(view.getId());
		}
		if (view instanceof TextView)
		{
			line += " \"" + ((TextView) view).getText() + "\"";
		}
		if (view.getVisibility() != View.VISIBLE)
		{
			line += view.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
		}
		System.out.println(line);
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
