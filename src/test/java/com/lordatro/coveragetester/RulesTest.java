/*
 * Checks the static rules the survey screens depend on, without starting any activity. These are
 * the mapping from signal level to dBm and colour, the naming of new surveys, which signals are
 * marked best, and the middle crop of photos. Each test starts from a fresh provider registered in
 * setUp.
 */
package com.lordatro.coveragetester;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the survey jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Before
	public void setUp() {
		Host.startProcess();
	}

	@Test
	public void signalLevelsMapToDbmAndColours() {
		int[] dbm = new int[6];
		int[] rssi = {-2, -1, 0, 1, 2, 31};
		for (int i = 0; i < rssi.length; i++) {
			dbm[i] = SignalGraph.dbForSignal(rssi[i]);
		}
		// Levels 0 to 31 map to -113 + 2 × level dBm (0 → -113, 31 → -51). The values -1 and -2
		// sit below that range at -120 and -127, and -2 is the pending level stored before a
		// measurement.
		assertArrayEquals(new int[] {-127, -120, -113, -111, -109, -51}, dbm);
		assertEquals(-53, SignalGraph.dbForSignal(30));
		// Colour bands: -82 dBm and above is green, -83 to -92 yellow, -93 to -102 the 0xFFFFCC00
		// amber, and -103 and below red. Each boundary is checked on both sides.
		assertEquals(Color.GREEN, SignalGraph.colourForDb(-82));
		assertEquals(Color.YELLOW, SignalGraph.colourForDb(-83));
		assertEquals(Color.YELLOW, SignalGraph.colourForDb(-92));
		assertEquals(0xFFFFCC00, SignalGraph.colourForDb(-93));
		assertEquals(0xFFFFCC00, SignalGraph.colourForDb(-102));
		assertEquals(Color.RED, SignalGraph.colourForDb(-103));
	}

	@Test
	public void newSurveyNamesTakeTheNextFreeNumber() {
		// Leaves a gap at 2 among Survey 1 to 9, so the first new name fills the gap and the
		// second goes past the highest, to Survey 10.
		for (int i = 1; i <= 9; i++) {
			if (i != 2) {
				Host.insertSurvey("Survey " + i, null, 1, null);
			}
		}
		assertEquals("Survey 2", Host.string(SurveyTable.insertSurvey(Host.context()), SurveyTable.NAME));
		assertEquals("Survey 10", Host.string(SurveyTable.insertSurvey(Host.context()), SurveyTable.NAME));
	}

	@Test
	public void bestSignalsAreTheStrongestMeasuredOnes() {
		Uri survey = Host.insertSurvey("Best", null, 1, null);
		long id = Long.parseLong(survey.getLastPathSegment());
		Uri weak = SignalTable.insertSignal(Host.context(), id, 1, 1, 1, 10);
		Uri pending = SignalTable.insertSignal(Host.context(), id, 1, 2, 2, SignalTable.PENDING_RSSI);
		// The pending row is not best, and weak is best as the only measured signal.
		assertEquals("0", Host.string(pending, SignalTable.IS_BEST));
		assertEquals("1", Host.string(weak, SignalTable.IS_BEST));
		// Strong is on floor 2 and tie on floor 1, yet both become best. So best is chosen across
		// all of the survey's floors, and equal top readings all keep the flag.
		Uri strong = SignalTable.insertSignal(Host.context(), id, 2, 3, 3, 20);
		Uri tie = SignalTable.insertSignal(Host.context(), id, 1, 4, 4, 20);
		assertEquals("0", Host.string(weak, SignalTable.IS_BEST));
		assertEquals("1", Host.string(strong, SignalTable.IS_BEST));
		assertEquals("1", Host.string(tie, SignalTable.IS_BEST));
		// Measuring the pending row at 25 lifts it above 20 and moves the flag off the tie.
		SignalTable.updateSignal(Host.context(), id, pending, 25);
		assertEquals("1", Host.string(pending, SignalTable.IS_BEST));
		assertEquals("0", Host.string(tie, SignalTable.IS_BEST));
		Uri none = Host.insertSurvey("None", null, 1, null);
		// A lone reading of 0 in its own survey is expected not to be marked best.
		Uri zero = SignalTable.insertSignal(Host.context(), Long.parseLong(none.getLastPathSegment()), 1, 1, 1, 0);
		assertEquals("0", Host.string(zero, SignalTable.IS_BEST));
	}

	@Test
	public void photosAreCroppedFromTheMiddle() {
		// wide: green between red sides; tall: green between red top and bottom
		Bitmap wide = SurveyTable.cropToAspectRatio(striped(400, 100, true), 200, 200);
		Bitmap tall = SurveyTable.cropToAspectRatio(striped(100, 400, false), 200, 200);
		for (Bitmap b : new Bitmap[] {wide, tall}) {
			assertEquals(200, b.getWidth());
			assertEquals(200, b.getHeight());
			assertEquals(Color.GREEN, b.getPixel(2, 2));
			assertEquals(Color.GREEN, b.getPixel(197, 197));
		}
	}

	private static Bitmap striped(int w, int h, boolean wide) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.RED);
		// Green covers the centred square whose side is the shorter edge: for 400×100 that is x
		// from 150 to 250, and for 100×400 it is y from 150 to 250.
		c.clipRect(wide ? (w - h) / 2 : 0, wide ? 0 : (h - w) / 2, wide ? (w + h) / 2 : w, wide ? h : (h + w) / 2);
		c.drawColor(Color.GREEN);
		return b;
	}
}
