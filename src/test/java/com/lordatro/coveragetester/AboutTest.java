/*
 * Drives the About screen from the survey screen's menu and checks what it shows and what it
 * starts. The test opens a launcher survey and follows the intent that the about menu item starts
 * into a real About activity. It then checks the version line, the single link in the credits
 * text, the support mail chooser and the OK button. Host.startProcess must run first so the survey
 * provider exists, and Host.endProcess closes both activities at the end.
 */
package com.lordatro.coveragetester;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	@Test
	public void aboutShowsVersionLinksAndMailsSupport() throws Exception {
		Host.startProcess();
		SurveyActivity survey = Host.survey(null).get();
		shadowOf(survey).clickMenuItem(R.id.menu_about);
		Intent open = shadowOf(survey).getNextStartedActivity();
		assertEquals(About.class.getName(), open.getComponent().getClassName());
		About about = Host.start(About.class, open).get();
		assertEquals("Version 1.0 (build 1)", Host.text(about, R.id.VersionTextView));
		TextView developedBy = (TextView) about.findViewById(R.id.DevelopedByTextView);
		assertTrue(developedBy.getMovementMethod() instanceof LinkMovementMethod);
		// The credits text must be a Spanned holding exactly one URLSpan; the cast fails if the
		// view holds plain text.
		assertEquals(1, ((Spanned) developedBy.getText()).getSpans(0, developedBy.length(), URLSpan.class).length);

		about.findViewById(R.id.ContactSupportButton).performClick();
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(about.getString(R.string.coverage_tester_support_request_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// Nothing on the test device handles mail, so a fake compose activity is registered with a
		// filter for ACTION_SEND and the message/rfc822 type. Exactly one match shows that the
		// support intent carries an action and type that this filter accepts.
		ComponentName mailApp = new ComponentName("mail.app", "mail.app.Compose");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("message/rfc822");
		shadowOf(about.getPackageManager()).addActivityIfNotPresent(mailApp);
		shadowOf(about.getPackageManager()).addIntentFilterForActivity(mailApp, filter);
		assertEquals(1, about.getPackageManager().queryIntentActivities(mail, 0).size());

		about.findViewById(R.id.AboutOKButton).performClick();
		assertTrue(about.isFinishing());
		Host.endProcess();
	}
}
