/*
 * Records one entity change for synchronization: the entity type and id, the names of the changed
 * properties, and arrays of old and new values. JPA maps it through its getters, and Gson sends
 * the five exposed fields under short names. clone returns a copy whose id is reset to 0.
 */
package com.lorrenix.core.domain.sync;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorrenix.core.db.BackupOmit;
import com.lorrenix.core.util.AbstractConfiguration;

import java.io.Serializable;
import java.util.Arrays;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.hibernate.annotations.BatchSize;

@Entity
@BatchSize(size = 10)
public class SyncEntity implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

	/**
	 * Not exposed to Gson; the database generates it on insert through the identity strategy on
	 * getId.
	 */
	private long id;
	
	@Expose @SerializedName("type")
	private String entityType;
	
	@Expose @SerializedName("id")
	private String entityId;
	
	@Expose @SerializedName("props")
	private String[] properties;
	
	@Expose @SerializedName("olds")
	private Object[] oldState;
	
	@Expose @SerializedName("news")
	private Object[] newState;

	public SyncEntity() {
	}
	
	/**
	 * The arrays are stored by reference, not copied, so later changes made by the caller show up
	 * here.
	 */
	public SyncEntity(String entityType, String entityId,
			String[] properties, Serializable[] oldState, Serializable[] newState) {
		this.entityType = entityType;
		this.entityId = entityId;
		this.properties = properties;
		this.oldState = oldState;
		this.newState = newState;
	}

	/**
	 * The mapping annotations sit on getters, so JPA reads and writes the entity through these
	 * accessors rather than the fields.
	 */
	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getEntityType() {
		return entityType;
	}
	
	public void setEntityType(String type) {
		this.entityType = type;
	}

	public String[] getProperties() {
		return properties;
	}

	public void setProperties(String[] properties) {
		this.properties = properties;
	}

	/**
	 * A column length of Integer.MAX_VALUE leaves room for large value arrays, and getNewState
	 * uses the same.
	 */
	@Column(length=Integer.MAX_VALUE)
	public Object[] getOldState() {
		return oldState;
	}

	public void setOldState(Object[] oldState) {
		this.oldState = oldState;
	}

	@Column(length=Integer.MAX_VALUE)
	public Object[] getNewState() {
		return newState;
	}

	public void setNewState(Object[] newState) {
		this.newState = newState;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder(AbstractConfiguration.DEVEL ? 160 : 80);
		str.append("entity#").append(id).append(" - ");
		str.append(entityType);
		str.append(":");
		str.append(entityId);
		str.append(" - ");
		// Arrays.asList prints the elements instead of the array's identity string.
		str.append(properties == null ? "null" : Arrays.asList(properties));
		str.append(" - ");
		// Outside DEVEL the value arrays appear only as the word data. In DEVEL they print in full
		// on new lines, which is why the buffer starts larger.
		str.append(oldState == null ? "null" : AbstractConfiguration.DEVEL ? "\n" + Arrays.asList(oldState).toString() : "data");
		str.append(" - ");
		str.append(newState == null ? "null" : AbstractConfiguration.DEVEL ? "\n" + Arrays.asList(newState).toString() + "\n" : "data");
		return str.toString();
	}

	public void cleanCache() {
	}

    @Transient
    @BackupOmit
    public int getType() {
        return 0;
    }

	@Override
    public Object clone() {
	    try {
            // Object.clone is shallow, so the copy shares the properties and state arrays; only id
            // is reset.
            SyncEntity newEnt = (SyncEntity)super.clone();
            newEnt.id = 0;
            return newEnt;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }
}
