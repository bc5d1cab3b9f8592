package com.valdara.android.wunderradio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part around the app, as a device does it and Robolectric leaves to the caller: the
 * stand-in servers of stubs/ on this machine, the permissions granted at install, the player
 * service bound for its action, and a media framework that reads the URL it is handed.
 */
final class Device
{
	/**
	 * The intent action that the player service is bound for; binding matches on this intent.
	 */
	static final String PLAYER_SERVICE_ACTION = "com.valdara.android.wunderradio.PlayerService";

	/** The bytes that the media framework has read from the URL that the app handed it. */
	static final ByteArrayOutputStream played = new ByteArrayOutputStream();
	static ServiceController<PlayerService> service;
	static Player player;
	/** Every status that the player service has reported, in order. */
	static final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());
	/** The app's media player, as the media framework sees it. */
	private static volatile ShadowMediaPlayer media;

	/**
	 * Order matters. The stub server has to answer before any page is fetched. The store reset and
	 * the create listener come before any activity or player exists.
	 */
	static void boot()
	{
		startStandIn();
		freshProcess();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Must be set before the service creates its MediaPlayer, or media is never set.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> media = shadow);
		Intent intent = new Intent(PLAYER_SERVICE_ACTION);
		service = Robolectric.buildService(PlayerService.class, intent).create();
		IBinder binder = service.get().onBind(intent);
		// The test environment does not bind services on its own. This makes bindService with an
		// equal intent deliver the service's own binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, PlayerService.class), binder);
		player = Player.Stub.asInterface(binder);
		// Cleared before registering so that the list holds only this test's statuses.
		statuses.clear();
		try
		{
			player.registerCallback(new IRemoteCallback.Stub()
			{
				public void metaDataChanged(Map options)
				{
					// Updates without a status are ignored.
					if (options.get(PlayerService.META_DATA_KEY_STATUS) != null)
						statuses.add((String) options.get(PlayerService.META_DATA_KEY_STATUS));
				}

				public void stateChanged(boolean playing) {}
			});
		}
		catch (RemoteException e)
		{
			throw new AssertionError(e);
		}
		played.reset();
		// Called when a player is handed a data source. It starts reading the URL and reports a
		// 3600000 ms (one hour) duration with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			read(media, urlOf(dataSource));
			return new ShadowMediaPlayer.MediaInfo(3600000, 0);
		});
	}

	/** Each test runs as a new process of the app would: no store is open yet. */
	private static void freshProcess()
	{
		try
		{
			// _store is static, so setting it to null makes the next getStore open a new store.
			Field store = FavoritesStore.class.getDeclaredField("_store");
			store.setAccessible(true);
			store.set(null, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Answers the dialog on top with its positive or negative button. */
	static void answer(int button)
	{
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	static void shutDown()
	{
		service.destroy();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as the device's main thread would. */
	static void waitFor(String what, BooleanSupplier condition)
	{
		// Gives up after 20 s. The 20 ms sleep lets network and media threads make progress
		// between looper runs.
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/** Opens the player for a station, as a tapped audio entry does. */
	static RadioPlayerActivity openPlayer(String url, String title, String wuiId)
	{
		Intent intent = new Intent().setData(Uri.parse(url)).putExtra("action", "play").putExtra("title", title).putExtra("wui_id", wuiId);
		return Robolectric.buildActivity(RadioPlayerActivity.class, intent).setup().get();
	}

	static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The rows that a directory list shows: a section header's title, or an entry's title. */
	static List<String> rows(ListView list)
	{
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
		{
			Object row = list.getItemAtPosition(i);
			// Entries are Maps with a "title"; anything else is a section header's title.
			rows.add(row instanceof Map ? (String) ((Map<?, ?>) row).get("title") : "== " + row);
		}
		return rows;
	}

	/** Taps the directory row with this title and gives the intent that the tap started. */
	static Intent tap(ListView list, String title)
	{
		// The title must be present: indexOf gives -1 otherwise.
		shadowOf(list).performItemClick(rows(list).indexOf(title));
		// Consumes the started intent; null if the tap started nothing.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Opens Now Playing from the browser's menu. */
	static RadioPlayerActivity nowPlaying()
	{
		Activity browser = Robolectric.buildActivity(RadioBrowserActivity.class).setup().get();
		shadowOf(browser).clickMenuItem(R.id.menu_item_now_playing);
		RadioPlayerActivity player = Robolectric.buildActivity(RadioPlayerActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();
		idle();
		return player;
	}

	/** Opens a directory, as the app does, and waits for its rows. */
	static ListView directory(Intent intent)
	{
		ListView list = Robolectric.buildActivity(RadioBrowserActivity.class, intent).setup().get().getListView();
		// Rows arrive after the directory has loaded, so the method waits for the first one.
		waitFor("the directory", () -> list.getCount() > 0);
		return list;
	}

	private static String urlOf(DataSource dataSource)
	{
		try
		{
			// DataSource keeps the URL only in its private field dataSource.
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			return (String) field.get(dataSource);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * Reads the URL while the player that it was handed to plays, and closes the connection once
	 * that player is stopped or reset, as Android's media framework does.
	 */
	private static void read(ShadowMediaPlayer player, String url)
	{
		new Thread(() -> {
			// States in which the framework stops reading.
			EnumSet<State> stopped = EnumSet.of(State.STOPPED, State.IDLE, State.END);
			try
			{
				// the player takes the source once this provider has answered
				for (long end = System.currentTimeMillis() + 5000; player.getState() == State.IDLE && System.currentTimeMillis() < end; )
					Thread.sleep(5);
				try (InputStream in = new URL(url).openStream())
				{
					byte[] buf = new byte[4096];
					for (int n; !stopped.contains(player.getState()) && (n = in.read(buf)) > 0; )
						synchronized (played) { played.write(buf, 0, n); }
				}
			}
			catch (Exception e)
			{
				// playback stopped
			}
		}, "media framework").start();
	}

	/** Starts stubs/RadioServer.java on the stand-in port unless it answers already. */
	static synchronized void startStandIn()
	{
		// The port comes from the system property stub.port and defaults to 18631.
		int port = Integer.parseInt(System.getProperty("stub.port", "18631"));
		// A server already running, for example from an earlier test in this JVM, is reused.
		if (answers(port))
			return;
		try
		{
			// Runs the same java binary as this JVM, launching the single source file directly.
			String java = ProcessHandle.current().info().command().orElse("java");
			Process process = new ProcessBuilder(java, "stubs/RadioServer.java", String.valueOf(port))
					.redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
			// The server is killed when the test JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			long end = System.currentTimeMillis() + 60000;
			while (!answers(port))
			{
				// Fails early if the process has died instead of waiting the full 60 s.
				if (!process.isAlive() || System.currentTimeMillis() > end)
					throw new IllegalStateException("the stand-in did not start: see target/stub.log");
				Thread.sleep(100);
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static boolean answers(int port)
	{
		try (Socket socket = new Socket())
		{
			// Waits at most 500 ms per connection attempt.
			socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
