/*
 * Keeps fields in a map and, on save, stamps its times and stores a copy in the in-process store
 * rather than on a server; later changes reach the store only through another save.
 */
package com.parse;

import org.json.JSONArray;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Parse backend object: the fields put on it, kept by the in-memory store (Parse)
 * when saved.
 */
public class ParseObject {
	private final String mClassName;
	private final Map<String, Object> mData = new HashMap<String, Object>();
	private String mObjectId;
	private Date mCreatedAt;
	private Date mUpdatedAt;

	public ParseObject(String className) {
		mClassName = className;
	}

	String getClassName() {
		return mClassName;
	}

	public synchronized void put(String key, Object value) {
		mData.put(key, value);
	}

	public synchronized void increment(String key, Number amount) {
		Object old = mData.get(key);
		long base = old instanceof Number ? ((Number) old).longValue() : 0;
		mData.put(key, base + amount.longValue());
	}

	/** objectId reads as a field too, so queries can match on it. */
	synchronized Object get(String key) {
		return "objectId".equals(key) ? mObjectId : mData.get(key);
	}

	synchronized boolean has(String key) {
		return get(key) != null;
	}

	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	public int getInt(String key) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public JSONArray getJSONArray(String key) {
		Object value = get(key);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	public synchronized String getObjectId() {
		return mObjectId;
	}

	synchronized void setObjectId(String objectId) {
		mObjectId = objectId;
	}

	public synchronized Date getCreatedAt() {
		return mCreatedAt;
	}

	public synchronized Date getUpdatedAt() {
		return mUpdatedAt;
	}

	/** Gives the object an id and its times, and stores it under its class. */
	public void save() throws ParseException {
		synchronized (this) {
			mUpdatedAt = new Date();
			if (mCreatedAt == null) {
				mCreatedAt = mUpdatedAt;
			}
		}
		Parse.store(this);
	}

	public void saveInBackground() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					save();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	synchronized ParseObject copy() {
		ParseObject retVal = "_User".equals(mClassName) ? new ParseUser() : new ParseObject(mClassName);
		retVal.mData.putAll(mData);
		retVal.mObjectId = mObjectId;
		retVal.mCreatedAt = mCreatedAt;
		retVal.mUpdatedAt = mUpdatedAt;
		return retVal;
	}
}
