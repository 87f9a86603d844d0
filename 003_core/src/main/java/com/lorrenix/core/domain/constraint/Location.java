/*
 * Declares the point type behind LocationConstraint: a copy constructor, latitude and longitude
 * accessors, and two static convert overloads used when writing and reading its database string.
 */
package com.lorrenix.core.domain.constraint;

public class Location {

	public static final String FORMAT_SECONDS = null;

	public Location(Location l) {
	}

	public Location() {
	}

	public Object getLatitude() {
		return null;
	}

	public Object getLongitude() {
		return null;
	}

	public static int convert(Object l, String s) {
		return 0;
	}

	public static Object convert(String l) {
		return null;
	}

	public void setLongitude(Object l) {

	}

	public void setLatitude(Object l) {

	}

}
