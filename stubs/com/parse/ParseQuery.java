package com.parse;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for a Parse backend query over the in-memory store: the saved objects of one class
 * that meet every condition, in the order asked for, at most the limit (100 unless set).
 */
public class ParseQuery {
	private interface Condition {
		boolean matches(ParseObject o);
	}

	private final String mClassName;
	private final List<Condition> mConditions = new ArrayList<Condition>();
	private String mDescendingKey;
	private int mLimit = 100;

	public ParseQuery(String className) {
		mClassName = className;
	}

	public static ParseQuery getUserQuery() {
		return new ParseQuery("_User");
	}

	public void whereEqualTo(final String key, final Object value) {
		mConditions.add(new Condition() {
			public boolean matches(ParseObject o) {
				return value.equals(o.get(key));
			}
		});
	}

	public void whereContainedIn(final String key, final Collection<? extends Object> values) {
		mConditions.add(new Condition() {
			public boolean matches(ParseObject o) {
				return values.contains(o.get(key));
			}
		});
	}

	public void whereExists(final String key) {
		mConditions.add(new Condition() {
			public boolean matches(ParseObject o) {
				return o.has(key);
			}
		});
	}

	public void orderByDescending(String key) {
		mDescendingKey = key;
	}

	public void setLimit(int limit) {
		mLimit = limit;
	}

	/** Like the backend's, a query fails without an active network connection. */
	public List<ParseObject> find() throws ParseException {
		NetworkInfo net = ((ConnectivityManager) Parse.sContext.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (net == null || !net.isConnected()) {
			throw new ParseException();
		}
		List<ParseObject> retVal = Parse.objectsOf(mClassName);
		Iterator<ParseObject> iter = retVal.iterator();
		while (iter.hasNext()) {
			ParseObject o = iter.next();
			for (Condition c : mConditions) {
				if (!c.matches(o)) {
					iter.remove();
					break;
				}
			}
		}
		if (mDescendingKey != null) {
			Collections.sort(retVal, new Comparator<ParseObject>() {
				public int compare(ParseObject a, ParseObject b) {
					return compareValues(b.get(mDescendingKey), a.get(mDescendingKey));
				}
			});
		}
		return retVal.size() > mLimit ? new ArrayList<ParseObject>(retVal.subList(0, mLimit)) : retVal;
	}

	/** Numbers by value, other values by their text; a missing value sorts lowest. */
	private static int compareValues(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		return a.toString().compareTo(b.toString());
	}
}
