package com.parse;

/**
 * Stand-in for the Parse backend's error, which save and find declare.
 */
public class ParseException extends Exception {
}
