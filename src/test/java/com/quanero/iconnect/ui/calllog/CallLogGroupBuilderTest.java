/*
 * Feeds a seven-row MatrixCursor of calls to CallLogGroupBuilder and records each group it reports
 * as "position+size", adding " expanded" when flagged. The expected list pins down which
 * consecutive rows merge and which stay alone.
 */
package com.quanero.iconnect.ui.calllog;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;
import android.provider.CallLog.Calls;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallLogGroupBuilderTest {

	@Test
	public void runsOfCallsWithTheSameNumberAreGrouped() {
		MatrixCursor calls = new MatrixCursor(new String[] { Calls._ID, Calls.NUMBER, Calls.TYPE });
		Object[][] rows = {
				{ 1, "+886912345678", Calls.OUTGOING_TYPE },
				{ 2, "0912345678", Calls.INCOMING_TYPE },	// the same number, dialled nationally
				{ 3, "+886912345678", Calls.OUTGOING_TYPE },
				{ 4, "+14155550100", Calls.MISSED_TYPE },
				{ 5, "+14155550100", Calls.MISSED_TYPE },
				{ 6, "+14155550100", Calls.INCOMING_TYPE },	// a missed run takes only missed calls
				{ 7, "+442079460000", Calls.OUTGOING_TYPE } };
		for (Object[] row : rows) calls.addRow(row);

		final List<String> groups = new ArrayList<String>();
		new CallLogGroupBuilder(new CallLogGroupBuilder.GroupCreator() {
			public void addGroup(int cursorPosition, int size, boolean expanded) {
				groups.add(cursorPosition + "+" + size + (expanded ? " expanded" : ""));
			}
		}).addGroups(calls);

		// Traced: rows 0 to 2 hold one number in international and national form, so they form a
		// group at 0 of size 3. Rows 3 and 4 are missed calls from one number, a group at 3 of
		// size 2. Row 5 is incoming, so it leaves the missed run. Rows 5 and 6 stand alone and
		// produce no group, and none is expanded.
		assertEquals("[0+3, 3+2]", groups.toString());
	}
}
