/*
 * Publishes batches of Message objects to a JMS queue on an ActiveMQ broker, creating the
 * connection, session and producer lazily and rebuilding them when the connection is no longer
 * usable. send() turns each message's data into an ObjectMessage, copies its properties as string
 * properties and sends it non-persistently. On a JMSException it logs the error, disconnects and
 * returns false, so the next send starts with a fresh connection. setConnected mirrors a
 * successful connect into the SyncEngine's SubscriptionStatus. disconnect() itself does not reset
 * that status.
 */
package com.lorrenix.client.swing.sync.message;

import com.lorrenix.client.swing.sync.SecurityInitializer;
import com.lorrenix.client.swing.sync.SyncEngine;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.sync.SubscriptionStatus;
import com.lorrenix.core.sync.message.Message;
import com.lorrenix.core.sync.message.MessageSender;
import com.lorrenix.core.sync.message.SyncUtil;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JmsMessageSender implements MessageSender {
	private static final Log log = LogFactory.getLog(JmsMessageSender.class);
	
	private ActiveMQConnection connection = null;
	private Session session = null;
	private MessageProducer producer = null;
	private String host;
	private String queueName;
	
	public JmsMessageSender(String host, String queueName) {
		this.host = host;
		this.queueName = queueName;		
	}

	@Override
	public boolean send(Collection<Message> messages) {
		/** Connect to the server */
		try {
			// A failed or unstarted connection returns false before any message is built.
			if(!connect()) return false;

			/** Send the messages */
			for(Message message : messages) {
				// The message data becomes the object payload, and each entry in the message's
				// Properties becomes a JMS string property under the same key.
				ObjectMessage jmsMessage = session.createObjectMessage(message.getData());
				Properties properties = message.getProperties();
				Enumeration<?> propNames = properties.propertyNames();
				while (propNames.hasMoreElements()) {
					String key = (String) propNames.nextElement();
					String value = properties.getProperty(key);
					jmsMessage.setStringProperty(key, value);
				}
				// Messages are sent one by one, so if one fails, those already sent stay delivered
				// while the method still returns false for the whole batch.
				producer.send(jmsMessage);
			}
					
			/** Done! */
			log.info("Successfully sent all messages to: " + host + " - " + queueName);
			return true;
		} catch (JMSException e){
			/** Disconnect so that we try a new connection. */
			log.error("Failed to send messages to the server: " + host + " - " + queueName, e);
			disconnect();
			return false;
		}
	}

	/**
	 * Toggle the subscription status connected flag with a SyncEngine status change event if needed.
	 * @param connected
	 */
	void setConnected(boolean connected) {
		SyncEngine sync = (SyncEngine) ServiceLocator.findService(SyncEngine.class);
		SubscriptionStatus status = sync.getSubscriptionStatus();
		if(status.isConnected() != connected) {
			status.setConnected(connected);
			((SyncEngine) ServiceLocator.findService(SyncEngine.class)).statusChanged();
		}
	}
	
	/**
	 * Connect to the server and create a producer for the queue.
	 * @throws JMSException
	 */
	private boolean connect() throws JMSException {

		// The null check on producer is evaluated first, so connection is only inspected once a
		// producer exists.
		if(producer == null || 
		   connection.isTransportFailed() || 
		   connection.isClosing() || 
		   connection.isClosed() || 
		   !connection.isStarted()) {
			// Clears any leftover producer, session and connection before reconnecting.
			disconnect();

			initSecurity();
			
			connection = SyncUtil.connect(host);
			
			if(connection == null || !connection.isStarted()) return false;

			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			
			if(session == null) return false;
			
			Destination destination = session.createQueue(queueName);
			producer = session.createProducer(destination);
			// Non-persistent delivery means the broker does not keep these messages on stable
			// storage, so they can be lost if the broker restarts.
			producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			
			// Marks the subscription connected only once the producer exists; repeated calls with
			// an unchanged value fire no event.
			setConnected(producer != null);
		}
		
		return producer != null;
	}

	/**
	 * Set up the ActiveMQ SSL settings.
	 */
	public void initSecurity() {
		SecurityInitializer.initAMQSSL();
	}

	@Override
    public void disconnect() {
		if(producer != null) {
			try {
				producer.close();
			} catch (JMSException e) {
				log.error(e,e);
			} finally {
				producer = null;
			}
		}

		if(session != null) {
			try {
				session.close();
			} catch (JMSException e) {
				log.error(e,e);
			} finally {
				session = null;
			}
		}

		// Close errors for the producer and session are logged and swallowed, so the connection is
		// always passed to SyncUtil for shutdown.
		SyncUtil.disconnect(connection);
		
		connection = null;
	}
}
