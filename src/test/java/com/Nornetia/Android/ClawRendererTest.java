/*
 * Checks which engine calls ClawRenderer's surface callbacks make. The callbacks are driven
 * directly with the accept-all GL context rather than through a GL thread.
 */
package com.Nornetia.Android;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ClawRendererTest
{
	@Test
	public void initialisesOnceThenRestoresAndDrawsAClearedFrameAfterEachResize()
	{
		Game.start();
		ClawRenderer renderer = Game.glView().mRenderer;
		EngineLog.mark();

		// The first surface initialises the engine with the files directory, a null external
		// directory and the initial size. A resize is forwarded. Of the two draws, only one
		// nativeRender is logged. A second surface restores GL instead of initialising again.
		renderer.onSurfaceCreated(Game.GL, null);
		renderer.onSurfaceChanged(Game.GL, 320, 480);
		renderer.onDrawFrame(Game.GL);
		renderer.onDrawFrame(Game.GL);
		renderer.onSurfaceCreated(Game.GL, null);

		String files = ClawActivityCommon.mFilesDir.getAbsolutePath();
		assertEquals(Arrays.asList("ClawRenderer.nativeInit(\"" + files + "\", null, " + ClawActivity.initWidth + ", " + ClawActivity.initHeight + ")",
				"ClawRenderer.nativeResize(320, 480)", "ClawRenderer.nativeRender()", "ClawRenderer.nativeRestoreGL()"), EngineLog.calls());
	}

	@Test
	public void initialisationGetsTheExternalDirWhenMounted()
	{
		// Mounted storage makes nativeInit receive mExternalDir instead of null. Marking after
		// start keeps only the calls from the surface.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Game.start();
		EngineLog.mark();

		Game.surfaceCreated();

		assertEquals("ClawRenderer.nativeInit(\"" + ClawActivityCommon.mFilesDir.getAbsolutePath() + "\", \"" + ClawActivityCommon.mExternalDir
				+ "\", " + ClawActivity.initWidth + ", " + ClawActivity.initHeight + ")", EngineLog.calls().get(0));
	}
}
