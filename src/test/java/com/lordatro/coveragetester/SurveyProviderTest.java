/*
 * Tests that the provider at SurveyProvider.AUTHORITY serves the survey and signal tables through
 * content URIs under Robolectric. For each table it inserts two rows and checks their ids and MIME
 * types. It then updates and deletes the first row by its row URI, and expects an insert on a row
 * URI to fail. Afterward it reruns createTable on the live provider's tables and expects
 * clearDatabase to empty both tables.
 */
package com.lordatro.coveragetester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurveyProviderTest {
	private static final String BASE = "content://" + SurveyProvider.AUTHORITY + "/";

	@Test
	public void tablesServeRowsByUri() {
		Host.startProcess();
		ContentResolver cr = Host.context().getContentResolver();
		for (String table : new String[] {"survey", "signal"}) {
			Uri uri = Uri.parse(BASE + table);
			String column = table.equals("survey") ? "name" : "rssi";
			ContentValues v = new ContentValues();
			v.put(column, "7");
			Uri first = cr.insert(uri, v);
			Uri second = cr.insert(uri, v);
			// Ids start at 1 on a fresh table, so the second insert gets _id 2.
			assertEquals(BASE + table + "/1", first.toString());
			assertEquals(2, Host.count(uri, null));
			assertEquals(2L, Long.parseLong(Host.string(second, "_id")));
			assertEquals("vnd.android.cursor.dir/vnd." + SurveyProvider.AUTHORITY + "." + table, cr.getType(uri));
			assertEquals("vnd.android.cursor.item/vnd." + SurveyProvider.AUTHORITY + "." + table, cr.getType(first));
			v.put(column, "9");
			assertEquals(1, cr.update(first, v, null, null));
			assertEquals("9", Host.string(first, column));
			// The update through row URI /1 changed only that row.
			assertEquals("7", Host.string(second, column));
			assertEquals(1, cr.delete(first, null, null));
			assertEquals(1, Host.count(uri, null));
			try {
				cr.insert(second, v);
				fail("insert on a row");
			} catch (IllegalArgumentException expected) {
			}
		}
		SimpleProvider provider = (SimpleProvider) cr.acquireContentProviderClient(SurveyProvider.AUTHORITY).getLocalContentProvider();
		for (SimpleTable table : provider.mTables) {
			// Rerunning createTable keeps the existing survey row, as the count of 1 below
			// requires.
			table.createTable(provider.getDatabase());
		}
		assertEquals(1, Host.count(Uri.parse(BASE + "survey"), null));
		SurveyProvider.clearDatabase(Host.context());
		assertEquals(0, Host.count(Uri.parse(BASE + "survey"), null));
		assertEquals(0, Host.count(Uri.parse(BASE + "signal"), null));
	}
}
