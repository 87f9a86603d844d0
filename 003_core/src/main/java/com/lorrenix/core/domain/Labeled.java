/*
 * Abstract base for persisted domain objects: a string id that Hibernate generates as a uuid, and
 * a label. Equality goes by concrete class and id, ordering goes by label and then id, and
 * toString gives the short class name and id. equals throws rather than compare an object without
 * an id, except for TaskTiming instances.
 */
package com.lorrenix.core.domain;

import com.lorrenix.core.util.AbstractConfiguration;

import java.io.Serializable;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;

@MappedSuperclass
public abstract class Labeled
implements Comparable<Identifiable>, Serializable, Identifiable
{
	private static final long serialVersionUID = 1L;

	public String			id;

	private String			label;

	public Labeled() {
		super();
	}

	public Labeled(String id, String label) {
		super();
		this.id = id;
		this.label = label;
	}

	@Override
	@Id
	@GeneratedValue (generator = "uuidGen")
	@GenericGenerator (name = "uuidGen", strategy = "uuid")
	public final String getId() {
		return id;
	}

	@Override
	public final void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Two unsaved objects of the same class both hash to 31, so putting them in one hash set
	 * reaches this check and throws, unless they are TaskTiming.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Identifiable other = (Identifiable)obj;
		if ((getId() == null) && !(this instanceof TaskTiming)) {
			throw new RuntimeException("comparing of not persisted is not allowed: " + this);
		}
		if ((other.getId() == null) && !(other instanceof TaskTiming)) {
			throw new RuntimeException("comparing of not persisted is not allowed: " + other);
		}
		return getId().equals(other.getId());
	}

	/**
	 * Any object without an id hashes to 31, which stays consistent with equals because those
	 * objects are never reported equal.
	 */
	@Override
	public int hashCode() {
		return (id == null) ? 31 : id.hashCode();
	}

	/**
	 * Takes the simple name after the last dot, e.g. com.lorrenix.core.domain.Task gives Task;
	 * Transient keeps it out of the mapping and out of Util.getState.
	 */
	@Transient
	public String getClassName() {
		String s = getClass().getName();
		int pos = s.lastIndexOf('.');
		if (pos >= 0) {
			s = s.substring(pos + 1);
		}
		return s;
	}

	@Override
	public String toString() {
		return getClassName() + "#" + getId() + (AbstractConfiguration.DEVEL ? (": \"" + getLabel() + '"') : "");
	}

	/**
	 * Null labels sort first, then labels decide, and ids break ties or order objects that are not
	 * Labeled. The result is clamped to -1, 0 or 1, e.g. labels "a" and "c" give -2 from
	 * String.compareTo and return -1. Comparing against null returns -1, so null sorts last.
	 */
	@Override
	@Transient
	public int compareTo(Identifiable o) {
		if (o == null) {
			return -1;
		}
		int res = 0;
		if (o instanceof Labeled) {
			String thisLabel = getLabel();
			String otherLabel = ((Labeled)o).getLabel();
			if ((thisLabel == null) && (otherLabel == null)) {
				res = 0;
			} else if ((thisLabel == null) && (otherLabel != null)) {
				return -1;
			} else if ((thisLabel != null) && (otherLabel == null)) {
				return 1;
			} else {
				res = thisLabel.compareTo(otherLabel);
			}
		}
		if (res == 0) {
			res = getId().compareTo(o.getId());
		}
		if (res > 1) {
			res = 1;
		} else if (res < -1) {
			res = -1;
		}
		return res;
	}

	@Override
	public void cleanCache() {
	}
}
