/*
 * Loads the root directory with a known location and checks the rows that Device.rows lists, with
 * section headers marked "== ". It then taps entries and checks that each opens as its kind: a
 * sub-directory, the player or the web view. Finally, with every location provider turned off, the
 * root shows its by-IP local entry in place of the GPS one.
 */
package com.valdara.android.wunderradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest
{
	private static final String DIRECTORY = "http://radio-service.example/support/wunderradio/directory.asp?";

	@Before
	public void setUp() { Device.boot(); }

	@After
	public void tearDown() { Device.shutDown(); }

	@Test
	public void rootShowsSectionsAndTapsOpenWhatEachEntryIs()
	{
		// The fix is stored under the provider that getBestProvider names among enabled providers.
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(locations.getBestProvider(new Criteria(), true));
		here.setLatitude(48.5);
		here.setLongitude(9.25);
		shadowOf(locations).setLastKnownLocation(here.getProvider(), here);

		ListView root = Device.directory(new Intent());
		assertEquals(Arrays.asList("== Featured", "Jazz Lounge", "City Talk", "Station Guide",
				"== Genres", "Rock", "Classical", "== RadioTime", "Local Radio By GPS"), Device.rows(root));

		// a link opens its sub-directory, with the entry's title
		Intent rock = Device.tap(root, "Rock");
		assertEquals(RadioBrowserActivity.class.getName(), rock.getComponent().getClassName());
		assertEquals("Rock", rock.getStringExtra("title"));
		assertEquals(Arrays.asList("== Rock Stations", "Blues Corner", "Garage Nights"), Device.rows(Device.directory(rock)));

		// an audio entry opens the player; a preset_id "s:123" gives the wui_id "rt:123"
		Intent talk = Device.tap(root, "City Talk");
		assertEquals(RadioPlayerActivity.class.getName(), talk.getComponent().getClassName());
		assertEquals("http://stations.example/talk.m3u", talk.getDataString());
		assertEquals("City Talk", talk.getStringExtra("title"));
		assertEquals("rt:123", talk.getStringExtra("wui_id"));
		assertEquals("play", talk.getStringExtra("action"));
		assertEquals("wr:100", Device.tap(root, "Jazz Lounge").getStringExtra("wui_id"));

		// an html entry opens the web view
		Intent guide = Device.tap(root, "Station Guide");
		assertEquals(WebBrowserActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals("http://stations.example/guide.html", guide.getDataString());

		// #TAG#s are filled in on the tap
		assertEquals(DIRECTORY + "page=local&lat=48.5&lon=9.25", Device.tap(root, "Local Radio By GPS").getDataString());
		assertTrue(Device.tap(root, "Classical").getDataString().matches(".*page=classical&t=\\d{12,}"));

		// with no location provider, the other local-radio entry shows
		for (String provider : locations.getAllProviders())
			shadowOf(locations).setProviderEnabled(provider, false);
		ListView withoutLocation = Device.directory(new Intent());
		assertEquals("Local Radio By IP", Device.rows(withoutLocation).get(8));
		// The row count stays 9, so the by-IP entry replaces the GPS entry rather than being
		// added, and its URL carries no position.
		assertEquals(9, withoutLocation.getCount());
		assertEquals(DIRECTORY + "page=local", Device.tap(withoutLocation, "Local Radio By IP").getDataString());
	}
}
