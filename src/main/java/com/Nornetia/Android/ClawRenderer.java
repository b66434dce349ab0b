package com.Nornetia.Android;

import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL thread callbacks. Input is queued from other threads and drained one call at a time on the GL
 * thread.
 */
class ClawRenderer implements GLSurfaceView.Renderer
{
  /**
	* Native method prototypes
	*/
	private static native void nativeInit(String internal, String external, int maxwidth, int maxheight);

	private static native void nativeResize(int w, int h);

	private static native void nativeRender();

	private static native void nativeRestoreGL();

	private static native void nativeRedraw();
	
	private static native void nativeStylusEvent(int event,int x,int y,int button);
	
	private static native void nativeAccelerometerEvent(float x, float y, float z);
	
	private static native void nativeKeyEvent (int event,int code);
	
	private Queue<StylusEvent> mStylusQueue = new LinkedList<StylusEvent>();
	
	private Queue<AccelerometerEvent> mAccelerometerQueue = new LinkedList<AccelerometerEvent>();

	private int mSkipRender;
	
	class StylusEvent
	{
		// TODO: avoid overhead by creating this N times then reuse the pool
		public int event = -1;
		
		public int x = -1;
		
		public int y = -1;
		
		public int button = -1;
		
		public int subsequentEvents = -1;
		
		// Constructor
		public StylusEvent(int aEvent, int aX, int aY, int aButton, int aSubsequentEvents)
		{
			event 				= aEvent;
			x 					= aX;
			y 					= aY;
			button 				= aButton;
			subsequentEvents 	= aSubsequentEvents;
		}
	}
	 
	class AccelerometerEvent
	{
		// TODO: avoid overhead by creating this N times then reuse the pool
		public float x;
		
		public float y;
		
		public float z;
		
		// Constructor
		public AccelerometerEvent(float aX, float aY, float aZ)
		{
			x = aX;
			y =	aY;
			z = aZ;
		}
	}
	
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		gl.glDisable(GL10.GL_DITHER);

		if (ClawConfig.GL_ES1 == ClawConfig.mGl)
		{
			/**
			 * Some one-time OpenGL initialization can be made here probably based on features of this particular context
			 */
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		}

		// Native init runs once, guarded by a static flag. Later surfaces only restore GL objects,
		// because a new context loses them.
		if (!ClawActivity.mInitialized)
		{
			/**
			 * A simple native init function
			 */
			if (ClawActivityCommon.mExternalAvailable)
			{
				nativeInit( ClawActivityCommon.mFilesDir.getAbsolutePath(), ClawActivityCommon.mExternalDir, ClawActivity.initWidth, ClawActivity.initHeight);
			} else
			{
				nativeInit( ClawActivityCommon.mFilesDir.getAbsolutePath(), null,			 ClawActivity.initWidth, ClawActivity.initHeight);
			}

			ClawActivity.mInitialized = true;
		} else
		{
			/**
			 * Recreate objects
			 */
			nativeRestoreGL();
		}
	
		mSkipRender = 0;
	}

	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
        System.out.println( "onSurfaceChanged: " + w + " " + h );
		if( Build.MODEL.equals("Kindle Fire") && h == 1024 )
        {
            h = 1004;
        }

		/**
		 * Do not call nativeRender() from here - we will get a dead lock
		 */
		nativeResize(w, h);

		// After a resize, the next frame skips nativeRender and only clears.
		mSkipRender = 1;

		gl.glViewport(0, 0, w, h);
	}

	public void onDrawFrame(GL10 gl)
	{
		if (mSkipRender == 0)
		{
			/**
			 * Render every frame by repeatedly requesting renders even when nothing is happening Unfortunately.
			 */
			nativeRender();
		} 
		else
		{
			mSkipRender--;

			/**
			 * We need to call "something" on the 'gl' object to make sure that the object is created properly. Otherwise the
			 * context will be created dynamically from the native code which will ignore all the setting we did, especially
			 * the EGL_DEPTH_SIZE!!!!
			 */
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		}
	}

	public void enqueueStylusEvent(int event, int x, int y, int button, int subsequentEvents)
	{
		// The queue is shared between the producing thread and the GL thread, so every access
		// locks it.
		synchronized (mStylusQueue)
		{
			mStylusQueue.add(new StylusEvent(event, x, y, button, subsequentEvents));
		}
	}
	
	public void onStylusEvent()
	{
		StylusEvent ev = null;
		
		synchronized (mStylusQueue)
		{
			ev = mStylusQueue.poll();
		}
		
		if(null != ev)
		{
			int subsequentEvents = ev.subsequentEvents;
			
			// Sends the first event plus up to subsequentEvents more, stopping early if the queue
			// empties. With 2, up to 3 native calls are made.
			do 
			{
				nativeStylusEvent(ev.event, ev.x, ev.y, ev.button);
			
				if (subsequentEvents > 0)
				{
					synchronized (mStylusQueue)
					{
						ev = mStylusQueue.poll();
					}
				}
			}
			while(0 <= --subsequentEvents && null != ev);
		}
		
		// Reached only when the queue was empty at the start or ran out during a batch.
		if (null == ev)
		{
			Log.w( getClass().getName(), "onStylusEvent(): NO MORE EVENTS FOUND IN QUEUE!!!");
		}
	}
	
	public void enqueueAccelerometerEvent(float x, float y, float z)
	{
		synchronized (mAccelerometerQueue)
		{
			mAccelerometerQueue.add(new AccelerometerEvent(x, y, z));
		}
	}
	
	/**
	 * Sends one queued event per call, so each enqueue needs a matching call.
	 */
	public void onAccelerometerEvent()
	{
		AccelerometerEvent ev = null;

		synchronized (mAccelerometerQueue)
		{
			ev = mAccelerometerQueue.poll();
		}
		
		if (null != ev)
		{
			nativeAccelerometerEvent(ev.x, ev.y, ev.z);
		} 
		else
		{
			Log.w( getClass().getName(),"onAccelerometerEvent(): NO MORE EVENTS FOUND IN QUEUE!!!");
		}
	}
	
	public void keyEvent(int event, int code)
	{
		nativeKeyEvent(event, code);
	}
}
