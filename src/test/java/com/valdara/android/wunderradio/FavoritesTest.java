/*
 * Walks favorites through the menus. The browser adds and removes its directory and the player
 * adds and removes a station, each after a confirmation dialog. The favorites screen then lists,
 * opens and deletes them. Each step is checked in the FavoritesStore got from the root activity,
 * and Device.boot clears that store's static field so the run starts with none open.
 */
package com.valdara.android.wunderradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest
{
	private static final String ROCK = "http://radio-service.example/support/wunderradio/directory.asp?page=rock";

	@Before
	public void setUp() { Device.boot(); }

	@After
	public void tearDown() { Device.shutDown(); }

	@Test
	public void addRemoveListOpenAndDeleteFavorites()
	{
		// the browser's menu adds its directory after the confirmation, and then removes it
		RadioBrowserActivity root = Robolectric.buildActivity(RadioBrowserActivity.class).setup().get();
		FavoritesStore store = FavoritesStore.getStore(root);
		// The same menu item toggles: the first tap is refused and adds nothing, the second adds
		// the directory under "Stations", and the third removes it because it is already a
		// favorite.
		shadowOf(root).clickMenuItem(R.id.menu_item_add_to_favorites);
		Device.answer(AlertDialog.BUTTON_NEGATIVE);
		assertNull(store.getFavorite(Favorite.TYPE_DIRECTORY, root.getDirectoryUrlString()));
		shadowOf(root).clickMenuItem(R.id.menu_item_add_to_favorites);
		Device.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Stations", store.getFavorite(Favorite.TYPE_DIRECTORY, root.getDirectoryUrlString()).getTitle());
		shadowOf(root).clickMenuItem(R.id.menu_item_add_to_favorites);
		Device.answer(AlertDialog.BUTTON_POSITIVE);
		assertNull(store.getFavorite(Favorite.TYPE_DIRECTORY, root.getDirectoryUrlString()));

		// Rock stays a favorite for the listing below.
		RadioBrowserActivity rock = Robolectric.buildActivity(RadioBrowserActivity.class,
				new Intent().setData(Uri.parse(ROCK)).putExtra("title", "Rock")).setup().get();
		shadowOf(rock).clickMenuItem(R.id.menu_item_add_to_favorites);
		Device.answer(AlertDialog.BUTTON_POSITIVE);

		// the player's menu adds the station under its title, or asks for one
		RadioPlayerActivity jazz = Device.openPlayer("http://stations.example/jazz.pls", "Jazz Lounge", "wr:100");
		// A titled station is stored once confirmed, keyed by its wui_id.
		shadowOf(jazz).clickMenuItem(R.id.menu_item_add_to_favorites);
		Device.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("http://stations.example/jazz.pls", store.getFavorite(Favorite.TYPE_AUDIO, "wr:100").getURL());

		// With an empty title, confirming stores nothing. The next try fills the title dialog's
		// field and answers two dialogs in turn, and the station is stored as "Talk"; a third try
		// removes it.
		RadioPlayerActivity talk = Device.openPlayer("http://stations.example/talk.m3u", "", "rt:123");
		shadowOf(talk).clickMenuItem(R.id.menu_item_add_to_favorites);
		Device.answer(AlertDialog.BUTTON_POSITIVE);
		assertNull(store.getFavorite(Favorite.TYPE_AUDIO, "rt:123"));
		shadowOf(talk).clickMenuItem(R.id.menu_item_add_to_favorites);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText("Talk");
		Device.answer(AlertDialog.BUTTON_POSITIVE);
		Device.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Talk", store.getFavorite(Favorite.TYPE_AUDIO, "rt:123").getTitle());
		shadowOf(talk).clickMenuItem(R.id.menu_item_add_to_favorites);
		Device.answer(AlertDialog.BUTTON_POSITIVE);
		assertNull(store.getFavorite(Favorite.TYPE_AUDIO, "rt:123"));

		// the favorites screen lists them under its header and opens each as what it is
		FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
		ListView list = favorites.getListView();
		assertEquals(Arrays.asList("Rock", "Jazz Lounge"), titles(list));
		// the header row opens nothing and has no context menu
		shadowOf(list).performItemClick(0);
		assertNull(shadowOf(favorites).getNextStartedActivity());
		assertFalse(list.showContextMenuForChild(list.getChildAt(0)));
		shadowOf(list).performItemClick(1);
		Intent directory = shadowOf(favorites).getNextStartedActivity();
		assertEquals(RadioBrowserActivity.class.getName(), directory.getComponent().getClassName());
		assertEquals(ROCK, directory.getDataString());
		shadowOf(list).performItemClick(2);
		Intent station = shadowOf(favorites).getNextStartedActivity();
		assertEquals(RadioPlayerActivity.class.getName(), station.getComponent().getClassName());
		assertEquals("wr:100", station.getStringExtra("wui_id"));

		// its context menu deletes one after the confirmation, and the list shows it
		final ContextMenu.ContextMenuInfo rockRow = new AdapterView.AdapterContextMenuInfo(null, 1, 0);
		favorites.onContextItemSelected(new RoboMenuItem(0) {
			@Override public ContextMenu.ContextMenuInfo getMenuInfo() { return rockRow; }
		});
		assertEquals(Arrays.asList("Rock", "Jazz Lounge"), titles(list));
		Device.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Jazz Lounge"), titles(list));
	}

	private static List<String> titles(ListView list)
	{
		List<String> titles = new java.util.ArrayList<String>();
		// Starting at 1 skips the header row, and column 1 of each cursor row holds the title.
		for (int i = 1; i < list.getCount(); i++)
			titles.add(((android.database.Cursor) list.getItemAtPosition(i)).getString(1));
		return titles;
	}
}
