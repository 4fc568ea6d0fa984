package com.lordatro.coveragetester;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, with Robolectric as the host, and prints
 * what the launcher screen shows. Not part of the test run:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// Android creates the manifest's providers when the process starts.
		Robolectric.setupContentProvider(SurveyProvider.class, SurveyProvider.AUTHORITY);
		// The package's launcher activity is looked up, as the home screen would do, rather than
		// named here.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Throws if no activity in the package answers the launcher intent.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// Runs create, start, resume and visible by hand and leaves the activity running. The
		// printed texts are the only output.
		Activity activity = Robolectric.buildActivity(cls, launcher).create().start().resume().visible().get();
		System.out.println("title:   " + activity.getTitle());
		System.out.println("floor:   " + ((TextView) activity.findViewById(R.id.floor_text)).getText());
		System.out.println("address: " + ((TextView) activity.findViewById(R.id.address_text)).getText());
		System.out.println("signal:  " + ((TextView) activity.findViewById(R.id.signal_error)).getText());
	}
}
