/*
 * Pulls sync messages from a JMS topic on an ActiveMQ broker, connecting lazily and rebuilding the
 * connection whenever the previous one is missing or no longer usable. receive() calls connect(),
 * waits up to receiveTimeout milliseconds for one message, copies its string properties and its
 * String payload into a Message, and on any exception logs it and disconnects so that the next
 * call reconnects. connect() attaches a transport listener and a selector so that only untargeted
 * messages or those aimed at this client arrive. setConnected mirrors connection state into the
 * SyncEngine's SubscriptionStatus.
 */
package com.lorrenix.client.swing.sync.message;

import com.lorrenix.client.swing.sync.SecurityInitializer;
import com.lorrenix.client.swing.sync.SyncEngine;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.sync.SubscriptionStatus;
import com.lorrenix.core.sync.message.Message;
import com.lorrenix.core.sync.message.MessageReceiver;
import com.lorrenix.core.sync.message.SyncUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Properties;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ConnectionFailedException;
import org.apache.activemq.transport.TransportListener;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JmsMessageReceiver implements MessageReceiver {
	private static final Log log = LogFactory.getLog(JmsMessageReceiver.class);
	
	/**
	 * Milliseconds; the default of 60000 makes receive() block for up to one minute when nothing
	 * arrives.
	 */
	private long receiveTimeout = 60000;
	private ActiveMQConnection connection;
	private Session session;
	private MessageConsumer consumer;
	private String host;
	private String topic;
	
	public JmsMessageReceiver(String host, String topic) {
		this.host = host;
		this.topic = topic;
	}

	/**
	 * Toggle the subscription status connected flag with a SyncEngine status change event if needed.
	 * @param connected
	 */
	void setConnected(boolean connected) {
		SyncEngine sync = (SyncEngine) ServiceLocator.findService(SyncEngine.class);
		SubscriptionStatus status = sync.getSubscriptionStatus();
		// Only a real change is written and announced, so repeated calls with the same value fire
		// no statusChanged event.
		if(status.isConnected() != connected) {
			status.setConnected(connected);
			((SyncEngine) ServiceLocator.findService(SyncEngine.class)).statusChanged();
		}
	}

	@Override
    public long getReceiveTimeout() {
		return receiveTimeout;
	}
	
	/**
	 * Wait receiveTimeout miliseconds for a message from the subscription.
	 */
	public void setReceiveTimeout(long receiveTimeout) {
		this.receiveTimeout = receiveTimeout;
	}

	@Override
    public Message receive() {
		try {
			/** Connect to JMS server if needed */
			if(!connect()) return null;
			
			/** Wait up to the timeout for a new message */
			javax.jms.Message message = consumer.receive(receiveTimeout);
			
			/** Handle nothing incoming */
			if (message == null) return null;
			
			/** Extract the properties */
			Properties props = new Properties();
			// Each property is read back as a string, and any pair with a null key or value is
			// skipped because Properties cannot hold nulls.
			Enumeration<?> propNames = message.getPropertyNames();
			while (propNames.hasMoreElements()) {
				String key = (String) propNames.nextElement();
				String value = message.getStringProperty(key);
				if (key != null && value != null)
					props.setProperty(key, value);
			}
			
			/** Try to get as ObjectMessage */
			String data = null;
			// A message that is not an ObjectMessage, or whose payload is not a String, still
			// yields a Message with its properties but null data.
			if (message instanceof ObjectMessage) {
				ObjectMessage msg = (ObjectMessage) message;

				/** Extract data */
				Serializable dat = msg.getObject();
				if (dat instanceof String) {
					data = (String) dat;
				}
			} else {
				log.warn("Received strange: " + message + " from " + topic);
			}
			
			/** Construct message object and return it */
			return new Message(data, props);
		} catch (Exception e) {
			// Interruptions are not logged, whether raised directly or wrapped as the cause; a
			// "Connection reset" is logged at info level, and anything else as an error.
			if(!(e instanceof InterruptedException) && !(e.getCause() instanceof InterruptedException)) {
				if("Connection reset".equals(e.getMessage())) {
					log.info(e.getMessage());
				} else {
					log.error(e, e);
				}
			}
			// Every failure tears down the consumer, session and connection, so the next receive()
			// starts from a fresh connect().
			disconnect();
			return null;
		}
	}

	/**
	 * Connect to the server and subscribe to the topic.
	 * @throws JMSException
	 */
	private boolean connect() throws JMSException {
		
		// The null check on consumer comes first, so connection is not dereferenced when no
		// consumer exists yet; otherwise any failed, closing, closed or stopped connection forces
		// a rebuild.
		if(consumer == null || 
		   connection.isTransportFailed() || 
		   connection.isClosing() || 
		   connection.isClosed() || 
		   !connection.isStarted()) {
			// Releases whatever is left of the old connection and sets the status to disconnected
			// before a new attempt.
			disconnect();

			initSecurity();

			connection = SyncUtil.connect(host);

			// A connection that could not be made or started makes receive() return null without
			// creating a session.
			if(connection == null || !connection.isStarted()) return false;
			
			// Broker transport events update the subscription status while the connection is
			// alive: an error or interruption marks it disconnected, and a resumption marks it
			// connected again.
			connection.addTransportListener(new TransportListener() {
				@Override
				public void onCommand(Object command) {
				}
				
				@Override
				public void onException(IOException error) {
					setConnected(false);
				}
				
				@Override
				public void transportInterupted() {
					setConnected(false);
				}
				
				@Override
				public void transportResumed() {
					setConnected(true);
				}
			});

			// disconnect() above has already nulled session, so a ConnectionFailedException caught
			// here leaves it null and the check below reports failure.
			try {
				session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			} catch (ConnectionFailedException e) {
			}
			
			// The consumer is then built with a selector; for a client UUID "abc" it reads
			// "tgttarget IS NULL OR tgttarget='abc'", and noLocal=false also delivers messages
			// published over this same connection.
			if(session == null) return false;
			
			/** Only grab incoming messages that are intended for you or the GROUP. */
			Destination jmsTopic = session.createTopic(topic);
			/** Get the UUID of the client */
			String clientId = ServiceLocator.findService(LorreNixService.class).getClient().getUuid();
			/** Setup the consumer with NoLocal = false*/
			consumer = session.createConsumer(jmsTopic, "tgttarget IS NULL OR tgttarget='" + clientId + "'", false);

			// The status is set to connected only after a consumer exists.
			setConnected(consumer != null);
		}

		return consumer != null;
	}

	/**
	 * Set up the ActiveMQ SSL settings.
	 */
	public void initSecurity() {
		SecurityInitializer.initAMQSSL();
	}

	@Override
    public void disconnect() {
		try {
			if(consumer != null) {
				try {
					consumer.close();
				} catch (JMSException e) {
					// When the cause is an interruption, nothing is logged; the finally block
					// still drops the consumer.
					if(!(e.getCause() instanceof InterruptedException)) if("Connection reset".equals(e.getMessage())) {
						log.info(e.getMessage());
					} else {
						log.error(e, e);
					}
				} finally {
					consumer = null;
				}
			}

			if(session != null) {
				try {
					session.close();
				} catch (JMSException e) {
					if(!(e.getCause() instanceof InterruptedException)) {
						if("Connection reset".equals(e.getMessage())) {
							log.info(e.getMessage());
						} else {
							log.error(e, e);
						}
					}
				} finally {
					session = null;
				}
			}

			// The connection is handed to SyncUtil to shut it down after the consumer and session
			// have been closed.
			SyncUtil.disconnect(connection);
		} finally {
			// Runs even if closing throws, so the fields are always cleared and the status always
			// ends up disconnected.
			connection = null;
			setConnected(false);
		}
	}
}
