package com.Nornetia.Android;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * The movie screen that ClawActivityCommon.PlayMovie starts for a result: it plays the intent's
 * URI and finishes when the movie ends or fails, which ends the movie for the game.
 */
public class ClawVideoView extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		VideoView video = new VideoView(this);
		video.setOnCompletionListener(this);
		video.setOnErrorListener(this);
		video.setVideoURI(getIntent().getData());
		setContentView(video);
		video.start();
	}

	public void onCompletion(MediaPlayer mp)
	{
		finish();
	}

	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		finish();
		return true;
	}
}
