package com.quanero.iconnect.ui.calllog;

import android.database.Cursor;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.telephony.PhoneNumberUtils;

/**
 * Collapses runs of adjacent call log rows into groups and reports each run of two or more rows to
 * a GroupCreator; single rows are never reported.
 */
public class CallLogGroupBuilder {
	
	public interface GroupCreator {
		void addGroup(int cursorPosition, int size, boolean expanded);
    }//public interface GroupCreator 
	
	private final GroupCreator mGroupCreator;
	
	public CallLogGroupBuilder(GroupCreator groupCreator) {
        mGroupCreator = groupCreator;
    }//public CallLogGroupBuilder(GroupCreator groupCreator)

	/**
     * Finds groups of consecutive calls to the same number.
     */
    public void addGroups(Cursor cursor) {
        // The cursor's position is moved by this method and left on the last row.
        final int count = cursor.getCount();
        if (count == 0) {
            return;
        }

        int groupStart = 0;
        final int numberColumnIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);
        final int callTypeColumnIndex = cursor.getColumnIndex(CallLog.Calls.TYPE);

        cursor.moveToFirst();
        String currentNumber = cursor.getString(numberColumnIndex);
        int currentCallType = cursor.getInt(callTypeColumnIndex);
        // The number of records in the current group.
        int groupSize = 1;

        // Starting from 1 as we have already read the first record above.
        for (int position = 1; position < count; position++) {
            cursor.moveToNext();
            String number = cursor.getString(numberColumnIndex);
            int callType = cursor.getInt(callTypeColumnIndex);
            // The comparison is always against the first row of the current group, not the
            // previous row.
            boolean sameNumber = equalNumbers(number, currentNumber);
            boolean sameType = false;
            if (sameNumber) {
                // Missed calls group only with missed calls; others with incoming or outgoing calls.
                if (currentCallType == Calls.MISSED_TYPE) {
                    sameType = (currentCallType == callType);
                } else if (callType == Calls.OUTGOING_TYPE || callType == Calls.INCOMING_TYPE) {
                    sameType = true;
                }
            }

            if (sameNumber && sameType) {
                groupSize++;
            } else {
                // Found a new group. Add any previous group.
                if (groupSize > 1) {
                    addGroup(groupStart, groupSize);
                }

                // The row that broke the run starts the next group, so no row is skipped.
                groupStart = position;
                currentNumber = number;
                currentCallType = callType;

                // Start a new group and reset the group size.
                groupSize = 1;
            }
        }

        // We might have a leftover group, add it.
        if (groupSize > 1) {
            // Because the leftover group always runs to the end, its start is count - groupSize;
            // with 10 rows and a final group of 3 it starts at 7.
            addGroup(count - groupSize, groupSize);
        }
    }
	
    /**
     * Creates a group at the given position in the cursor.
     *
     * @param cursorPosition Cursor position of the first call in this group in the call
     *            log cursor.
     * @param size The number of calls in this group.
     */
    private void addGroup(int cursorPosition, int size) {
        // Groups are always reported collapsed.
        mGroupCreator.addGroup(cursorPosition, size, /* expanded */ false);
    }//private void addGroup(int cursorPosition, int size)

    /**
     * Returns whether the two numbers should be considered equal.
     * <p>
     * They are considered equal if they are identical or if PhoneNumberUtils.compare()
     * says so.
     */
    private boolean equalNumbers(String number1, String number2) {
        // The exact match is checked first; two nulls fall through to PhoneNumberUtils.compare.
        if (number1 != null && number2 != null && number1.equals(number2)) {
            return true;
        } else {
            return PhoneNumberUtils.compare(number1, number2);
        }
    }//private boolean equalNumbers(String number1, String number2)

}//public class CallLogGroupBuilder
