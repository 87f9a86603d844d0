/*
 * Constrains a task context to a location plus a proximity value. In the database these are kept
 * as latitude, longitude and proximity joined by semicolons, with Location.convert applied in each
 * direction.
 */
package com.lorrenix.core.domain.constraint;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class LocationConstraint extends TaskContextConstraint {
	private static final long serialVersionUID = -8594516203536374106L;
	private Location location;

	public int proximity = 500;

	@Override
	public String getDBString() {
		// The location must be set first by setData, setLocation or setDBString, otherwise this
		// throws NullPointerException.
		return Location.convert(location.getLatitude(), Location.FORMAT_SECONDS)
				+ ";"
				+ Location.convert(location.getLongitude(),
						Location.FORMAT_SECONDS) + ";" + proximity;
	}

	@Override
	public void setDBString(String s) {
		// Null or empty input leaves location and proximity unchanged.
		if (s == null || s.length() == 0)
			return;

		try {
			StringTokenizer tokenizer = new StringTokenizer(s, ";");
			String lat = tokenizer.nextToken();
			String lg = tokenizer.nextToken();
			// Fewer than three tokens throw NoSuchElementException. A non-numeric third token
			// fails in parseInt only after the new location has been set.
			String prox = tokenizer.nextToken();
			Location l = new Location();

			l.setLatitude(Location.convert(lat));
			l.setLongitude(Location.convert(lg));

			this.setLocation(l);

			this.proximity = Integer.parseInt(prox);
		} catch (NoSuchElementException exc) {
			throw exc;
		}
	}

	@Override
	public void setData(Object location) {
		this.location = new Location((Location) location);
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
}
