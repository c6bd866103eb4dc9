package com.quanero.iconnect.utils;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A List kept in comparator order: add and addAll insert each item after the items that do not
 * sort after it. Everything else works on the backing list.
 */
public class SortedList<E> extends AbstractList<E> {
	private final List<E> mBackingList;
	private final Comparator<? super E> mComparator;

	public SortedList(List<E> backingList, Comparator<? super E> comparator) {
		mBackingList = backingList;
		mComparator = comparator;
	}

	@Override
	public boolean add(E item) {
		ListIterator<E> xIterator = mBackingList.listIterator();
		while (xIterator.hasNext()) {
			// Stops at the first item that sorts after the new one. Equal items stay ahead of it,
			// so equals keep their insertion order.
			if (mComparator.compare(xIterator.next(), item) > 0) {
				// Stepping back puts the new item before that item.
				xIterator.previous();
				break;
			}
		}
		// If no item sorts after it, the iterator is at the end and the item is appended.
		xIterator.add(item);
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends E> items) {
		for (E item : items) {
			add(item);
		}
		// True whenever items is non-empty, since every add succeeds.
		return !items.isEmpty();
	}

	@Override
	public E get(int index) {
		return mBackingList.get(index);
	}

	@Override
	public int size() {
		return mBackingList.size();
	}

	@Override
	public void clear() {
		mBackingList.clear();
	}

	@Override
	public Iterator<E> iterator() {
		return mBackingList.iterator();
	}
}
