/*
 * Defines the id contract for domain objects, plus a hook for clearing cached state and static
 * helpers in Util that turn objects into comparable snapshots. idify converts entities, dates,
 * collections and arrays into id-based Serializable values. isSame compares old and new values
 * loosely, so collections in a different order still match. getState and getValues read property
 * values through public getters by reflection. getState skips getters marked BackupOmit or
 * Transient and sorts by property name, so two snapshots of the same class line up position by
 * position.
 */
package com.lorrenix.core.domain;

import com.lorrenix.core.db.BackupOmit;
import com.lorrenix.core.util.DateUtil;
import com.lorrenix.core.util.ObjectUtil;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.persistence.Transient;

/**
 * Identifiable object has {@link #getId()} and {@link #setId(String)}.
 */
public interface Identifiable {

	/** Returns the object's id. */
	public String getId();

	/** Sets the object's id. */
	public void setId(String id);

	public void cleanCache();

	public static class Util
	{
		/**
		 * Expects a non-null collection with non-null elements; the array gets one slot per
		 * element, filled in iteration order.
		 */
		public static final String[] toString(Collection<? extends Identifiable> objs) {
			String[] arr = new String[objs.size()];
			Iterator<? extends Identifiable> it = objs.iterator();
			int i = 0;
			while (it.hasNext()) {
				arr[i++] = it.next().getId();
			}
			return arr;
		}

		/**
		 * Null elements are skipped but still counted in the array size, so for [a, null, b] the
		 * result is [a.id, b.id, null], with the unused slots left null at the end.
		 */
		public static final String[] toIds(Collection<? extends Identifiable> objs) {
			if (objs == null) {
				return new String[0];
			}
			String[] arr = new String[objs.size()];
			int i = 0;
			for (Identifiable obj : objs) {
				if (obj == null) {
					continue;
				}
				arr[i++] = obj.getId();
			}
			return arr;
		}

		/**
		 * A null collection yields an empty list; each element must be non-null, since getId is
		 * called on it.
		 */
		public static final List<String> toIdsCollection(Collection<? extends Identifiable> objs) {
			if (objs == null) {
				return new ArrayList<String>(0);
			}
			List<String> arr = new ArrayList<String>(objs.size());
			for (Identifiable obj : objs) {
				arr.add(obj.getId());
			}
			return arr;
		}

		/**
		 * Applies idify to each slot of a new array of the same length; a null array stays null.
		 */
		public static Serializable[] idifyComplexTypes(Object[] state) {
			if (state == null) {
				return null;
			}
			Serializable[] clone = new Serializable[state.length];
			for (int p = 0; p < state.length; p++) {
				clone[p] = idify(state[p]);
			}
			return clone;
		}

		/**
		 * Reduces a value recursively. Entities become their id, and java.sql Timestamp and Date
		 * become a date that DateUtil builds from their milliseconds. Collections and object
		 * arrays become ArrayLists of reduced elements, so a list of entities becomes a list of
		 * ids. Any other value is cast directly, which throws ClassCastException if it is not
		 * Serializable.
		 */
		public static Serializable idify(Object cur) {
			if (cur == null) {
				return null;
			} else if (cur instanceof Identifiable) {
				return ((Identifiable)cur).getId();
			} else if ((cur instanceof Timestamp) || (cur instanceof Date)) {
				java.util.Date date = (java.util.Date)cur;
				return new DateUtil().toDate(date.getTime());
			} else if (cur instanceof Collection) {
				Collection<?> curC = (Collection<?>)cur;
				ArrayList<Object> arr = new ArrayList<Object>(curC.size());
				for (Object obj : curC) {
					arr.add(idify(obj));
				}
				return arr;
			} else if (cur instanceof Object[]) {
				Object[] curA = (Object[])cur;
				ArrayList<Object> arr = new ArrayList<Object>(curA.length);
				for (Object obj : curA) {
					arr.add(idify(obj));
				}
				return arr;
			}
			return (Serializable)cur;
		}

		/**
		 * Values match when ObjectUtil.equals holds, or when either side is a collection or object
		 * array and both give equal element sets. Order and duplicates are ignored, so [a, b, a]
		 * matches {b, a}, and a single value matches a one-element list holding it.
		 */
		public static boolean isSame(Object oldO, Object newO) {
			if (ObjectUtil.equals(oldO, newO)) {
				return true;
			}

			boolean comparingArrays = (oldO instanceof Object[]) || (oldO instanceof Collection);

			comparingArrays |= (newO instanceof Object[]) || (newO instanceof Collection);
			if (comparingArrays) {
				Set<?> oldC = toSet(oldO);
				Set<?> newC = toSet(newO);
				return oldC.equals(newC);
			}
			return false;
		}

		/**
		 * A value that is not a collection becomes a one-element set and null becomes an empty
		 * set, so isSame treats null and an empty collection as the same.
		 */
		private static Set toSet(Object o) {
			if (o instanceof Collection) {
				return new HashSet((Collection<?>)o);
			} else if (o instanceof Object[]) {
				return new HashSet(Arrays.asList((Object[])o));
			} else {
				HashSet set = new HashSet(1, 1);
				if (o != null) {
					set.add(o);
				}
				return set;
			}
		}

		/** Orders methods by property name; methods that are no property getters come first. */
		private static final Comparator<Method> METHOD_COMPARATOR = new Comparator<Method>() {
			@Override
			public int compare(Method o1, Method o2) {
				String prop1 = getPropertyName(o1);
				String prop2 = getPropertyName(o2);
				if (prop1 == null) {
					return (prop2 == null) ? 0 : -1;
				} else if (prop2 == null) {
					return 1;
				} else {
					return prop1.compareTo(prop2);
				}
			}
		};

		/**
		 * Strips a get or is prefix and lower-cases the next character, so getDueDate gives
		 * dueDate, isSimple gives simple and getClass gives class; parameters and return type are
		 * not checked.
		 */
		private static final String getPropertyName(Method method) {
			String name = method.getName();
			if (name.startsWith("get")) {
				name = name.substring("get".length());
			} else if (name.startsWith("is")) {
				name = name.substring("is".length());
			} else {
				return null;
			}
			name = name.substring(0, 1).toLowerCase() + name.substring(1);
			return name;
		}

		/**
		 * Returns a two-element array: property names as String[] and their current values as
		 * Object[], at matching positions. Sorting the methods first makes the order depend only
		 * on property names, not on the order getMethods returns.
		 */
		public static Object[] getState(Serializable ident) throws Exception {
			List<String> props = new ArrayList<String>();
			List<Object> values = new ArrayList<Object>();
			Method[] methods = ident.getClass().getMethods();
			Arrays.sort(methods, METHOD_COMPARATOR);
			for (Method method : methods) {
				String prop = getPropertyName(method);
				// getClass yields the name class and is excluded here, together with classname.
				if ((prop != null) && (!"class".equals(prop)) && (!"classname".equals(prop))) {
					// Getters marked BackupOmit or Transient are left out, so the lazy sets in
					// Task and TaskContext are not loaded. Any getter that takes parameters, such
					// as Task.isChildOf, needs one of these marks, because invoke is called with
					// no arguments. If reading the annotations fails, the error is printed and the
					// property is kept.
					try {
						if ((method.getAnnotation(BackupOmit.class) != null) //
								|| (method.getAnnotation(Transient.class) != null)) {
							continue;
						}
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}
					props.add(prop);
					// An exception thrown by the getter propagates out of getState.
					Object value = method.invoke(ident);
					values.add(value);
				}
			}
			return new Object[] {props.toArray(new String[props.size()]), values.toArray(new Object[values.size()]),};
		}

		/**
		 * Places each value at the position of its name in props; names with no matching getter
		 * stay null. Unlike getState, this ignores BackupOmit and Transient, so asking for
		 * children triggers the lazy load from the service.
		 */
		public static Object[] getValues(Serializable ident, String[] props) throws Exception {
			Object[] values = new Object[props.length];
			List<String> propSet = Arrays.asList(props);
			for (Method method : ident.getClass().getMethods()) {
				String propName = getPropertyName(method);
				if (propName != null) {
					int pos = propSet.indexOf(propName);
					if (pos >= 0) {
						values[pos] = method.invoke(ident);
					}
				}
			}
			return values;
		}
	}

}
