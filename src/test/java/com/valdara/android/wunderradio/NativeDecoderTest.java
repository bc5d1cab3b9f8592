package com.valdara.android.wunderradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class NativeDecoderTest
{
	private static final String BLUES = "http://stations.example/blues.flv";

	private final AtomicLong pcmBytes = new AtomicLong();
	private final ShadowAudioTrack.OnAudioDataWrittenListener pcm = (track, data, format) -> {
		assertEquals(44100, format.getSampleRate());
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, format.getEncoding());
		pcmBytes.addAndGet(data.length);
	};

	@Before
	public void setUp()
	{
		Device.boot();
		ShadowAudioTrack.addAudioDataListener(pcm);
	}

	@After
	public void tearDown()
	{
		ShadowAudioTrack.removeAudioDataListener(pcm);
		Device.shutDown();
	}

	@Test
	public void flvStationIsDecodedToPcmWithItsTitleAndStopsOnPause()
	{
		ListView rock = Device.directory(new Intent().setData(Uri.parse(
				"http://radio-service.example/support/wunderradio/directory.asp?page=rock")));
		Intent tapped = Device.tap(rock, "Blues Corner");
		assertEquals(BLUES, tapped.getDataString());
		Activity player = Robolectric.buildActivity(RadioPlayerActivity.class, tapped).setup().get();

		Device.waitFor("the title", () -> ((TextView) player.findViewById(R.id.stream_title)).getText().toString().equals("Blue Train - Night Quartet"));
		assertTrue(Device.statuses.contains("Playing"));
		Device.waitFor("the PCM", () -> pcmBytes.get() > 44100 * 4);

		player.findViewById(R.id.play_pause_button).performClick();
		Device.waitFor("the stop", () -> Device.statuses.contains("Stopped " + BLUES));
		// the decoder returns long before the 12 seconds of the station have arrived
		Device.waitFor("the decoder to return", () -> Device.statuses.contains("Nothing to play"));
		assertTrue(pcmBytes.get() < 6 * 44100 * 4);
	}

	@Test
	public void subtitleDataInEachFormBecomesTheStreamTitle() throws Exception
	{
		FFmpegThread decoder = new FFmpegThread();
		decoder.setupAudioOutput(Device.service.get());

		decoder.callbackWithSubtitleData("TYPE=SONG|TITLE=Blue Train|ARTIST=Night Quartet");
		assertEquals("Blue Train - Night Quartet", Device.player.getMetaData().get("StreamTitle"));
		decoder.callbackWithSubtitleData("ID=7&ARTIST=Skyline Trio&TITLE=Miles Ahead");
		assertEquals("Miles Ahead - Skyline Trio", Device.player.getMetaData().get("StreamTitle"));
		decoder.callbackWithSubtitleData("Live from the harbour");
		assertEquals("Live from the harbour", Device.player.getMetaData().get("StreamTitle"));
		decoder.closeAudioOutput();
	}
}
