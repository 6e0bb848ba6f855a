/*
 * Drives AudioService and SoundboardService as the screens do. bind hands the service a playlist,
 * and send delivers action intents straight to onStartCommand, then idles the main looper.
 * Assertions read the service's state, the broadcasts it sent and the shadow notification list.
 * ShadowMediaPlayer plays every source, so each reports the same length and time passes only when
 * the looper is advanced.
 */
package com.mivatra.sdfawertasdafasd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

	private static final String PLAY = "com.mivatra.sdfawertasdafasd.audio.action.PLAY";
	private static final String SOUNDBOARD_PLAY = "com.mivatra.sdfawertasdafasd.soundboard.action.PLAY";

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * MediaInfo(5000, 0) gives each source a 5000 ms duration and no preparation delay, which
	 * getDuration and the end-of-sound test rely on.
	 */
	@Before
	public void setUp() {
		// every data source is a 5 s track that prepares at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
	}

	/** Screen 282724's list: three packaged clips, "Track 1" to "Track 3". */
	private Playlist assets(Playlist.RepeatMode repeatMode) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio282724/playlist_768762_703316_282724", null);
		expander.repeatMode = repeatMode;
		return expander.fromResources(app, R.array.Audio282724_track_files, R.array.Audio282724_track_titles,
				R.array.Audio282724_track_descriptions, R.array.Audio282724_track_types).build();
	}

	/** Two remote tracks "http://127.0.0.1/0.mp3" and "/1.mp3", titled "Remote 0" and "Remote 1". */
	private static Playlist remote() {
		// The descriptions array holds two nulls, and these remote tracks are what make
		// isStreaming true in the soundboard test.
		return new Playlist.PlaylistExpander("Audio1/playlist_1", null).expand(
				new String[] {"http://127.0.0.1/0.mp3", "http://127.0.0.1/1.mp3"},
				new String[] {"Remote 0", "Remote 1"}, new String[2], new String[] {"remote", "remote"}).build();
	}

	/** Binds the service as the screens do and hands it the list. */
	private static <T extends AudioService> T bind(Class<T> serviceClass, Playlist list) {
		Intent start = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START");
		ServiceController<T> controller = Robolectric.buildService(serviceClass, start).create();
		@SuppressWarnings("unchecked")
		T service = ((ServiceBinder<T>) controller.get().onBind(start)).serviceReference.get();
		service.setPlaylist(list);
		// startIndex 0 is what a PLAY intent without a TRACK_INDEX extra plays, as the error tests
		// show with Remote 0.
		service.startIndex = 0;
		// With auto play off, nothing starts until a test sends PLAY.
		service.setAutoPlay(false);
		return service;
	}

	private void send(AudioService service, String action, int index) {
		Intent intent = new Intent(action, null, app, service.getClass());
		// A negative index sends no TRACK_INDEX extra, as pause, next, previous and stop need
		// none.
		if (index >= 0) {
			intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", index);
		}
		// onStartCommand is called directly with startId 1; the idle afterwards runs whatever the
		// service posted to the main thread.
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Scans from the end so the newest broadcast of the action wins.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}

	private int notificationCount() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications().size();
	}

	@Test
	public void boundServicePlaysTheGivenTrackAndReportsPlaying() {
		Playlist list = assets(Playlist.RepeatMode.OFF);
		AudioService service = bind(AudioService.class, list);

		send(service, PLAY, 1);

		assertTrue(service.isPlaying());
		// isPlaying is checked on both the service and its MediaPlayer, so the two cannot drift
		// apart unnoticed.
		assertTrue(service.player.mediaPlayer.isPlaying());
		assertEquals(1, list.getCurrentIndex());
		assertEquals(5000, service.getDuration());
		Intent state = lastBroadcast("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
		assertEquals("Playing", state.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE"));
		AudioItem item = state.getParcelableExtra("com.mivatra.sdfawertasdafasd.extra.CURRENT_ITEM");
		// Index 1 is the second clip, so its asset is track2.wav and its title Track 2.
		assertEquals("track2.wav", item.uri);
		assertFalse(service.isStreaming());
		assertEquals("Track 2", lastBroadcast("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT"));
		assertEquals(1, notificationCount());
	}

	@Test
	public void pauseResumeNextPreviousAndStop() {
		Playlist list = assets(Playlist.RepeatMode.OFF);
		AudioService service = bind(AudioService.class, list);
		send(service, PLAY, 0);
		AudioPlayer first = service.player;

		send(service, service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		assertFalse(first.mediaPlayer.isPlaying());
		// Pausing removes the notification, and resuming with PLAY keeps the same AudioPlayer
		// instead of preparing a new one.
		assertEquals(0, notificationCount());
		send(service, PLAY, 0);
		assertTrue(service.isPlaying());
		assertTrue(first == service.player);

		send(service, service.getNextAction(), -1);
		assertEquals(1, list.getCurrentIndex());
		assertEquals("Track 2", service.getNowPlayingText());
		assertTrue(service.isPlaying());
		send(service, service.getPreviousAction(), -1);
		assertEquals("Track 1", service.getCurrentItem().title);

		send(service, service.getStopAction(), -1);
		assertTrue(service.isStopped());
		// Stop releases the player entirely, so the service holds no track and no notification.
		assertNull(service.player);
		assertFalse(service.hasTrack());
		assertEquals(0, notificationCount());
	}

	@Test
	public void soundboardPlayIntentPlaysAndReplayRewinds() {
		SoundboardService service = bind(SoundboardService.class, remote());
		String play = "com.mivatra.sdfawertasdafasd.soundboard.action.PLAY";

		send(service, play, 1);
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
		assertEquals(1, notificationCount());
		assertEquals(AudioService.FocusState.Focused, service.focusState);

		// Advancing the looper 2 seconds moves the player's position; PLAY for the same index then
		// rewinds it below 1000 ms rather than starting a second sound.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertTrue(service.getPosition() >= 2000);
		send(service, play, 1);
		assertTrue(service.isPlaying());
		assertTrue(service.getPosition() < 1000);
	}

	@Test
	public void completionFollowsTheRepeatModeAtTheEndOfTheList() {
		for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
			Playlist list = assets(mode);
			AudioService service = bind(AudioService.class, list);
			send(service, PLAY, 2);

			// Ending the last of three tracks: OFF stops, ONE_TRACK stays on index 2, and every
			// other mode wraps to index 0 and keeps playing.
			shadowOf(service.player.mediaPlayer).invokeCompletionListener();
			shadowOf(Looper.getMainLooper()).idle();

			if (mode == Playlist.RepeatMode.OFF) {
				assertTrue(service.isStopped());
			} else {
				assertTrue(mode.name(), service.isPlaying());
				assertEquals(mode.name(), mode == Playlist.RepeatMode.ONE_TRACK ? 2 : 0, list.getCurrentIndex());
			}
		}
	}

	@Test
	public void focusLossPausesAndAPassingLossResumes() {
		AudioService service = bind(AudioService.class, assets(Playlist.RepeatMode.OFF));
		send(service, PLAY, 0);
		AudioManager.OnAudioFocusChangeListener listener = shadowOf(
				(AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

		// A transient loss pauses and the next gain resumes; a permanent loss also pauses, but the
		// gain after it leaves playback paused.
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());

		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(service.isPaused());
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());
	}

	@Test
	public void aTrackThatFailsToPrepareStopsAndReportsAnError() {
		AudioService service = bind(AudioService.class, remote());
		// The intent carries no component or index, so startIndex 0 plays Remote 0; this source is
		// still Preparing before the looper runs.
		service.onStartCommand(new Intent(PLAY), 0, 1);
		assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());

		// Error 1 with extra -1004 is MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO; the service must
		// stop and broadcast the error text naming the track's title.
		shadowOf(service.player.mediaPlayer).invokeErrorListener(1, -1004);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(service.isStopped());
		assertEquals(app.getString(R.string.audio_error_playing, "Remote 0"),
				lastBroadcast("com.mivatra.sdfawertasdafasd.broadcast.ERROR")
						.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE"));
	}

	@Test
	public void aSoundboardSoundThatPlaysToItsEndLeavesTheServiceStopped() {
		SoundboardService service = bind(SoundboardService.class, remote());
		send(service, SOUNDBOARD_PLAY, 1);
		assertTrue(service.isPlaying());

		// Six seconds passes the 5000 ms duration set in setUp, so completion fires and the
		// soundboard stops and drops its notification.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));

		assertTrue(service.isStopped());
		assertEquals(0, notificationCount());
	}

	@Test
	public void aSoundboardSoundThatFailsToPlaySendsAnError() {
		SoundboardService service = bind(SoundboardService.class, remote());
		service.onStartCommand(new Intent(SOUNDBOARD_PLAY), 0, 1);

		// The same prepare failure as in the AudioService test must give the same stop and error
		// broadcast for a soundboard sound.
		shadowOf(service.player.mediaPlayer).invokeErrorListener(1, -1004);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(service.isStopped());
		assertEquals(app.getString(R.string.audio_error_playing, "Remote 0"),
				lastBroadcast("com.mivatra.sdfawertasdafasd.broadcast.ERROR")
						.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE"));
	}
}
