package com.obdelix.framework.mediaPlayer;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;

import com.obdelix.framework.AdlerData;

import org.json.JSONArray;
import org.json.JSONException;

public class Media extends ActionBarActivity{

	AdlerData adlerData = null;

	/**
	 * Used to store activity context
	 */
	public ActionBarActivity mContext = null;

	JSONArray soundArray = null;

	int itemNo = 0; 

	Handler _playNextSoundHandler = null;

	public Media(ActionBarActivity _mContext, AdlerData _adlerData) {
		mContext = _mContext;
		adlerData = _adlerData;
	}

	public void playSound(JSONArray _soundArray) {

		this.soundArray = _soundArray;

		try {
			if (this.adlerData.mediaPlayer == null)  { this.adlerData.mediaPlayer = new MediaPlayer(); }

			if (this.adlerData.mediaPlayer.isPlaying()) {
				this.adlerData.mediaPlayer.stop();   
				this.adlerData.mediaPlayer.reset();
				this.adlerData.mediaPlayer.release();
				this.adlerData.mediaPlayer = new MediaPlayer();
			}

			runPlayer();

		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

	}

	public void stopPlayer() {
		// Requires adlerData.mediaPlayer to be non-null.
		MediaPlayer player = this.adlerData.mediaPlayer;

		try {
			if(player.isPlaying()) {
				player.stop();
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		// Runs even if stop() threw; adlerData.mediaPlayer is then left holding a new, unprepared player.
		player.reset();
		player.release();

		this.adlerData.mediaPlayer = new MediaPlayer();
	}

	public void runPlayer()
	{
		try {

			// An empty or exhausted list plays nothing.
			if (this.soundArray.length() > this.itemNo) {

				// Each element names an asset without its extension, e.g. "intro" opens
				// "intro.mp3"; itemNo then moves past it.
				String fileName = this.soundArray.get(this.itemNo++) + ".mp3";	
				
				AssetFileDescriptor afd = this.adlerData.getAssets().openFd(fileName);

				// Any earlier player is released before a new one is made, so adlerData.mediaPlayer holds
				// one at a time.
				if (this.adlerData.mediaPlayer != null) { this.adlerData.mediaPlayer.reset(); adlerData.mediaPlayer.release(); }
				this.adlerData.mediaPlayer = new MediaPlayer();

				this.adlerData.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				this.adlerData.mediaPlayer.prepare();

				this.adlerData.mediaPlayer.setVolume(1.0f, 1.0f);
				this.adlerData.mediaPlayer.setLooping(false);

				MediaPlayer player = this.adlerData.mediaPlayer;


				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						adlerData.mediaPlayer.start();
					}
				});


				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {

						// new Handler() binds to the looper of the thread running this callback.
						_playNextSoundHandler = new Handler();

						// plays the next sound of the list one second after the current one ends
						final Runnable _playNextSoundTask = new Runnable() {

							@Override
							public void run() {

								// One second after this player finishes, the items still left here
								// go to a new Media as its list, unless a stop or another sound has
								// since replaced this player.
								if (soundArray.length() > itemNo && adlerData.mediaPlayer == mp) {

									Media player = new Media(mContext, adlerData);

									JSONArray _nextSounds = new JSONArray();

									try {
										while (soundArray.length() > itemNo) _nextSounds.put(soundArray.get(itemNo++));
									} catch (JSONException e) {
										e.printStackTrace();
									}


									player.playSound(_nextSounds);
								}



							}
						};


						_playNextSoundHandler.postDelayed(_playNextSoundTask, 1000L);

					}

				});



			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

	}

}
