package com.parse;

/**
 * Stand-in for the Parse backend's error, which save and find declare; a query
 * throws it without an active network connection.
 */
public class ParseException extends Exception {
}
