/*
 * Plays one audio file at a time through static state and works as a toggle. playAudio fetches the
 * file at the photo host plus the given path. When the fetch completes, it either starts playback
 * or, if something is already playing, stops it. startPlaying builds a new MediaPlayer, prepares
 * it synchronously and starts it. Both completion and any setup error lead to stopPlaying, which
 * releases the player and closes the held stream.
 */
package com.mm.tinylove.utils;

import android.media.MediaPlayer;

import com.google.common.io.Closeables;
import com.google.common.util.concurrent.Futures;
import com.mm.network.TinyLoveUrl;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.ins.imp.ProtocCallback;

import java.io.FileInputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**播放音频 */
@Deprecated
public class AudioUtil {
	
	public static Logger LOG = LoggerFactory.getLogger(AudioUtil.class);

	private static FileInputStream audioFileDescriptor;
	private static String audioUrl;
	
	private static MediaPlayer mediaPlayer;
	/**
	 * True from the moment startPlaying begins until stopPlaying; it decides whether the next
	 * fetch starts or stops playback.
	 */
	private static boolean isPlaying;
	private static MediaPlayer.OnCompletionListener onPlayCompletionListener = new MediaPlayer.OnCompletionListener(){

		@Override
		public void onCompletion(MediaPlayer mp) {
			AudioUtil.stopPlaying();
			LOG.debug("media(" + audioUrl + ") has stopped.");
		}
		
	};
	

	public static void playAudio(String url) {
		// The argument is a path appended to the photo host; the full URL is kept for logging.
		audioUrl = TinyLoveUrl.getPhotoHost() + url;
		Futures.addCallback(TinyLoveApplication.getInstance().getFileFetcher().loadFile(audioUrl),new ProtocCallback.LogErrorHandle<FileInputStream>(){

			@Override
			public void onSucessResult(FileInputStream result) {
				// A call during playback only stops it: the new stream is closed here, the playing
				// one by stopPlaying.
				if (isPlaying) {
					Closeables.closeQuietly(result);
				} else {
					audioFileDescriptor = result;
				}
				startPlaying();
			}});

	}

	private static void startPlaying() {
		if (isPlaying) {
			// A second playAudio during playback stops the sound instead of switching to the new
			// file.
			stopPlaying();
			return;
		}
		isPlaying = true;

		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setVolume(1.0f, 1.0f);
			mediaPlayer.setDataSource(audioFileDescriptor.getFD());
			mediaPlayer.setOnCompletionListener(onPlayCompletionListener);
			// prepare() blocks until the data source is ready, unlike the prepareAsync used by
			// AudioPlayer.
			mediaPlayer.prepare();
			mediaPlayer.start();
			LOG.debug(audioUrl + "start playing." + "duration:" + mediaPlayer.getDuration());
		} catch (IOException | RuntimeException e) {
			// A failed fetch hands on no stream, and getFD then throws NullPointerException.
			stopPlaying();
		}
	}

	
	private static void stopPlaying() {
		// The flag is cleared first, so a failed start still lets the next playAudio try again.
		isPlaying = false;
		if(null != mediaPlayer){
			mediaPlayer.release();
			mediaPlayer = null;

			// A stream is stored only right before startPlaying creates a player, so closing it
			// inside the player check still reaches it.
			if (audioFileDescriptor != null) {
				try {
					audioFileDescriptor.close();
				} catch (IOException e) {
				}
				audioFileDescriptor = null;
			}
		}
	}
}
