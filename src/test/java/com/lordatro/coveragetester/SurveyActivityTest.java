package com.lordatro.coveragetester;

import static org.junit.Assert.assertEquals;

import android.location.LocationManager;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {
	@Before
	public void setUp() {
		Host.startProcess();
	}

	@Test
	public void newSurveyIsNamedAndLocated() {
		Host.lastKnown(LocationManager.NETWORK_PROVIDER, 51.5, -0.12, 30f, 60 * 1000);
		SurveyActivity first = Host.survey(null).get();
		Uri uri = Host.uriOf(first);
		assertEquals("Survey 1", Host.string(uri, SurveyTable.NAME));
		assertEquals("Survey 1", first.getTitle().toString());
		assertEquals("1", ((TextView) first.findViewById(R.id.floor_text)).getText().toString());
		assertEquals(51.5, Double.parseDouble(Host.string(uri, SurveyTable.LATITUDE)), 1e-9);
		assertEquals(-0.12, Double.parseDouble(Host.string(uri, SurveyTable.LONGITUDE)), 1e-9);
		assertEquals(30.0, Double.parseDouble(Host.string(uri, SurveyTable.ACCURACY)), 1e-9);
		assertEquals("Survey 2", Host.survey(null).get().getTitle().toString());
	}
}
