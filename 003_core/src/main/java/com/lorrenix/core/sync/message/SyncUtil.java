/*
 * Opens and closes ActiveMQ connections to a sync server, keeping one configured connection
 * factory per broker address in a static map. connect fetches or creates that factory, then
 * creates and starts a connection. When the broker cannot be reached, connect returns null instead
 * of throwing. disconnect stops and then closes a connection and ignores null, so it can also
 * clean up after a failed connect.
 */
package com.lorrenix.core.sync.message;

import java.util.HashMap;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SyncUtil {
    private static final Log log = LogFactory.getLog(SyncUtil.class);

    /**
     * Keyed by the exact host string, so two different spellings of one broker URL get separate
     * factories.
     */
    private static final HashMap<String, ActiveMQConnectionFactory> factories = new HashMap<String, ActiveMQConnectionFactory>();

    /**
     * Example: prefix sync.user and username u1 give sync.user.u1.
     */
    public static String getCustomDestinationName(String topicPrefix, String username) {
        return topicPrefix + "." + username;
    }

    private static ActiveMQConnectionFactory getFactory(String host) {
        ActiveMQConnectionFactory factory = factories.get(host);
        if(factory == null) {
            factory = new ActiveMQConnectionFactory(host);
            factory.setAlwaysSessionAsync(true);
            factory.setAlwaysSyncSend(true);
            factory.setCopyMessageOnSend(false);
            factory.setDispatchAsync(true);
            factory.setOptimizeAcknowledge(true);
            factory.setOptimizedMessageDispatch(true);
            factory.setSendAcksAsync(true);
            factory.setUseAsyncSend(true);
            // A connection reset is logged at info level only; every other JMS failure is logged
            // as an error with its stack trace.
            factory.setExceptionListener(
                    new ExceptionListener() {
                        @Override
                        public void onException(JMSException e) {
                            if("Connection reset".equals(e.getMessage())) {
                                log.info(e.getMessage());
                            } else {
                                log.error(e, e);
                            }
                        }
                    }
            );
            factories.put(host, factory);
        }
        return factory;
    }


    public static ActiveMQConnection connect(String host) {
        ActiveMQConnection connection = null;
        try {
            log.debug("Connecting to: " + host);

            ActiveMQConnectionFactory connectionFactory = getFactory(host);

            connection = (ActiveMQConnection)connectionFactory.createConnection();

            connection.start();

            log.debug("Successfully connected to: " + host);
            return connection;
        } catch(JMSException e) {
            // connection is still null if createConnection failed, and disconnect ignores that; if
            // start failed, the connection that was created is closed here.
            disconnect(connection);
            String mess = e.getMessage();
            // Unreachable brokers are logged at info level and other JMS errors as errors; in both
            // cases the caller receives null.
            if(mess.startsWith("Could not connect")) {
                log.info("Sync server is not accessible: " + host + ". Reason:"
                         + mess);
                e.printStackTrace();
            } else {
                log.error(mess, e);
            }
            return null;
        }
    }

    public static void disconnect(ActiveMQConnection connection) {
        if(connection == null)
            return;

        // stop and close sit in separate try blocks, so a failed stop still lets close release the
        // connection.
        try {
            connection.stop();
        } catch(JMSException e) {
            log.warn(e, e);
        }
        try {
            connection.close();
        } catch(JMSException e) {
            log.error("disconnect failure " + e.getMessage(), e);
        }
    }

}
