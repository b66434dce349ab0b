package com.Nornetia.Android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenlelor.ads.NMALib;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.unite.UniteServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

/**
 * Starts the game as Android would, in a fresh process's static state, and plays GLSurfaceView's
 * part for the renderer's surface callbacks.
 */
public final class Game
{
	/** A GL context that accepts every call. */
	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> null);

	/** NuCore's own key, for the redirector and UNITE.INIT. */
	public static final String INIT_KEY = "0123456789ABCDEF";

	/** The maker's server stand-in that the game's NuCore reaches, set through nusdk.sdr before NuCore loads. */
	public static final UniteServer SERVER = startServer();

	private static UniteServer startServer()
	{
		try
		{
			UniteServer server = new UniteServer(42, new File("src/test/resources/unite"), INIT_KEY);
			System.setProperty("nusdk.sdr", server.sdrUrl());
			return server;
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static ActivityController<ClawActivity> start()
	{
		reset();
		ActivityController<ClawActivity> controller = Robolectric.buildActivity(ClawActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		awaitSdkInit();
		return controller;
	}

	/** Waits for a condition that another thread brings about, running the main looper's work meanwhile. */
	public static void await(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
	}

	/** Waits until no NuCore.init thread runs, so that none outlives the start that made it. */
	public static void awaitSdkInit()
	{
		long end = System.currentTimeMillis() + 20000;
		while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("NuSdk.init")))
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("NuCore.init never ended");
			}
			Thread.yield();
		}
	}

	/** The static state of a new process; the engine's calls are read from here on. */
	public static void reset()
	{
		awaitSdkInit();
		ClawActivity.mInitialized = false;
		ClawActivityCommon.mPause = false;
		ClawActivityCommon.mAccelerometerEnabled = false;
		ClawActivityCommon.mMoviePlaying = false;
		ClawActivityCommon.mIsOXKeysSwapped = false;
		ClawActivityCommon.mPreventDimming = true;
		AppConfig.buildType = AppConfig.BUILD_TYPE_GOOGLE;
		NMALib.onDestroy();
		EngineLog.mark();
	}

	public static ClawGLSurfaceView glView()
	{
		return (ClawGLSurfaceView) ClawActivityCommon.mLayout.getChildAt(0);
	}

	/** The first surface: the engine is initialised and the GL view's calls reach it. */
	public static void surfaceCreated()
	{
		glView().mRenderer.onSurfaceCreated(GL, null);
	}
}
