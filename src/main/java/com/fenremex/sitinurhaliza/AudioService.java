/*
 * Owns at most one MediaPlayer. Each PLAY start releases the previous player, prepares the new URI
 * asynchronously and starts it once ready. It then puts the service in the foreground with a
 * notification naming the track and the playlist title. The playlist is held in a static field,
 * replaced by the two static hooks, so it is not tied to any one service instance.
 */
package com.fenremex.sitinurhaliza;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one track at a time in the foreground, with a now-playing notification that names the
 * track and the playlist the playlist managers last handed over.
 */
public class AudioService extends Service {

	static final String ACTION_PLAY = "com.fenremex.sitinurhaliza.AudioService.action.PLAY";
	static final String EXTRA_URI = "com.fenremex.sitinurhaliza.AudioService.extra.URI";
	static final String EXTRA_TITLE = "com.fenremex.sitinurhaliza.AudioService.extra.TITLE";

	/**
	 * Volatile, so a playlist set on another thread is seen by play.
	 */
	private static volatile Playlist playlist;
	private MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Notification channels exist from Android 8.0; this id must match the one the builder
		// uses below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_playback",
				getString(R.string.playback_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only; binding is not supported.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Null intents and other actions are ignored.
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			play(intent.getStringExtra(EXTRA_URI), intent.getStringExtra(EXTRA_TITLE));
		}
		// If the process is killed, the service is not recreated until another start.
		return START_NOT_STICKY;
	}

	private void play(String uri, String title) {
		// Stops and frees the previous track first, so only one plays at a time.
		release();
		player = new MediaPlayer();
		try {
			player.setDataSource(uri);
			// prepareAsync keeps preparation off the calling thread; playback begins in the
			// prepared callback.
			player.setOnPreparedListener(MediaPlayer::start);
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			// On a bad source the player is freed and no notification is posted.
			release();
			return;
		}
		// The volatile field is read once, so the null check and the title come from the same
		// playlist.
		Playlist current = playlist;
		// The same id is used each time, so a new track replaces the notification.
		startForeground(R.id.now_playing_notification, new NotificationCompat.Builder(this, "audio_playback")
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(title)
			.setContentText(current != null ? current.title : "")
			.setOngoing(true)
			.build());
	}

	private void release() {
		if (player != null) {
			// release() also stops playback, whatever state the player is in
			player.release();
			// Set to null so that a second release does nothing.
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		// Frees any player still held when the service is destroyed.
		release();
		super.onDestroy();
	}
}
