/*
 * Groups the entity changes of one synchronization step into a persisted transaction with a
 * revision range, command, connector, client and lifecycle state. Its entities are saved, merged
 * and deleted along with it and are loaded eagerly. equals treats two transactions as the same
 * change set when revision, client, command, connector and the multiset of entity ids agree, and
 * hashCode uses only values that equal transactions share. clone deep-copies the entity list and
 * zeroes every id.
 */
package com.lorrenix.core.domain.sync;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorrenix.core.db.BackupOmit;
import com.lorrenix.core.sync.SyncCommand;
import com.lorrenix.core.sync.SyncTransactionState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Transient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Table;

@Entity
@BatchSize(size = 10)
@Table(appliesTo = "SyncTransaction", indexes = { @Index(name = "trns_archived", columnNames = {"archived"}) })
public class SyncTransaction implements Serializable, Cloneable {

    private static final Log log = LogFactory.getLog(SyncTransaction.class);
    private static final long serialVersionUID = 1L;

    private long id;
    // Only this field, revision, minRevision and command carry @Expose, under the JSON names
    // entities, rev, minrev and cmd.
    @Expose
    private List<SyncEntity> entities;

    private SyncTransactionState state = SyncTransactionState.CREATED;
    private long sentTime;
    private String previous;
    private String client;

    private boolean undone;
    private boolean archived;

    // Starts at -1 while minRevision starts at 0; toString prints the pair as a range when they
    // differ.
    @Expose @SerializedName("rev")
    private long revision = -1;
    @Expose @SerializedName("minrev")
    private long minRevision;
    @Expose @SerializedName("cmd")
    private SyncCommand command;

    private String connector;
    private int clientVersion;

    public SyncTransaction() {
        entities = new ArrayList<SyncEntity>(3);
    }

    @Id
    @GeneratedValue(strategy=GenerationType.IDENTITY)
    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    // Both JPA and Hibernate cascades are declared, so persisting, merging, saving, updating or
    // deleting the transaction applies to its entities too. The entities load eagerly, sorted by
    // entity id.
    @OneToMany(
            cascade = {CascadeType.PERSIST, CascadeType.MERGE},
            fetch=FetchType.EAGER)
    @Cascade({org.hibernate.annotations.CascadeType.SAVE_UPDATE,org.hibernate.annotations.CascadeType.DELETE})
    @OrderBy("id")
    public List<SyncEntity> getEntities() {
        return this.entities;
    }

    // toString, equals and clone call size on this list, so it must not be null; only hashCode
    // checks for null.
    public void setEntities(List<SyncEntity> entities) {
        this.entities = entities;
    }
    
    public long getRevision() {
        return revision;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public long getMinRevision() {
        return minRevision;
    }

    public void setMinRevision(long baseRevision) {
        this.minRevision = baseRevision;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long timestamp) {
        this.sentTime = timestamp;
    }

    //excluded from hashcode & equals
    public SyncTransactionState getState() {
        return state;
    }

    public void setState(SyncTransactionState state) {
        this.state = state;
    }

    //excluded from hashcode & equals
    public String getPrevious() {
        return previous;
    }

    public void setPrevious(String previous) {
        this.previous = previous;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    @Override
    public String toString() {
        return toString(false);
    }
    
    public String toString(boolean forceFull) {
        // Entity details print only below 20 entities unless forced. With 25 entities the output
        // shows just 25 in that position.
        boolean full = entities.size() < 20 || forceFull;
        StringBuilder str = new StringBuilder(full ? 160 : 80); 
        str.append("container#").append(id);
        str.append(": ");
        str.append(state);
        str.append(" - ");
        str.append(command);
        str.append(" - ");
        str.append(connector);
        str.append(" - ");
        str.append(minRevision);
        // With the defaults minRevision 0 and revision -1 this prints 0--1; with both at 7 it
        // prints just 7.
        if(minRevision != revision) {
            str.append("-").append(revision);
        }
        str.append(" - ");
        str.append(full ? entities : entities.size());
        str.append(" - cl: ");
        str.append(client);
        str.append(" - pr: ");
        str.append(previous);
        return str.toString();
    }

    @Transient
    @BackupOmit
    public int getType() {
        return 0;
    }

    public void cleanCache() {
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The class must match exactly, so a subclass instance never equals a plain
        // SyncTransaction.
        if (getClass() != obj.getClass())
            return false;
        SyncTransaction other = (SyncTransaction) obj;
        if (getRevision() != other.getRevision()) {
            return false;
        }
        // A null client on either side matches any client: client a against null passes, while a
        // against b fails.
        if (getClient() != null && other.getClient() != null && !getClient().equals(other.getClient())) {
            return false;
        }
        if (getEntities().size() != other.getEntities().size()) {
            return false;
        }
        // Command and connector must be non-null on this object, or NullPointerException is
        // thrown; a null on the other side just returns false.
        if (!getCommand().equals(other.getCommand())) {
            return false;
        }
        if (!getConnector().equals(other.getConnector())) {
            return false;
        }
        // Entity ids are compared as sorted lists, ignoring order but counting repeats. Ids b,a,a
        // and a,b,a both sort to a,a,b and match, while a,b and a,a do not.
        List<SyncEntity> thisEntities = getEntities();
        List<SyncEntity> otherEntities = other.getEntities();
        ArrayList<String> thisIds = new ArrayList<String>(thisEntities.size());
        for(SyncEntity ent : thisEntities) {
            thisIds.add(ent.getEntityId());
        }
        ArrayList<String> otherIds = new ArrayList<String>(otherEntities.size());
        for(SyncEntity ent : otherEntities) {
            otherIds.add(ent.getEntityId());
        }
        // A null id can make the natural-order sort throw. The failure is only logged and the
        // unsorted lists are compared, so order then matters.
        try {
            Collections.sort(thisIds);
        } catch(Exception e) {
            log.warn("Failed to sort this entity ids: \n" + thisEntities + " - \n" + thisIds);
        }
        try {
            Collections.sort(otherIds);
        } catch(Exception e) {
            log.warn("Failed to sort other entity ids: \n" + otherEntities + " - \n" + otherIds);
        }
        // ids may repeat, so sorted lists are compared
        return thisIds.equals(otherIds);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit revision into an int, as Long.hashCode does.
        result = prime * result + (int) (revision ^ (revision >>> 32));
        // Each part is one that equals also requires to match, such as the entity count, the enum
        // ordinal and the connector length, so equal transactions hash alike.
        result = prime * result + (entities == null ? 0 : entities.size());
        result = prime * result + (command == null ? 0 : command.ordinal());
        result = prime * result + (connector == null ? 0 : connector.length());
        return result;
    }

    public void setCommand(SyncCommand command) {
        this.command = command;
    }

    public SyncCommand getCommand() {
        return command;
    }

    public boolean isUndone() {
        return undone;
    }

    public void setUndone(boolean undone) {
        this.undone = undone;
    }

    // Non-null with a database default of false, so rows inserted without a value count as not
    // archived; the trns_archived index on this column is declared on the class.
    @Column(name="ARCHIVED", columnDefinition="BOOLEAN DEFAULT FALSE", nullable=false)
    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public String getConnector() {
        return connector;
    }

    public void setConnector(String connector) {
        this.connector = connector;
    }

    public int getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(int clientVersion) {
        this.clientVersion = clientVersion;
    }

	@Override
    public Object clone() {
	    try {
            // Object.clone copies fields shallowly, so the entity list is rebuilt from entity
            // clones. Otherwise the copy would share the list and entity objects with this one.
            SyncTransaction newTr = (SyncTransaction)super.clone();
            newTr.id = 0;
            newTr.entities = new ArrayList<SyncEntity>(entities.size());
            for(SyncEntity ent : entities) {
                newTr.entities.add((SyncEntity)ent.clone());
            }
            return newTr;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }
}
