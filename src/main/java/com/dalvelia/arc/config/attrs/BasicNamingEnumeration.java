/*
 * List-backed naming enumeration that is filled with add and then read once. The first read call
 * of either style creates one shared iterator, so both method pairs advance the same position.
 * Adding after that makes the next read throw ConcurrentModificationException; close does nothing,
 * and reading cannot restart.
 */
package com.dalvelia.arc.config.attrs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class BasicNamingEnumeration<T> implements NamingEnumeration<T> {
	protected List<T>	values = new ArrayList<T>();
	protected	Iterator<T>	itr = null;
	public BasicNamingEnumeration() {
	}
	
	public void add(T value) {
		values.add(value);
	}

	@Override
	public boolean hasMoreElements() {
		if(itr == null)
			itr = values.iterator();
		return itr.hasNext();
	}

	@Override
	public T nextElement() {
		if(itr == null)
			itr = values.iterator();
		return itr.next();
	}

	@Override
	public boolean hasMore() throws NamingException {
		if(itr == null)
			itr = values.iterator();
		return itr.hasNext();
	}

	@Override
	public T next() throws NamingException {
		if(itr == null)
			itr = values.iterator();
		return itr.next();
	}

	@Override
	public void close() throws NamingException {
	}

}
