package com.Nornetia.Android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/**
 * The game's GL view: runs ClawRenderer and hands it keys, touches and accelerometer readings,
 * which are queued and then drained on the GL thread.
 */
public class ClawGLSurfaceView extends GLSurfaceView implements SensorEventListener
{
	ClawRenderer mRenderer = new ClawRenderer();

	private Runnable mStylusDrain = new Runnable()
	{
		public void run()
		{
			mRenderer.onStylusEvent();
		}
	};

	private Runnable mAccelerometerDrain = new Runnable()
	{
		public void run()
		{
			mRenderer.onAccelerometerEvent();
		}
	};

	public ClawGLSurfaceView(Context context)
	{
		super(context);

		if (ClawConfig.GL_ES2 == ClawConfig.mGl)
		{
			setEGLContextClientVersion(2);
		}

		// A depth buffer when the engine's flags carry its z-buffer bit.
		setEGLConfigChooser((ClawActivity.mFlags & ClawActivity.CLAW_AF_DGL_Z_BUFFER) != 0);
		setRenderer(mRenderer);
	}

	/**
	 * Called from the engine's thread; the view itself changes on the UI thread.
	 */
	public void viewSetKeepScreenOn(final boolean keepOn)
	{
		post(new Runnable()
		{
			public void run()
			{
				setKeepScreenOn(keepOn);
			}
		});
	}

	/**
	 * The paused game renders no frames until resume.
	 */
	public void pause()
	{
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void resume()
	{
		setRenderMode(RENDERMODE_CONTINUOUSLY);
	}

	/**
	 * event is 1 for key down and 0 for key up.
	 */
	public void keyEvent(final int event, final int code)
	{
		queueEvent(new Runnable()
		{
			public void run()
			{
				mRenderer.keyEvent(event, code);
			}
		});
	}

	/**
	 * Stylus events are 0 down, 1 up and 2 move, with the pointer id as the button. A move sends
	 * every pointer in one batch; a second finger going down or up sends only that pointer.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		int action = e.getActionMasked();
		int first = 0;
		int count = e.getPointerCount();

		if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
		{
			first = e.getActionIndex();
			count = 1;
			action -= MotionEvent.ACTION_POINTER_DOWN;
		}
		else if (action == MotionEvent.ACTION_CANCEL)
		{
			action = MotionEvent.ACTION_UP;
		}
		else if (action > MotionEvent.ACTION_MOVE)
		{
			return false;
		}

		for (int i = first; i < first + count; i++)
		{
			mRenderer.enqueueStylusEvent(action, (int) e.getX(i), (int) e.getY(i), e.getPointerId(i), i == first ? count - 1 : 0);
		}
		queueEvent(mStylusDrain);
		return true;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	/**
	 * Readings go to the engine as ClawNativeActivity sends them: in units of g, negated and
	 * remapped to the display's rotation.
	 */
	public void onSensorChanged(SensorEvent event)
	{
		float[] v = ClawNativeActivity.Accelerometer.toEngine(event);

		mRenderer.enqueueAccelerometerEvent(v[0], v[1], v[2]);
		queueEvent(mAccelerometerDrain);
	}
}
