/*
 * Carries one sync payload string and a Properties map of metadata, both marked for Gson, with the
 * map serialized under the name props. It also builds the text that gets signed, and that text
 * depends on the client version property. Version 13 or later covers the data, cname, client,
 * maximum revision and any entity. An older or missing version covers the data, cname, command,
 * client and maximum revision.
 */
package com.lorrenix.core.sync.message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorrenix.core.sync.SyncConstants;

import java.io.Serializable;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Message implements Serializable {
    private static final Log log = LogFactory.getLog(Message.class);
    private static final long serialVersionUID = 4829480054075484085L;

    @Expose
    private String data;

    @Expose
    @SerializedName("props")
    private Properties properties;

    public Message() {
    }

    public Message(String data, Properties properties) {
        this.data = data;
        this.properties = properties;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        // Only the properties are printed, so the payload itself never appears in toString output.
        return "Message: " + properties;
    }

    /**
     * @return string which should be signed
     */
    public String getSignableMessage() {
        StringBuilder res = new StringBuilder(256);
        res.append(data);
        // properties must be non-null. A non-empty version that is not an integer makes parseInt
        // throw NumberFormatException.
        String version = (String)properties.get(SyncConstants.PROPERTY_CLIENT_VERSION);
        if(version != null && version.length() != 0 && Integer.parseInt(version) >= 13) {
            // Absent values are appended as the text null. Example: data abc, version 13, cname
            // c1, client 7, revision 42 and no entity give abccnamec1client7revision42.
            res.append("cname").append(properties.get(SyncConstants.PROPERTY_CNAME));
            res.append("client").append(properties.get(SyncConstants.PROPERTY_CLIENT));
            res.append("revision").append(properties.get(SyncConstants.PROPERTY_REVISION_MAX));
            String entityType = (String)properties.get(SyncConstants.PROPERTY_ENTITYTYPE);
            if(entityType != null && entityType.length() > 0) {
                // The entity section is added only for a non-empty entity type, and the entity id
                // follows the type directly.
                res.append("entity").append(entityType).append(properties.get(SyncConstants.PROPERTY_ENTITYID));
            }
        } else {
            res.append("tgtcname").append(properties.get(SyncConstants.PROPERTY_CNAME));
            res.append("tgtcommand").append(properties.get(SyncConstants.PROPERTY_COMMAND));
            res.append("tgtclient").append(properties.get(SyncConstants.PROPERTY_CLIENT));
            res.append("tgtrevision").append(properties.get(SyncConstants.PROPERTY_REVISION_MAX));
        }

        return res.toString();
    }
}
