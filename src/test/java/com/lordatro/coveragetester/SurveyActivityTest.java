/*
 * Drives the survey screen under Robolectric. It covers creating and locating a new survey,
 * showing a saved one, the live signal graph, measuring by tapping the house plan, signal markers,
 * floor changes, the survey photo, and the rename, delete and email menu items. Geocoder is
 * replaced by Host.SharedGeocoder, so addresses come from Host.geocodes. Each test gets a fresh
 * provider in setUp and builds its rows and fakes through Host, and tearDown destroys every
 * activity the test started.
 */
package com.lordatro.coveragetester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.SharedGeocoder.class)
public class SurveyActivityTest {
	@Before
	public void setUp() {
		Host.startProcess();
	}

	@After
	public void tearDown() {
		Host.endProcess();
	}

	@Test
	public void newSurveyIsNamedAndLocated() throws Exception {
		// A GPS location 4 minutes old at ±5 m and a network one 1 minute old at ±30 m. The stored
		// values below are the network one's, so here the newer location wins over the more
		// accurate one.
		Host.lastKnown(LocationManager.GPS_PROVIDER, 50.0, 1.0, 5f, 4 * 60 * 1000);
		Host.lastKnown(LocationManager.NETWORK_PROVIDER, 51.5, -0.12, 30f, 60 * 1000);
		Host.geocodes("1 High Street", "London");
		SurveyActivity first = Host.survey(null).get();
		Uri uri = Host.uriOf(first);
		// Names start at Survey 1 in an empty table, and the title follows the stored name.
		assertEquals("Survey 1", Host.string(uri, SurveyTable.NAME));
		assertEquals("Survey 1", first.getTitle().toString());
		assertEquals("1", Host.text(first, R.id.floor_text));
		assertEquals(51.5, Double.parseDouble(Host.string(uri, SurveyTable.LATITUDE)), 1e-9);
		assertEquals(-0.12, Double.parseDouble(Host.string(uri, SurveyTable.LONGITUDE)), 1e-9);
		assertEquals(30.0, Double.parseDouble(Host.string(uri, SurveyTable.ACCURACY)), 1e-9);
		// Geocoding runs on a worker thread, so the test polls for the address before checking its
		// text.
		Host.awaitColumn(uri, SurveyTable.ADDRESS);
		// The address text is the accuracy in metres in brackets, followed by the address lines
		// joined by commas.
		assertEquals("(±30 m) 1 High Street, London", Host.string(uri, SurveyTable.ADDRESS));
		assertEquals("(±30 m) 1 High Street, London", Host.text(first, R.id.address_text));
		SurveyActivity second = Host.survey(null).get();
		assertEquals("Survey 2", second.getTitle().toString());
		// Also waits for the second survey's geocoding, so that its worker finishes inside this
		// test.
		Host.awaitColumn(Host.uriOf(second), SurveyTable.ADDRESS);
	}

	@Test
	public void newSurveyWithoutRecentFixWaitsForOne() throws Exception {
		// The only location is a 6-minute-old GPS one, too old to use. So the activity listens on
		// both providers and leaves LATITUDE null.
		Host.lastKnown(LocationManager.GPS_PROVIDER, 50.0, 1.0, 5f, 6 * 60 * 1000);
		Host.geocodes("2 Low Road");
		SurveyActivity activity = Host.survey(null).get();
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
		Uri uri = Host.uriOf(activity);
		assertNull(Host.string(uri, SurveyTable.LATITUDE));

		// The first update is stored, and once the posted work runs every location listener has
		// been removed.
		shadowOf(lm).simulateLocation(Host.location(LocationManager.NETWORK_PROVIDER, 48.8, 2.3, 12f, 0));
		Host.idle(0);
		assertEquals(48.8, Double.parseDouble(Host.string(uri, SurveyTable.LATITUDE)), 1e-9);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		Host.awaitColumn(uri, SurveyTable.ADDRESS);
		assertEquals("(±12 m) 2 Low Road", Host.text(activity, R.id.address_text));
	}

	@Test
	public void savedSurveyShowsItsDetailsAndSignals() throws Exception {
		// A saved survey on floor 3 with a photo, one signal on that floor and one on floor 1.
		Uri uri = Host.insertSurvey("Kitchen", "(±5 m) Home", 3, Host.png("Survey9.png"));
		Host.insertSignal(uri, 3, 512, 512, 20, 1, null);
		Host.insertSignal(uri, 1, 100, 900, 10, 0, null);
		SurveyActivity activity = Host.survey(uri).get();
		assertEquals("Kitchen", activity.getTitle().toString());
		assertEquals("(±5 m) Home", Host.text(activity, R.id.address_text));
		assertEquals("3", Host.text(activity, R.id.floor_text));
		ImageButton camera = (ImageButton) activity.findViewById(R.id.camera_button);
		assertEquals(200, ((BitmapDrawable) camera.getDrawable()).getBitmap().getWidth());
		HouseView house = (HouseView) activity.findViewById(R.id.house_view);
		// Both signals get a marker, including the one on another floor.
		assertEquals(2, house.getChildCount());
		// Child 1 is the floor 3 signal because markers follow floor order. Its 512,512 position
		// must sit at the view's centre, within one pixel.
		View centred = house.getChildAt(1);
		assertEquals(house.getWidth() / 2, (centred.getLeft() + centred.getRight()) / 2, 1);
		assertEquals(house.getHeight() / 2, (centred.getTop() + centred.getBottom()) / 2, 1);
	}

	@Test
	public void signalGraphShowsNetworkErrorsAndStopsOnPause() throws Exception {
		ActivityController<SurveyActivity> controller = Host.survey(null);
		SurveyActivity activity = controller.get();
		View error = activity.findViewById(R.id.signal_error);
		// Each error case sends -75 dBm, so only the airplane flag or the radio types change the
		// message.
		Host.airplane(true);
		Host.signal(activity, -75);
		assertEquals(activity.getString(R.string.in_airplane_mode), Host.text(activity, R.id.signal_error));
		Host.airplane(false);
		Host.signal(activity, TelephonyManager.PHONE_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_UMTS, -75);
		assertEquals(activity.getString(R.string.no_gsm_connection), Host.text(activity, R.id.signal_error));
		Host.signal(activity, TelephonyManager.PHONE_TYPE_GSM, TelephonyManager.NETWORK_TYPE_UNKNOWN, -75);
		assertEquals(activity.getString(R.string.no_signal), Host.text(activity, R.id.signal_error));
		Host.signal(activity, TelephonyManager.PHONE_TYPE_GSM, TelephonyManager.NETWORK_TYPE_EDGE, -75);
		assertEquals("Not a 3G network: EDGE", Host.text(activity, R.id.signal_error));
		assertEquals(View.VISIBLE, error.getVisibility());
		// After an error report the current level reads -1.
		assertEquals(-1, SignalGraph.currentRssi());

		Host.signal(activity, -75);
		assertEquals(View.GONE, error.getVisibility());
		GraphView graph = (GraphView) activity.findViewById(R.id.signal_graph);
		// The graph's newest sample holds the last good reading in dBm.
		assertEquals(-75, graph.mSignalData.get(graph.mSignalData.size() - 1).dbm);

		// After the pause, the real-time sleeps give any timer running outside the looper a chance
		// to post. An unchanged newest sample, the same object, shows that the graph stopped
		// sampling.
		controller.pause();
		Thread.sleep(300);
		Host.idle(0);
		Object last = graph.mSignalData.get(graph.mSignalData.size() - 1);
		Host.signal(activity, -91);
		Thread.sleep(600);
		Host.idle(0);
		assertTrue(last == graph.mSignalData.get(graph.mSignalData.size() - 1));
	}

	@Test
	public void tapMeasuresSignalAfterTenSeconds() throws Exception {
		SurveyActivity activity = Host.survey(null).get();
		Uri signals = SignalTable.getInstance().getContentUri();
		HouseView house = (HouseView) activity.findViewById(R.id.house_view);
		// A CDMA phone gives no 3G reading, so a tap shows a toast and adds no row.
		Host.signal(activity, TelephonyManager.PHONE_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_UMTS, -75);
		Host.tap(house, house.getWidth() / 2f, house.getHeight() / 4f);
		assertEquals(activity.getString(R.string.no_3g_signal), Host.toast());
		assertEquals(0, Host.count(signals, null));

		Host.signal(activity, -75);
		// A tap at mid-width, a quarter of the way down, stores a pending row (level -2) at
		// 512,256 on floor 1. The second tap, made while that measurement is pending, adds no row.
		Host.tap(house, house.getWidth() / 2f, house.getHeight() / 4f);
		Host.tap(house, house.getWidth() - 1f, house.getHeight() - 1f);
		assertEquals(1, Host.count(signals, null));
		assertEquals(1, Host.count(signals, "rssi = -2 AND nx = 512 AND ny = 256 AND floor = 1"));
		// Ten seconds later the reading is stored: -75 dBm gives level (-75 + 113) / 2 = 19, and
		// as the only measured signal it is best.
		Host.idle(10 * 1000);
		assertEquals(1, Host.count(signals, "rssi = 19 AND is_best = 1"));
	}

	@Test
	public void markersShowEachSignalsState() throws Exception {
		Uri uri = Host.insertSurvey("Markers", null, 1, null);
		Host.insertSignal(uri, 1, 100, 100, -2, 0, null);
		Host.insertSignal(uri, 1, 500, 500, 20, 1, Host.png("Signal1.png"));
		Host.insertSignal(uri, 1, 900, 900, 10, 0, null);
		Host.insertSignal(uri, 2, 300, 700, 15, 0, null);
		HouseView house = (HouseView) Host.survey(uri).get().findViewById(R.id.house_view);
		// For each marker this builds one digit per view (ghost floor, scanning spinner, dBm text,
		// meter, best background, photo indicator), 1 when visible. The dBm text and the ghost
		// floor text follow.
		String[] shown = new String[4];
		for (int i = 0; i < 4; i++) {
			View v = house.getChildAt(i);
			shown[i] = visible(v, R.id.ghost_floor_text) + visible(v, R.id.scanning_progress) + visible(v, R.id.db_text)
					+ visible(v, R.id.meter_view) + visible(v, R.id.best_background) + visible(v, R.id.photo_indicator_image)
					+ " " + ((android.widget.TextView) v.findViewById(R.id.db_text)).getText()
					+ ((android.widget.TextView) v.findViewById(R.id.ghost_floor_text)).getText();
		}
		// rows come ordered by floor, then as inserted
		assertEquals("010000 1", shown[0]);
		// The best signal with a photo shows dBm text, meter, best background and photo indicator;
		// -73 dBm is -113 + 2 × 20.
		assertEquals("001111 -73 dBm1", shown[1]);
		// A measured signal that is not best shows only its dBm text and meter: -93 dBm for level
		// 10.
		assertEquals("001100 -93 dBm1", shown[2]);
		// A floor 2 signal seen from floor 1 shows only its ghost floor number.
		assertEquals("100000 2", shown[3]);
		MeterView meter = (MeterView) house.getChildAt(1).findViewById(R.id.meter_view);
		// The meter keeps the raw level, 20, while its colour is chosen from the dBm value.
		assertEquals(20, meter.mValue);
		assertEquals(SignalGraph.colourForDb(-73), meter.mColour);
	}

	private static String visible(View parent, int id) {
		return parent.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0";
	}

	@Test
	public void upAndDownChangeTheFloor() throws Exception {
		Uri uri = Host.insertSurvey("Floors", null, 1, null);
		Host.insertSignal(uri, 2, 500, 500, 20, 1, null);
		SurveyActivity activity = Host.survey(uri).get();
		HouseView house = (HouseView) activity.findViewById(R.id.house_view);
		// On floor 1 the floor 2 signal shows as a ghost.
		assertEquals(View.VISIBLE, house.getChildAt(0).findViewById(R.id.ghost_floor_text).getVisibility());
		activity.findViewById(R.id.up_button).performClick();
		// Runs the work the click posted for up to 100 ms before the floor is read.
		Host.idle(100);
		assertEquals("2", Host.text(activity, R.id.floor_text));
		// Each floor change is also written to the survey's LAST_FLOOR.
		assertEquals("2", Host.string(uri, SurveyTable.LAST_FLOOR));
		assertEquals(View.VISIBLE, house.getChildAt(0).findViewById(R.id.db_text).getVisibility());
		activity.findViewById(R.id.down_button).performClick();
		// Two presses from floor 2 reach floor 0, so floors below 1 are allowed.
		activity.findViewById(R.id.down_button).performClick();
		Host.idle(100);
		assertEquals("0", Host.text(activity, R.id.floor_text));
		assertEquals("0", Host.string(uri, SurveyTable.LAST_FLOOR));
		assertEquals(View.VISIBLE, house.getChildAt(0).findViewById(R.id.ghost_floor_text).getVisibility());
	}

	@Test
	public void surveyPhotoIsScaledAndStored() throws Exception {
		// With no camera app registered the camera button is hidden.
		assertEquals(View.GONE, Host.survey(null).get().findViewById(R.id.camera_button).getVisibility());
		Host.cameraApp();
		SurveyActivity activity = Host.survey(null).get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_button).getVisibility());
		File jpeg = Host.takePhoto(activity);
		// The photo file is named after the survey's row id, held in mSurveyId.
		File png = Host.file("Survey" + activity.mSurveyId + ".png");
		assertFalse(jpeg.exists());
		assertEquals(200, Host.widthOf(png.getPath()));
		assertEquals(png.getPath(), Host.string(Host.uriOf(activity), SurveyTable.PHOTO));

		// With storage unmounted, a camera click shows a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		activity.findViewById(R.id.camera_button).performClick();
		assertEquals(activity.getString(R.string.toast_cannot_save_photo_sd_not_mounted), Host.toast());
	}

	@Test
	public void renameChecksTheNewName() {
		Host.insertSurvey("Taken", null, 1, null);
		// Taken does not follow the Survey N pattern, so the new survey is still Survey 1.
		SurveyActivity activity = Host.survey(null).get();
		shadowOf(activity).clickMenuItem(R.id.menu_rename);
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = (EditText) dialog.findViewById(R.id.rename_dialog_name);
		assertEquals("Survey 1", name.getText().toString());
		// An empty name and then a name already in use are each rejected with a toast; a free name
		// then renames the survey and closes the dialog.
		name.setText("");
		dialog.findViewById(R.id.rename_dialog_ok).performClick();
		assertEquals(activity.getString(R.string.toast_please_enter_survey_name), Host.toast());
		name.setText("Taken");
		dialog.findViewById(R.id.rename_dialog_ok).performClick();
		assertEquals(activity.getString(R.string.toast_survey_name_already_used), Host.toast());
		name.setText("Attic");
		dialog.findViewById(R.id.rename_dialog_ok).performClick();
		assertEquals("Attic", activity.getTitle().toString());
		assertEquals("Attic", Host.string(Host.uriOf(activity), SurveyTable.NAME));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void deleteRemovesSurveySignalsAndPhotos() throws Exception {
		Uri uri = Host.insertSurvey("Gone", null, 1, null);
		String photo = Host.png("Survey" + uri.getLastPathSegment() + ".png");
		String signalPhoto = Host.png("Signal77.png");
		Host.insertSignal(uri, 1, 10, 10, 20, 1, signalPhoto);
		Uri other = Host.insertSurvey("Kept", null, 1, null);
		// A second survey's signal must survive the delete.
		Host.insertSignal(other, 1, 10, 10, 20, 1, null);
		SurveyActivity activity = Host.survey(uri).get();
		shadowOf(activity).clickMenuItem(R.id.menu_delete);
		assertNull(Host.string(uri, SurveyTable.NAME));
		// Only the other survey's signal remains.
		assertEquals(1, Host.count(SignalTable.getInstance().getContentUri(), null));
		assertFalse(new File(photo).exists());
		assertFalse(new File(signalPhoto).exists());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void emailOffersTheSurveyAsCsv() throws Exception {
		Uri uri = Host.insertSurvey("Mail", "Home", 1, null);
		Host.insertSignal(uri, 2, 10, 20, 20, 1, null);
		// A measured signal on floor 2 and a pending one on floor 1; only the measured one is
		// expected in the CSV.
		Host.insertSignal(uri, 1, 30, 40, -2, 0, null);
		SurveyActivity activity = Host.survey(uri).get();
		shadowOf(activity).clickMenuItem(R.id.menu_email);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(activity.getString(R.string.coverage_survey_email_subject_prefix) + " Mail", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The CSV is read straight from the path of the EXTRA_STREAM file uri.
		File csv = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals("Survey Name,\" Mail\"", lines.get(0));
		assertEquals("Address,\"Home\"", lines.get(1));
		assertEquals("Floor,X,Y,dBm,Best", lines.get(7));
		// The single data row holds floor, X, Y, dBm (-113 + 2 × 20 = -73) and the best flag. Nine
		// lines in all means the pending signal is left out.
		assertEquals("2,10,20,-73,1", lines.get(8));
		assertEquals(9, lines.size());

		SurveyActivity snap = Host.survey(Host.insertSurvey("Snap", null, 1, Host.png("Survey99.png"))).get();
		shadowOf(snap).clickMenuItem(R.id.menu_email);
		send = shadowOf(snap).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// A survey photo makes the mail ACTION_SEND_MULTIPLE with two streams, the CSV and the
		// photo.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

		// With storage unmounted, the email item shows a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		shadowOf(activity).clickMenuItem(R.id.menu_email);
		assertEquals(activity.getString(R.string.toast_cannot_email_survey_sd_not_mounted), Host.toast());
	}
}
