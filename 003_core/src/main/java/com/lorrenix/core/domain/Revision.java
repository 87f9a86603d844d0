/*
 * A JPA entity made of a database-generated id and the revision number num.
 */
package com.lorrenix.core.domain;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * Single row holding the highest sync revision applied to the user DB.
 */
@Entity
public class Revision
implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private long				id;
	private long				num;

	public Revision() {
		super();
	}

	/**
	 * The annotations sit on getters, so JPA uses property access and maps the getter and setter
	 * pairs rather than the fields.
	 */
	@Id
	@GeneratedValue (strategy = GenerationType.IDENTITY)
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getNum() {
		return num;
	}

	public void setNum(long num) {
		this.num = num;
	}
}
