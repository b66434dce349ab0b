package com.zenlelor.nusdk.alertwindow;

import static com.Nornetia.Android.Game.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Nornetia.Android.AppConfig;
import com.Nornetia.Android.ClawActivity;
import com.Nornetia.Android.ClawActivityCommon;
import com.Nornetia.Android.EngineLog;
import com.Nornetia.Android.Game;
import com.Nornetia.Android.NUSDKManager;
import com.zenlelor.nusdk.core.NuCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.unite.UniteServer;

@RunWith(RobolectricTestRunner.class)
public class AlertWindowTest
{
	static final UniteServer SERVER = Game.SERVER;

	/** A Nook build started as Android starts it, its NuCore session open. */
	static ClawActivity startNookBuild()
	{
		int sessions = SERVER.sessions().size();
		Game.reset();
		AppConfig.buildType = AppConfig.BUILD_TYPE_NOOK;
		ClawActivity game = Robolectric.buildActivity(ClawActivity.class).setup().get();
		Game.surfaceCreated();
		await(() -> SERVER.sessions().size() > sessions && SERVER.sessions().get(sessions).equals(NuCore.getSessionId()));
		return game;
	}

	/** The views of a type in a view's tree. */
	static <T extends View> List<T> all(Class<T> type, View view, List<T> found)
	{
		if (type.isInstance(view))
		{
			found.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			all(type, ((ViewGroup) view).getChildAt(i), found);
		}
		return found;
	}

	static <T extends View> T find(Class<T> type)
	{
		List<T> found = all(type, ClawActivityCommon.mLayout, new ArrayList<T>());
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The alert's WebView once it has been given the page at this URL or holding this text, told
	 * that the page has loaded, as the WebView tells it.
	 */
	static WebView loaded(String page)
	{
		await(() -> find(WebView.class) != null && (page.equals(shadowOf(find(WebView.class)).getLastLoadedUrl())
				|| shadowOf(find(WebView.class)).getLastLoadData() != null && shadowOf(find(WebView.class)).getLastLoadData().data.contains(page)));
		WebView web = find(WebView.class);
		shadowOf(web).getWebViewClient().onPageFinished(web, "");
		assertTrue(web.isShown());
		// The alert layout's loading view, beside the box and its close button, has gone.
		assertFalse(((ViewGroup) web.getParent()).getChildAt(2).isShown());
		return web;
	}

	static void back(ClawActivity game)
	{
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** The next test starts from a Google build's process state, the server from its first list. */
	@After
	public void googleBuild()
	{
		AppConfig.buildType = AppConfig.BUILD_TYPE_GOOGLE;
		SERVER.alertList("alerts");
	}

	@Test
	public void alertsShowInTurnAndBackReachesThemBeforeTheGame()
	{
		ClawActivity game = startNookBuild();
		SERVER.alertList("alerts");
		NUSDKManager.JShowAlertWindow();
		// The game's listener is set as the list is asked for; a listener of the test's own takes its place.
		shadowOf(Looper.getMainLooper()).idle();
		final List<String> actions = new CopyOnWriteArrayList<String>();
		AlertWindow.setInGameActionListener(new AlertWindowListener()
		{
			public void onAlertVisibilityChanged(boolean hasAlerts)
			{
			}

			public void onInGameActionReceived(String action)
			{
				actions.add(action);
			}
		});

		// A timed tip without a close button goes once its page has loaded and its second is up.
		WebView web = loaded("Tip: tap a piece");
		Button close = (Button) ((ViewGroup) web.getParent()).getChildAt(1);
		assertFalse(close.isShown());
		loaded("50%25 off all level packs%3f");
		assertTrue(close.isShown());
		close.performClick();
		loaded(SERVER.url() + "alerts?file=news.html");
		assertTrue(close.isShown());
		back(game);
		// The modal's buttons, by type: 1 positive, 2 negative, 3 neutral; each closes it.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Game news", shadowOf(dialog).getTitle());
		assertEquals("Do you enjoy the game?", shadowOf(dialog).getMessage());
		assertEquals("Rate it", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		assertEquals("Never", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(() -> find(NAWMngView.class) != null);
		back(game);
		// The in-game action ends the list.
		await(() -> actions.size() > 0);
		assertEquals("OPEN_SHOP", actions.get(0));
		await(() -> !AlertWindow.isUpdating());

		// An empty list, then a server that is down (a network error).
		for (String list : new String[] { "none", null })
		{
			ShadowAlertDialog.reset();
			SERVER.alertList(list);
			NUSDKManager.JShowAlertWindow();
			await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Error", shadowOf(error).getTitle());
			assertEquals("There was a problem with your Internet Connection", shadowOf(error).getMessage());
			error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			await(() -> !AlertWindow.isUpdating() && !AlertWindow.alertWindowIsShown());
		}
		EngineLog.mark();
		back(game);
		EngineLog.await("ClawRenderer.nativeKeyEvent(1, 4)");
	}

	@Test
	public void moreGamesPanelListsTheGamesAndOpensTheirStorePages()
	{
		ClawActivity game = startNookBuild();
		SERVER.alertList("games");
		NUSDKManager.JShowAlertWindow();
		await(() -> find(NAWMngView.class) != null && images(find(NAWMngView.class)) == 3);
		Set<String> files = new HashSet<String>();
		for (UniteServer.Request request : SERVER.received("/alerts"))
		{
			files.add(request.params.get("file"));
		}
		assertTrue(files.containsAll(Arrays.asList("mng_header.png", "mng_row.png", "game_blocks.png", "game_jump.png")));
		NAWMngView panel = find(NAWMngView.class);
		// The frame: four edges and four corners, its last views.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = panel.getChildCount() - 8; i < panel.getChildCount(); i++)
		{
			ImageView piece = (ImageView) panel.getChildAt(i);
			assertTrue(((BitmapDrawable) piece.getDrawable()).getBitmap() != null && piece.getWidth() > 0 && piece.getHeight() > 0);
		}
		ListView list = all(ListView.class, panel, new ArrayList<ListView>()).get(0);
		assertEquals(2, list.getChildCount());
		TextView title = (TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(1);
		assertEquals("Block Builder", title.getText());
		assertEquals(0xFFCC3300, title.getCurrentTextColor());
		assertEquals("Fit the falling blocks", ((TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(2)).getText());
		assertEquals("Sky Hopper", ((TextView) ((ViewGroup) list.getChildAt(1)).getChildAt(1)).getText());

		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("market://details?id=com.vellafen.BlockBuilder", shadowOf(game).getNextStartedActivity().getDataString());
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent nook = shadowOf(game).getNextStartedActivity();
		assertEquals("com.bn.sdk.shop.details", nook.getAction());
		assertEquals("2940043349786", nook.getStringExtra("product_details_ean"));

		// A rotation makes the rows again, their images from the memory cache.
		View row = list.getChildAt(0);
		AlertWindow.resetAlertViewDimensions();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(row != list.getChildAt(0) && images(panel) == 3);
		back(game);
		await(() -> !AlertWindow.isUpdating());
		// Shown again, the panel takes its images from the file cache.
		int downloads = SERVER.received("/alerts").size();
		NUSDKManager.JShowAlertWindow();
		await(() -> find(NAWMngView.class) != null && images(find(NAWMngView.class)) == 3);
		assertEquals(downloads, SERVER.received("/alerts").size());
		AlertWindow.stopAll();
		await(() -> !AlertWindow.isUpdating() && find(NAWMngView.class) == null);
	}

	@Test
	public void aListAskedForAgainTakesOverFromTheOneShowing()
	{
		startNookBuild();
		// A null key is reported, not used; the requests keep the game's key.
		AlertWindow.enableEncryption(null);
		SERVER.alertList("alerts");
		NUSDKManager.JShowAlertWindow();
		loaded("Tip: tap a piece");
		loaded("50%25 off all level packs%3f");
		Thread first = null;
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			first = thread.getName().startsWith("AlertModule-ResponseThread-") && thread.isAlive() ? thread : first;
		}
		final Thread shown = first;
		// The list is asked for again while the first one shows: the first ends, the second shows.
		NUSDKManager.JShowAlertWindow();
		await(() -> !shown.isAlive());
		loaded("Tip: tap a piece");
		loaded("50%25 off all level packs%3f");
		assertTrue(AlertWindow.isUpdating());
		AlertWindow.stopAll();
		await(() -> !AlertWindow.isUpdating());
	}

	@Test
	public void anUnreadablePanelIsPassedAndATextRowsBodyComesUnderItsTitle()
	{
		startNookBuild();
		SERVER.alertList("panels");
		NUSDKManager.JShowAlertWindow();
		await(() -> find(NAWMngView.class) != null);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = all(ListView.class, find(NAWMngView.class), new ArrayList<ListView>()).get(0);
		TextView title = (TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
		TextView body = (TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(1);
		assertEquals("Block Builder", title.getText());
		assertEquals("Fit the falling blocks", body.getText());
		assertTrue(title.getHeight() > 0 && body.getTop() >= title.getBottom());
		AlertWindow.stopAll();
		await(() -> !AlertWindow.isUpdating() && find(NAWMngView.class) == null);
	}

	/** How many of a panel's images (its header, its games') have come. */
	static int images(View panel)
	{
		int count = 0;
		for (ImageView image : all(ImageView.class, panel, new ArrayList<ImageView>()))
		{
			count += image.getId() == 1 && image.getDrawable() != null ? 1 : 0;
		}
		return count;
	}
}
