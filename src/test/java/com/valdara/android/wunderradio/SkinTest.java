package com.valdara.android.wunderradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdara.android.wunderradio.skin.ScreenSkinLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SkinTest
{
	private static final String DIRECTORY = "http://radio-service.example/support/wunderradio/";

	@Before
	public void setUp() { Device.boot(); }

	@After
	public void tearDown() { Device.shutDown(); }

	@Test
	public void stationSkinShowsItsInfoSimilarStationsAndLinksAndIsCached()
	{
		Activity player = jazzLounge();
		assertEquals("Jazz Lounge Smooth Jazz - Springfield", Device.text(player, R.id.player_title_location));
		assertEquals("Jazz", Device.text(player, R.id.player_genre));

		ViewGroup similar = player.findViewById(R.id.similar_station_list_layout);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < similar.getChildCount(); i++)
			names.add(((TextView) similar.getChildAt(i)).getText().toString());
		names.sort(null);
		assertEquals(Arrays.asList("Blues Corner", "Jazz Archive"), names);
		similar.performClick();
		Intent related = shadowOf(player).getNextStartedActivity();
		assertEquals("Related to Jazz Lounge", related.getStringExtra("title"));
		assertEquals(Arrays.asList("== Similar stations", "Jazz Archive", "Blues Corner"), Device.rows(Device.directory(related)));

		ViewGroup links = player.findViewById(R.id.links_layout);
		assertEquals(3, links.getChildCount());
		ImageView logo = (ImageView) links.getChildAt(0);
		Device.waitFor("the logo", () -> logo.getDrawable() != null);
		assertEquals(32, logo.getDrawable().getIntrinsicWidth());
		logo.performClick();
		Intent page = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://stations.example/guide.html", page.getDataString());

		TextView more = (TextView) links.getChildAt(1);
		assertEquals("More like this", more.getText().toString());
		assertEquals(0xFF8B0000, more.getCurrentTextColor());
		more.performClick();
		Intent like = shadowOf(player).getNextStartedActivity();
		assertEquals("Stations like Jazz Lounge", like.getStringExtra("title"));
		assertEquals(DIRECTORY + "directory.asp?page=classical", like.getDataString());

		// Now Playing for the station shows the skin from the cache
		Activity nowPlaying = Device.nowPlaying();
		Device.waitFor("the cached skin", () -> Device.text(nowPlaying, R.id.player_title_location).equals("Jazz Lounge Smooth Jazz - Springfield"));
		assertEquals(3, ((ViewGroup) nowPlaying.findViewById(R.id.links_layout)).getChildCount());

		// a skin that fails to download is not cached over the last whole one
		RadioPlayerActivity talk = Device.openPlayer("http://stations.example/talk.m3u", "City Talk", "wr:200");
		Device.waitFor("the failed skin", () -> Device.text(talk, R.id.player_title_location).length() > 0);
		assertEquals("Jazz Lounge", new ScreenSkinLoader(talk, talk).loadFromLocalCache().getTitle());
	}

	@Test
	public void selectItemsTakeTheTagsOfEachShowing()
	{
		Activity player = Device.openPlayer("http://stations.example/missing.pls", "Jazz Lounge", "wr:100");
		Device.waitFor("the skin", () -> Device.text(player, R.id.player_title_location).length() > 0);
		View findSong = ((ViewGroup) player.findViewById(R.id.links_layout)).getChildAt(2);
		findSong.performClick();
		assertEquals("Search ", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0));
		ShadowDialog.getLatestDialog().dismiss();

		Device.service.get().onMetaDataString("StreamTitle='Night Owls - Blue Moon';");
		Device.idle();
		findSong.performClick();
		assertEquals("Search Night Owls - Blue Moon", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0));
	}

	@Test
	public void selectItemsTakeTheirTagsFromTheStreamMetadata()
	{
		Activity player = jazzLounge();
		Device.waitFor("the stream title", () -> Device.text(player, R.id.stream_title).length() > 0);
		((ViewGroup) player.findViewById(R.id.links_layout)).getChildAt(2).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		assertEquals("Search Skyline Trio - Miles Ahead", items.getAdapter().getItem(0));
		assertEquals("Add to home screen", items.getAdapter().getItem(1));

		shadowOf(items).performItemClick(0);
		Intent search = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, search.getAction());
		assertEquals("Skyline Trio - Miles Ahead", search.getData().getQueryParameter("q"));
		assertEquals("Skyline Trio", search.getData().getQueryParameter("by"));
		assertEquals("Jazz Lounge", search.getStringExtra("station name"));
		assertEquals("wr:100", search.getStringExtra("station wui_id"));
		assertNotNull(search.getParcelableExtra("station logo"));
	}

	private static Activity jazzLounge()
	{
		Activity player = Device.openPlayer("http://stations.example/jazz.pls", "Jazz Lounge", "wr:100");
		Device.waitFor("the skin", () -> Device.text(player, R.id.player_title_location).length() > 0);
		return player;
	}
}
