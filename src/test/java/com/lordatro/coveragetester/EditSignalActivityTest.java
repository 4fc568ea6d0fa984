/*
 * Checks the screen that edits one saved signal: opening it from a tapped marker, its title,
 * deleting it and attaching a photo. Each test runs against a fresh provider holding one survey
 * named Signals on floor 1. tearDown destroys every activity the test started through Host.
 */
package com.lordatro.coveragetester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditSignalActivityTest {
	/**
	 * Content uri of the survey that each test adds its signals to; it is set anew before every
	 * test.
	 */
	Uri mSurvey;

	@Before
	public void setUp() {
		Host.startProcess();
		mSurvey = Host.insertSurvey("Signals", null, 1, null);
	}

	@After
	public void tearDown() {
		Host.endProcess();
	}

	/**
	 * Builds an explicit ACTION_EDIT intent on a signal uri, the same kind the survey screen
	 * starts from a marker tap.
	 */
	private static EditSignalActivity edit(Uri signal) {
		return Host.start(EditSignalActivity.class, new Intent(Intent.ACTION_EDIT, signal)
				.setClass(Host.context(), EditSignalActivity.class)).get();
	}

	@Test
	public void tapOnMarkerOpensTheSignal() {
		Host.insertSignal(mSurvey, 1, 100, 100, 10, 0, null);
		Uri signal = Host.insertSignal(mSurvey, 1, 512, 512, 20, 1, null);
		Uri pending = Host.insertSignal(mSurvey, 1, 900, 900, -2, 0, null);
		SurveyActivity survey = Host.survey(mSurvey).get();
		HouseView house = (HouseView) survey.findViewById(R.id.house_view);
		// Marker positions run from 0 to 1024 on each axis, so the centre of the house view lands
		// on the 512,512 signal and not on the ones at 100 or 900.
		Host.tap(house, house.getWidth() / 2f, house.getHeight() / 2f);
		Intent started = shadowOf(survey).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, started.getAction());
		assertEquals(signal, started.getData());
		assertEquals(EditSignalActivity.class.getName(), started.getComponent().getClassName());

		EditSignalActivity activity = Host.start(EditSignalActivity.class, started).get();
		// The title is the reading in dBm. For stored level 20 the expected -73 is -113 + 2 × 20,
		// while a pending level of -2 gets an empty title.
		assertEquals("-73 dBm", activity.getTitle().toString());
		activity.findViewById(R.id.done_button).performClick();
		assertTrue(activity.isFinishing());
		assertEquals("", edit(pending).getTitle().toString());
	}

	@Test
	public void deleteRemovesSignalAndPhotoAndMovesBest() throws Exception {
		Uri weak = Host.insertSignal(mSurvey, 1, 100, 100, 10, 0, null);
		Uri best = Host.insertSignal(mSurvey, 1, 500, 500, 20, 1, null);
		String photo = Host.png("Signal" + best.getLastPathSegment() + ".png");
		EditSignalActivity activity = edit(best);
		activity.findViewById(R.id.delete_button).performClick();
		assertEquals(null, Host.string(best, SignalTable.RSSI));
		assertFalse(new File(photo).exists());
		// With the best signal gone, the remaining measured one (level 10) is expected to take the
		// best flag.
		assertEquals("1", Host.string(weak, SignalTable.IS_BEST));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void signalPhotoIsScaledAndStored() throws Exception {
		Host.cameraApp();
		Uri signal = Host.insertSignal(mSurvey, 1, 500, 500, 20, 1, null);
		EditSignalActivity activity = edit(signal);
		// takePhoto answers with a 400×300 JPEG. The activity is expected to delete it and keep a
		// 200-pixel-wide PNG, named after the signal's row id, in the signal's PHOTO column.
		File jpeg = Host.takePhoto(activity);
		File png = Host.file("Signal" + signal.getLastPathSegment() + ".png");
		assertFalse(jpeg.exists());
		assertEquals(200, Host.widthOf(png.getPath()));
		assertEquals(png.getPath(), Host.string(signal, SignalTable.PHOTO));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_button).getVisibility());
	}
}
