package com.valdara.android.wunderradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.valdara.android.util.Pair;
import com.valdara.android.wunderradio.playlist.AudioType;
import com.valdara.android.wunderradio.playlist.PlayListParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
	private static final String JAZZ = "http://stations.example/jazz.pls";
	private static final String JAZZ_STREAM = "http://stations.example/jazz.mp3?sid=1";

	@Before
	public void setUp() { Device.boot(); }

	@After
	public void tearDown() { Device.shutDown(); }

	@Test
	public void tappedPlsStationPlaysItsStreamAndPausesAndResumes() throws Exception
	{
		Intent tapped = Device.tap(Device.directory(new Intent()), "Jazz Lounge");
		Activity player = Robolectric.buildActivity(RadioPlayerActivity.class, tapped).setup().get();

		Device.waitFor("the stream title", () -> Device.text(player, R.id.stream_title).equals("Skyline Trio - Miles Ahead"));
		List<String> statuses = new ArrayList<String>(Device.statuses);
		statuses.retainAll(Arrays.asList("Starting " + JAZZ, "Connecting to " + JAZZ_STREAM, "Connected to " + JAZZ_STREAM, "Playing"));
		assertEquals(Arrays.asList("Starting " + JAZZ, "Connecting to " + JAZZ_STREAM, "Connected to " + JAZZ_STREAM, "Playing"), statuses);
		assertEquals(R.drawable.pause_button, imageOf(player));
		assertEquals("Playing " + JAZZ_STREAM, shadowOf((NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.string.RadioPlayer_Instructions).tickerText);

		// the loopback port serves the stream's audio, with the ICY metadata taken out
		byte[] tone = Files.readAllBytes(Paths.get("stubs/data/tone.mp3"));
		int length = 3 * 2048 + 100;
		Device.waitFor("the audio", () -> Device.played.size() >= length);
		byte[] audio = new byte[length];
		for (int i = 0; i < length; i++)
			audio[i] = tone[i % tone.length];
		assertArrayEquals(audio, Arrays.copyOf(Device.played.toByteArray(), length));

		player.findViewById(R.id.play_pause_button).performClick();
		Device.waitFor("the stop", () -> Device.statuses.contains("Stopped " + JAZZ));
		assertFalse(Device.player.isPlaying());
		assertEquals(R.drawable.play_button, imageOf(player));

		Device.statuses.clear();
		player.findViewById(R.id.play_pause_button).performClick();
		Device.waitFor("playing again", () -> Device.statuses.contains("Playing"));
		assertTrue(Device.player.isPlaying());
		assertEquals(R.drawable.pause_button, imageOf(player));

		SeekBar volume = player.findViewById(R.id.volume_slider);
		shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 3, true);
		assertEquals(3, ((AudioManager) player.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

		// the service ends while it plays: playback stops and the CPU may sleep
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Device.service.destroy();
		assertFalse(Device.player.isPlaying());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void playlistRulesResolveEachFormToItsLinks()
	{
		assertEquals("[MPEG http://stations.example/talk.mp3]", links("http://stations.example/talk.m3u"));
		assertEquals("[MPEG http://stations.example/garage.mp3?band=1&live=1&format=mp3]", links("http://stations.example/garage.asx"));
		assertEquals("[MMS mms://stations.example/lakeside?studio=Z\u00fcrich]", links("http://stations.example/lakeside.m3u"));
		assertEquals("[MPEG http://stations.example/news.mp3]", links("http://stations.example/news.smil"));
		assertEquals("[AACP http://stations.example/icy]", links("http://stations.example/icy"));
		// no content type: the first bytes tell
		assertEquals("[MPEG http://stations.example/archive.mp3]", links("http://stations.example/archive"));
		assertEquals("[MMS mms://stations.example/harbour]", links("http://stations.example/harbour"));
		assertEquals("[MMS mms://stations.example/live1, MMS mms://stations.example/live2]", links("http://stations.example/mmslist"));
		assertEquals("[FLV http://stations.example/blues.flv]", links("http://stations.example/blues.flv"));
		assertEquals("[RTSP rtsp://stations.example/live]", links("rtsp://stations.example/live"));
		assertEquals("[]", links("http://stations.example/missing.pls"));
	}

	@Test
	public void urlThatYieldsNothingEndsInNothingToPlay()
	{
		Activity player = Device.openPlayer("http://stations.example/missing.pls", "", "wr:999");
		Device.waitFor("the end", () -> Device.text(player, R.id.player_status).equals("Nothing to play"));
		assertFalse(Device.statuses.contains("Playing"));
	}

	@Test
	public void nowPlayingShowsThePlayingStationOrThatNothingPlays() throws Exception
	{
		Activity idle = Device.nowPlaying();
		assertEquals("There is nothing playing", Device.text(idle, R.id.player_status));
		assertFalse(idle.findViewById(R.id.play_pause_button).isEnabled());
		assertFalse(idle.findViewById(R.id.play_pause_volume).isEnabled());

		Device.openPlayer("http://stations.example/talk.m3u", "", null);
		Device.waitFor("playing", () -> Device.statuses.contains("Playing"));
		Activity shown = Device.nowPlaying();
		Device.waitFor("the stream title", () -> Device.text(shown, R.id.stream_title).equals("City Talk - Morning Show"));
		shown.findViewById(R.id.play_pause_button).performClick();
		Device.waitFor("the stop", () -> Device.statuses.contains("Stopped http://stations.example/talk.m3u"));
		assertFalse(Device.player.isPlaying());
	}

	@Test
	public void stationOpenedWhileAnotherPlaysTakesOver() throws Exception
	{
		// the first station plays while its playlist's backup entry still resolves
		Activity talk = Device.openPlayer("http://stations.example/city.m3u", "", null);
		Device.waitFor("the first stream title", () -> Device.text(talk, R.id.stream_title).equals("City Talk - Morning Show"));
		Activity jazz = Device.openPlayer(JAZZ, "", "wr:100");
		Device.waitFor("the second stream title", () -> Device.text(jazz, R.id.stream_title).equals("Skyline Trio - Miles Ahead"));
		assertTrue(Device.player.isPlaying());
	}

	@Test
	public void playUrlDialogOpensThePlayerAndRefusesAnEmptyEntry()
	{
		Activity browser = Robolectric.buildActivity(RadioBrowserActivity.class).setup().get();
		shadowOf(browser).clickMenuItem(R.id.menu_item_play_url);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertNull(shadowOf(browser).getNextStartedActivity());

		shadowOf(browser).clickMenuItem(R.id.menu_item_play_url);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_text)).setText(JAZZ + "?wui_id=wr:100");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		Intent intent = shadowOf(browser).getNextStartedActivity();
		assertEquals(RadioPlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(JAZZ + "?wui_id=wr:100", intent.getDataString());
		assertEquals("wr:100", intent.getStringExtra("wui_id"));
		assertEquals("play", intent.getStringExtra("action"));
	}

	@Test
	public void callStopsPlaybackAndItsEndResumesUnlessTheUserStopped() throws Exception
	{
		Activity player = Device.openPlayer(JAZZ, "", "wr:100");
		Device.waitFor("playing", () -> Device.statuses.contains("Playing"));
		call(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(Device.player.isPlaying());
		Device.statuses.clear();
		call(TelephonyManager.CALL_STATE_IDLE);
		Device.waitFor("playing again", () -> Device.statuses.contains("Playing"));
		assertTrue(Device.player.isPlaying());

		player.findViewById(R.id.play_pause_button).performClick();
		assertFalse(Device.player.isPlaying());
		call(TelephonyManager.CALL_STATE_RINGING);
		call(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(Device.player.isPlaying());
	}

	private static void call(int state)
	{
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		Device.idle();
	}

	private static String links(String url)
	{
		PlayListParser parser = new PlayListParser(null);
		new Thread(parser, "PlayListParser").start();
		parser.startParse(url);
		List<String> links = new ArrayList<String>();
		for (Iterator<Pair<AudioType, String>> i = parser.getParsedAudioLinkIterator(); i.hasNext(); )
		{
			Pair<AudioType, String> link = i.next();
			links.add(link.first + " " + link.second);
		}
		parser.setFinish();
		return links.toString();
	}

	private static int imageOf(Activity activity)
	{
		return shadowOf(((ImageView) activity.findViewById(R.id.play_pause_button)).getDrawable()).getCreatedFromResId();
	}
}
