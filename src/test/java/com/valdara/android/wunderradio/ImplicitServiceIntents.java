package com.valdara.android.wunderradio;

import android.app.ActivityThread;
import android.content.Intent;
import android.os.Build;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android accepts a service intent that names only an action from an app that targets an SDK
 * below 21, as this app's manifest does; Robolectric refuses it for every app. This shadow keeps
 * Android's rule.
 */
@Implements(className = "android.app.ContextImpl")
public class ImplicitServiceIntents extends ShadowContextImpl
{
	@Override
	protected void validateServiceIntent(Intent intent)
	{
		if (ActivityThread.currentApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(intent);
	}
}
