/*
 * Holds objects through weak references, so entries vanish once their objects are collected. Each
 * pass over the list drops cleared references as it goes, and identity, not equals, decides
 * duplicates.
 */
package org.belbevio.WifiManager.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class WeakBag<T> {
	private final List<WeakReference<T>> mList = new ArrayList<WeakReference<T>>();
	
	public WeakBag() {}
	
	public void add(T obj) {
		final Iterator<WeakReference<T>> i = mList.iterator();
		
		while (i.hasNext()) {
			final T test = i.next().get();
			
			if (test == null) {
				i.remove();
				continue;
			}
			
			if (test == obj) {
				return;
			}
		}
		
		// Reached only when no live entry is this same object, so an object is stored at most
		// once.
		mList.add(new WeakReference<T>(obj));
	}
	
	public void clear() {
		mList.clear();
	}

	public void remove(T obj) {
		final Iterator<WeakReference<T>> i = mList.iterator();
		
		while (i.hasNext()) {
			final T test = i.next().get();
			
			if (test == null) {
				i.remove();
				continue;
			}
			
			if (test == obj) {
				i.remove();
				return;
			}
		}
	}
	
	/**
	 * Returns a snapshot of the live objects held strongly, so they stay reachable while the
	 * caller uses it.
	 */
	public Collection<T> values() {
		List<T> result = new ArrayList<T>(mList.size());
		final Iterator<WeakReference<T>> i = mList.iterator();
		
		while (i.hasNext()) {
			final T test = i.next().get();
			
			if (test == null) {
				i.remove();
				continue;
			}
			
			result.add(test);
		}
		
		return result;
	}
}
