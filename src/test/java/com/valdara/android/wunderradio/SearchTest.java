package com.valdara.android.wunderradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
	@Before
	public void setUp() { Device.boot(); }

	@After
	public void tearDown() { Device.shutDown(); }

	@Test
	public void okAndSearchKeyOpenResultsAndAnEmptyFieldNothing()
	{
		Activity browser = Robolectric.buildActivity(RadioBrowserActivity.class).setup().get();
		EditText field = browser.findViewById(R.id.list_edit_entry);

		browser.findViewById(R.id.list_edit_ok).performClick();
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		assertNull(shadowOf(browser).getNextStartedActivity());

		field.setText("jazz");
		browser.findViewById(R.id.list_edit_ok).performClick();
		Intent results = shadowOf(browser).getNextStartedActivity();
		assertEquals("Search results for \"jazz\"", results.getStringExtra("title"));
		assertEquals(Arrays.asList("== Results", "Jazz Archive", "Jazz Lounge"), Device.rows(Device.directory(results)));

		field.setText("city talk");
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		Intent byKey = shadowOf(browser).getNextStartedActivity();
		assertEquals(Arrays.asList("== Results", "City Talk"), Device.rows(Device.directory(byKey)));
	}
}
