package com.quanero.iconnect.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

public class SortedListTest {

	@Test
	public void itemsStayInComparatorOrderAndEqualOnesKeepTheirArrivalOrder() {
		// by length only, so "bb" and "cc" compare equal
		List<String> xList = new SortedList<String>(new LinkedList<String>(), new Comparator<String>() {
			public int compare(String a, String b) { return a.length() - b.length(); }
		});
		xList.add("ccc");
		xList.add("bb");
		xList.addAll(Arrays.asList("a", "dddd", "cc"));
		assertEquals("[a, bb, cc, ccc, dddd]", xList.toString());
		xList.remove("ccc");
		xList.add("e");
		assertEquals("[a, e, bb, cc, dddd]", xList.toString());
		assertEquals("bb", xList.get(2));
	}
}
