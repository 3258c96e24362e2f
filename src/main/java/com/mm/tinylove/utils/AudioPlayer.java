/*
 * Wraps one reusable MediaPlayer so that a remote audio file can be fetched, prepared
 * asynchronously and then played. loadUri first drops any earlier load and starts a fetch through
 * the application's file fetcher. It returns a future that completes with the URI once the player
 * is prepared, or fails if the fetch or setDataSource fails. The playback methods use Verify to
 * require a completed load. release and finalize reset the player, cancel pending futures and
 * close a fetched stream; finalize also releases the player itself.
 */
package com.mm.tinylove.utils;

import android.media.MediaPlayer;

import com.google.common.base.Verify;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.mm.tinylove.TinyLoveApplication;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioPlayer {

	static Logger LOG = LoggerFactory.getLogger(AudioPlayer.class);

	/**
	 * Future returned by the latest loadUri; it is null before any load and after release.
	 */
	ListenableFuture<URI> furi = null;
	URI uri = null;
	/**
	 * Fetch of the current file, kept so that cancelFuture can either cancel it or close its
	 * stream.
	 */
	ListenableFuture<FileInputStream> fis;
	MediaPlayer player = new MediaPlayer();

	public ListenableFuture<URI> loadUri(final URI uri) {
		// Resetting the player to idle is needed before setDataSource can take the new file; the
		// previous load's futures are cancelled as well.
		release();
		fis = TinyLoveApplication.getInstance().getFileFetcher().loadFile(uri.toString());
		final SettableFuture<URI> future = SettableFuture.create();
		furi = future;
		LOG.debug("set uri:{}, {}", furi, this);
		Futures.addCallback(fis, new FutureCallback<FileInputStream>() {

			@Override
			public void onSuccess(FileInputStream result) {
				try {
					player.setDataSource(result.getFD());
				} catch (Exception e) {
					future.setException(e);
					return;
				}
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						// This check leaves a future that a later release has already cancelled
						// untouched.
						if (!future.isDone()) {
							future.set(uri);
						}
					}
				});
				player.prepareAsync();
			}

			@Override
			public void onFailure(Throwable t) {
				future.setException(t);
			}
		});
		this.uri = uri;
		return furi;
	}

	public URI current() {
		// release does not clear this field, so it still names the last loaded URI afterwards.
		return uri;
	}

	private void cancelFuture() {
		if (furi != null || fis != null) {
			LOG.debug("cancel future{}, furi:{}", this, furi);

			// The player is reset before the futures are dropped, so no old data source stays
			// attached.
			resetPlayer();

			if (furi != null) {
				if (!furi.isCancelled() && !furi.isDone()) {
					// cancel(false) does not interrupt anything. It only marks the future
					// cancelled, so a later onPrepared leaves it alone.
					furi.cancel(false);
				}
			}
			if (fis != null) {
				if (!fis.isCancelled()) {
					// A finished fetch holds an open stream that must be closed, unless it failed
					// or gave no stream. A pending fetch is only cancelled.
					if (fis.isDone()) {
						try {
							Futures.getUnchecked(fis).close();
						} catch (IOException | RuntimeException e) {}
					} else {
						fis.cancel(false);
					}
				}
			}
			furi = null;
			fis = null;
		}
	}

	void resetPlayer() {
		if (player.isPlaying()) {
			player.stop();
		}
		// reset() returns the player to the idle state from any state; stop() is called first only
		// while it is playing.
		player.reset();
		// Restores full volume and no looping, so each new load starts from these settings.
		player.setVolume(1.0f, 1.0f);
		player.setLooping(false);
	}

	public void release() {
		cancelFuture();
	}

	public void start() {
		// isDone is also true for a failed or cancelled load. Verify throws VerifyException when
		// there is no load or it is still pending.
		Verify.verifyNotNull(furi, "not load Uri?");
		Verify.verify(furi.isDone(), "furi not ready?");
		player.start();
	}

	/**@see #pause() */
	@Deprecated
	public void stop() {
		Verify.verifyNotNull(furi, "not load Uri?");
		Verify.verify(furi.isDone(), "furi not ready?");
		if (player.isPlaying()) {
			player.stop();
		}
	}

	public void pause() {
		Verify.verifyNotNull(furi, "not load Uri?");
		Verify.verify(furi.isDone(), "furi not ready?");
		if (player.isPlaying()) {
			player.pause();
			// Rewinding makes pause act like a stop while the player stays prepared, so the next
			// start plays from the beginning.
			player.seekTo(0);
		}
	}

	public boolean isPlaying() {
		Verify.verifyNotNull(furi, "not load Uri?");
		Verify.verify(furi.isDone(), "furi not ready?");
		return player.isPlaying();
	}

	public int getDuration() {
		Verify.verifyNotNull(furi, "not load Uri?" + this);
		Verify.verify(furi.isDone(), "furi not ready?");
		// The duration is in milliseconds, as MediaPlayer reports it.
		return player.getDuration();
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener list) {
		player.setOnCompletionListener(list);
	}

	@Override
	protected void finalize() throws Throwable {
		// The MediaPlayer is released only here, so a single instance serves every loadUri for the
		// object's lifetime.
		super.finalize();
		release();
		player.release();
	}
}
