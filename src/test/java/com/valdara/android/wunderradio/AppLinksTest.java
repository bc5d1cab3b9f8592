package com.valdara.android.wunderradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AppLinksTest
{
	private static final String GUIDE = "http://stations.example/guide.html";
	private static final String JAZZ = "http://stations.example/jazz.pls";

	@Before
	public void setUp() { Device.boot(); }

	@After
	public void tearDown() { Device.shutDown(); }

	@Test
	public void webEntryLoadsThePageInjectsTheScriptAndPlaysWhatThePageLaunches() throws Exception
	{
		Activity web = Robolectric.buildActivity(WebBrowserActivity.class, new Intent().setData(Uri.parse(GUIDE))).setup().get();
		WebView view = web.findViewById(R.id.wv1);
		// The page loads on the main looper, so the test waits for it before the page is finished.
		Device.waitFor("the page", () -> GUIDE.equals(shadowOf(view).getLastLoadedUrl()));

		// The page is finished by hand. The client then loads the asset script wrapped in a
		// self-calling function as a javascript: URL; the script is read from the asset file so
		// the check follows its content.
		shadowOf(view).getWebViewClient().onPageFinished(view, GUIDE);
		String script = new String(Files.readAllBytes(Paths.get("src/main/assets/android_inject.js")), "UTF-8");
		assertEquals("javascript:(function(){" + script + "})()", shadowOf(view).getLastLoadedUrl());

		// a link of the page, pressed once the script is in
		Object page = shadowOf(view).getJavascriptInterface("WunderRadio");
		// The interface object's class isn't known here, so its method is found by reflection;
		// setAccessible lets the call through even when that class is not public.
		Method launch = page.getClass().getMethod("launchRadioURL", String.class);
		launch.setAccessible(true);
		launch.invoke(page, JAZZ);
		Intent player = shadowOf(web).getNextStartedActivity();
		assertEquals(RadioPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(JAZZ, player.getDataString());
		// The id joins the page URL and the stream URL as "webentered:web=<page>~stream=<stream>".
		assertEquals("webentered:web=" + GUIDE + "~stream=" + JAZZ, player.getStringExtra("wui_id"));
	}

	@Test
	public void wunderradioLinksDoTheirActionAndBadOnesNothing() throws Exception
	{
		// link() adds the "station name" and "station wui_id" extras, which play hands on as title
		// and wui_id.
		Intent play = started(link("wunderradio://?action=play&station=" + JAZZ));
		assertEquals(RadioPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(JAZZ, play.getDataString());
		assertEquals("Jazz Lounge", play.getStringExtra("title"));
		assertEquals("wr:100", play.getStringExtra("wui_id"));

		String rock = "http://radio-service.example/support/wunderradio/directory.asp?page=rock";
		Intent open = started(link("wunderradio://?action=open&url=" + rock));
		assertEquals(RadioBrowserActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(rock, open.getDataString());

		Intent browser = started(link("wunderradio://?action=safari&url=" + GUIDE));
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(GUIDE, browser.getDataString());

		String station = JAZZ + "?sid=1&bitrate=128";
		// The station URL is encoded so its own query, sid=1&bitrate=128, stays inside the url
		// parameter; the shortcut's station parameter must give it back whole.
		link("wunderradio://?action=addtohome&url=" + Uri.encode(station));
		Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("Jazz Lounge", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals(R.drawable.icon, RuntimeEnvironment.getApplication().getResources().getIdentifier(
				((Intent.ShortcutIconResource) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)).resourceName, null, null));
		assertEquals(station, ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getData().getQueryParameter("station"));

		// a link from a page or another app comes with no extras
		Intent bare = started(handle(new Intent(Intent.ACTION_VIEW, Uri.parse("wunderradio://?action=play&station=" + JAZZ))));
		assertEquals(JAZZ, bare.getDataString());
		assertNull(bare.getStringExtra("title"));
		assertEquals(RadioBrowserActivity.class.getName(), started(handle(new Intent(Intent.ACTION_VIEW,
				Uri.parse("wunderradio://?action=open&url=" + GUIDE)))).getComponent().getClassName());
		handle(new Intent(Intent.ACTION_VIEW, Uri.parse("wunderradio://?action=addtohome&url=" + JAZZ)));
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());

		// A station plays first, so each refused link can be shown to leave playback running. The
		// refused links are: no data, a non-wunderradio scheme, no action, an unknown action, and
		// minutes that aren't a number. Each one finishes the handler, starts nothing and sends no
		// broadcast.
		Device.openPlayer(JAZZ, "Jazz Lounge", "wr:100");
		Device.waitFor("playing", () -> Device.statuses.contains("Playing"));
		for (String refused : new String[] { null, "http://stations.example/?action=play&station=" + JAZZ,
				"wunderradio://?station=" + JAZZ, "wunderradio://?action=dance", "wunderradio://?action=sleep&minutes=soon" })
			assertNull(refused, started(link(refused)));
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
		assertTrue(Device.player.isPlaying());

		// minutes=0 stops playback through the service, so the test waits for it.
		link("wunderradio://?action=sleep&minutes=0");
		Device.waitFor("the sleep timer", () -> !isPlaying());
	}

	@Test
	public void quitFinishesTheScreensAndAsksTheActivityManagerToRestartThePackage()
	{
		Activity browser = Robolectric.buildActivity(RadioBrowserActivity.class).setup().get();
		shadowOf(browser).clickMenuItem(R.id.menu_item_quit);
		ActivityManager manager = (ActivityManager) browser.getSystemService(Context.ACTIVITY_SERVICE);
		// Quitting has the activity manager record the app's own package as the one to restart,
		// and the browser finishes.
		assertEquals(browser.getPackageName(), shadowOf(manager).getBackgroundPackage());
		assertTrue(browser.isFinishing());
	}

	/** Opens a link as the browser hands it on, with the extras that a skin's select item adds. */
	private static Activity link(String uri)
	{
		// A null uri leaves the intent without data.
		Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("station name", "Jazz Lounge").putExtra("station wui_id", "wr:100");
		if (uri != null)
			intent.setData(Uri.parse(uri));
		return handle(intent);
	}

	private static Activity handle(Intent intent)
	{
		// The looper is run so that posted work takes effect; the handler must finish itself for
		// every link, good or bad.
		Activity handler = Robolectric.buildActivity(WunderradioURLHandlerActivity.class, intent).setup().get();
		Device.idle();
		assertTrue(handler.isFinishing());
		return handler;
	}

	private static Intent started(Activity activity)
	{
		return shadowOf(activity).getNextStartedActivity();
	}

	private static boolean isPlaying()
	{
		try
		{
			// RemoteException is wrapped because a BooleanSupplier passed to waitFor can't throw
			// checked exceptions.
			return Device.player.isPlaying();
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}
}
