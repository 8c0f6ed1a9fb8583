package com.parse;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Parse backend: an in-memory store in the app's process, one list of saved
 * objects per class. initialize starts it empty, as a new process would find it.
 */
public class Parse {
	private static final Map<String, List<ParseObject>> sClasses = new HashMap<String, List<ParseObject>>();
	static Context sContext;

	public static void initialize(Context context, String applicationId, String clientKey) {
		synchronized (sClasses) {
			sClasses.clear();
		}
		sContext = context.getApplicationContext();
		ParseUser.sCurrentUser = null;
		PushService.sChannels.clear();
	}

	/** Keeps a copy of the object under its class, replacing the copy saved before. */
	static void store(ParseObject object) {
		synchronized (sClasses) {
			List<ParseObject> objects = sClasses.get(object.getClassName());
			if (objects == null) {
				objects = new ArrayList<ParseObject>();
				sClasses.put(object.getClassName(), objects);
			}
			if (object.getObjectId() == null) {
				object.setObjectId(UUID.randomUUID().toString().substring(0, 10));
			}
			for (int i = 0; i < objects.size(); i++) {
				if (objects.get(i).getObjectId().equals(object.getObjectId())) {
					objects.remove(i);
					break;
				}
			}
			objects.add(object.copy());
		}
	}

	/** Copies of the saved objects of a class, in the order they were first saved. */
	static List<ParseObject> objectsOf(String className) {
		List<ParseObject> retVal = new ArrayList<ParseObject>();
		synchronized (sClasses) {
			List<ParseObject> objects = sClasses.get(className);
			if (objects != null) {
				for (ParseObject o : objects) {
					retVal.add(o.copy());
				}
			}
		}
		return retVal;
	}
}
