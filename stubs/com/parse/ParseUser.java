package com.parse;

/**
 * Stand-in for a Parse backend user, an object of the user class. With automatic users enabled
 * the current user is made on first request.
 */
public class ParseUser extends ParseObject {
	static ParseUser sCurrentUser;
	private static boolean sAutomaticUser;

	public ParseUser() {
		super("_User");
	}

	public static void enableAutomaticUser() {
		sAutomaticUser = true;
	}

	public static synchronized ParseUser getCurrentUser() {
		if (sCurrentUser == null && sAutomaticUser) {
			sCurrentUser = new ParseUser();
		}
		return sCurrentUser;
	}
}
