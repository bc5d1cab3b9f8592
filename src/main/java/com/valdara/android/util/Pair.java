package com.valdara.android.util;

/**
 * The app's pair of two values: Android's android.util.Pair under the app's own name.
 */
public class Pair<F, S> extends android.util.Pair<F, S>
{
	/**
	 * Adds nothing to android.util.Pair; first and second are kept as given.
	 */
	public Pair(F first, S second)
	{
		super(first, second);
	}
}
