package com.lorrenix.core.sync.message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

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
        return "Message: " + properties;
    }

    /**
     * @return string which should be signed
     */
    public String getSignableMessage() {
        StringBuilder res = new StringBuilder(256);
        res.append(data);
        String version = (String)properties.get("tgtclientversion");
        if(version != null && version.length() != 0 && Integer.parseInt(version) >= 13) {
            res.append("cname").append(properties.get("tgtcname"));
            res.append("client").append(properties.get("tgtclient"));
            res.append("revision").append(properties.get("tgtrevision"));
            String entityType = (String)properties.get("tgtentitytype");
            if(entityType != null && entityType.length() > 0) {
                res.append("entity").append(entityType).append(properties.get("tgtentityid"));
            }
        } else {
            res.append("tgtcname").append(properties.get("tgtcname"));
            res.append("tgtcommand").append(properties.get("tgtcommand"));
            res.append("tgtclient").append(properties.get("tgtclient"));
            res.append("tgtrevision").append(properties.get("tgtrevision"));
        }

        return res.toString();
    }
}
