package com.valdara.android.wunderradio;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Android creates a managed dialog (its onCreate too) before onPrepareDialog, so the prepared
 * dialog already holds its list; Robolectric's showDialog prepares it first. This shadow runs
 * Android's own showDialog.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity
{
	@RealObject
	private Activity activity;

	@Override
	protected boolean showDialog(int id, Bundle args)
	{
		return Shadow.directlyOn(activity, Activity.class, "showDialog",
				ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
	}
}
