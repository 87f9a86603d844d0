/*
 * Wires one local sync queue to outgoing, incoming and merge handlers, and keeps the list of
 * connectors that queue syncs through. The constructor creates the queue, registers the engine as
 * its listener, then builds the three handlers over that same queue. setUser, start and stop
 * decide whether the handlers run. statusChanged reacts to status changes by stopping syncing and
 * notifying the UI through one coalesced Swing task. reloadConnectors rebuilds the connector list
 * from stored connection settings, reusing live connectors by identifier and flagging newly
 * created ones to send a snapshot.
 */
package com.lorrenix.client.swing.sync;

import com.lorrenix.client.swing.Configuration;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.connector.gcal.GoogleCalendarConnector;
import com.lorrenix.client.swing.sync.connector.SyncConnector;
import com.lorrenix.client.swing.sync.message.JmsMessageReceiver;
import com.lorrenix.client.swing.sync.message.JmsMessageSender;
import com.lorrenix.core.domain.ConnectionInfo;
import com.lorrenix.core.domain.ConnectionProperty;
import com.lorrenix.core.domain.User;
import com.lorrenix.core.service.Service;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.service.LorreNixService;
import com.lorrenix.core.sync.SubscriptionStatus;
import com.lorrenix.core.sync.SyncConstants;
import com.lorrenix.core.sync.SyncLocalQueue;
import com.lorrenix.core.sync.SyncQueueListener;
import com.lorrenix.core.sync.connector.IConnector;
import com.lorrenix.core.sync.message.SyncUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SyncEngine implements Service, SyncQueueListener {
	private static final Log log = LogFactory.getLog(SyncEngine.class);
	
	/**
	 * Posts the current subscription status to the UI on the Swing thread; the armed flag keeps at
	 * most one instance queued at a time.
	 */
	class SubscriptionStatusRunnable implements Runnable {
		public final AtomicBoolean armed = new AtomicBoolean(false);
		
		public void run() {
			// The flag is cleared before the status is read, so a change that arrives while this
			// runs arms the flag again and queues another run instead of being lost.
			armed.set(false);
			
			SubscriptionStatus status = getSubscriptionStatus();
			
			LorreNix.getUIService().fireSubscriptionStatusChanged(status);
		}
	}

	/**
	 * Connector classes reloadConnectors can create; each is matched by its simple class name
	 * against the "type" connection property.
	 */
	private final static Class<? extends IConnector>[] connectorTypes = new Class[] {
		SyncConnector.class,
		GoogleCalendarConnector.class
	};
	
	/**
	 * One shared instance; its armed flag is the coalescing state for every
	 * fireSubscriptionStatusChanged call.
	 */
	SubscriptionStatusRunnable subscriptionStatusRunnable = new SubscriptionStatusRunnable();

	private SyncLocalQueue localQueue;
	private OutgoingQueueHandler outHandler;
	private IncomingQueueHandler inHandler;
	private MergeHandler merger;

	public SyncEngine() {
		localQueue = new SyncLocalQueue();
		localQueue.addListener(this);
		outHandler = new OutgoingQueueHandler(localQueue);
		inHandler = new IncomingQueueHandler(localQueue);
		merger = new MergeHandler(localQueue);
	}

	public SyncLocalQueue getLocalQueue() {
		return localQueue;
	}
	public OutgoingQueueHandler getOutHandler() {
		return outHandler;
	}
	public IncomingQueueHandler getInHandler() {
		return inHandler;
	}
	public MergeHandler getMerger() {
		return merger;
	}

	public void queueUpdated() {
	}

	/**
	 * A null user stops the handlers and the merger before the queue loses its user, and
	 * reloadConnectors then empties the connector list.
	 */
	public void setUser(User user) {
		if(user == null) {
			stop();
		}
		// The handlers are already stopped when the user is cleared, so they never run against a
		// queue without a user.
		localQueue.setUser(user);
		
		// Runs after the queue has the new user, because reloadConnectors reads the user to decide
		// whether any connectors are kept.
		reloadConnectors();
	}

	/**
	 * Handlers and the merger run only when the queue has both a persister and a user; otherwise
	 * they are stopped.
	 */
	public void start() {
		if(localQueue.getPersister() == null || localQueue.getUser() == null) {
			stop();
			return;
		}
		
		outHandler.start();
		inHandler.start();
		merger.start();
	}
	
	public void stop() {
		outHandler.stop();
		inHandler.stop();
		merger.stop();
	}
	
	/**
	 * True from start until stop, while the queue has a connector to sync with.
	 */
	public boolean isRunning() {
		return outHandler.running.get();
	}

	public synchronized void statusChanged() {
		// a server newer than this client's protocol version disables syncing
		if(getSubscriptionStatus().getServerVersion() > 17) {
			// For example, a reported server version of 18 marks the version as not OK and stops
			// the handlers, while 17 passes.
			getSubscriptionStatus().setVersionOk(false);
			stop();
		}
		if(!getSubscriptionStatus().isSyncActive()) {
			stop();
		}
		// Fires in every case, so the UI also sees changes that left syncing running.
		fireSubscriptionStatusChanged();
	}

	public void refreshSubscriptionStatus() {
		// Only queues a request; the reply later arrives as a STATUS message that
		// SyncConnector.receive hands back to the queue.
		localQueue.addStatusRequest();
	}
	
	public SubscriptionStatus getSubscriptionStatus() {
		return localQueue.getSubscriptionStatus();
	}

	public void fireSubscriptionStatusChanged() {
		// Only the caller that flips the flag from false to true posts the task; three calls
		// before the Swing thread runs it give one UI update.
		if(subscriptionStatusRunnable.armed.compareAndSet(false, true)) {
			SwingUtilities.invokeLater(subscriptionStatusRunnable);
		}
	}

	public void reloadConnectors() {
		List<IConnector> current = localQueue.getConnectors();
		List<IConnector> result = new ArrayList<IConnector>(current.size());
		
		// With no user the queue gets an empty list, so every connector, SYNC included, is
		// dropped.
		if(localQueue.getUser() == null) {
			localQueue.setConnectors(result);
			return;
		}
		
		SyncConnector sync = null;
		// An existing SYNC connector is reused, keeping its sender and receiver rather than
		// opening new ones.
		for(IConnector con: current) {
			if("SYNC".equals(con.getIdentifier())) {
				sync = (SyncConnector)con;
				break;
			}
		}
		// A new SYNC connector sends to a shared queue destination and listens on a topic whose
		// name is derived from this user's username.
		if(sync == null) {
			Properties props = new Properties();
			props.put("identifier", "SYNC");
			
			sync = new SyncConnector();
			sync.setConnectionProperties(props);
			sync.setQueue(localQueue);
			String syncUrl = Configuration.SYNC_URL;
			
			log.info("Using SYNC URL: " + syncUrl);
			
			sync.setSender(new JmsMessageSender(syncUrl, SyncConstants.TGT_SYNC_QUEUE));
			String userSpecificTopic = SyncUtil.getCustomDestinationName(SyncConstants.TGT_SYNC_TOPIC, 
							localQueue.getUser().getUsername());
			sync.setReceiver(new JmsMessageReceiver(syncUrl, userSpecificTopic));
		}
		// The SYNC connector is always the first entry in the rebuilt list.
		result.add(sync);
		
		
		// Identifiers of connectors created during this call, used after the list is installed.
		List<String> newConnectors = new ArrayList<String>(3);

		LorreNixService service = ServiceLocator.findService(LorreNixService.class);
		List<ConnectionInfo> infos = service.getConnectionInfos();
		for(ConnectionInfo info: infos) {
			Properties props = toProperties(service.getConnectionProperties(info));
			// parseBoolean treats a missing value or anything other than "true", ignoring case, as
			// disabled, so the connection is skipped.
			if(Boolean.parseBoolean(props.getProperty("enabled"))) {

				String ident = props.getProperty("identifier");
				IConnector conn = null;
				for(IConnector con: current) {
					if(ident.equals(con.getIdentifier())) {
						conn = con;
						break;
					}
				}
				if(conn == null) {
					String type = props.getProperty("type");
					for(Class<? extends IConnector> clazz: connectorTypes) {
						// An unknown type leaves conn null and the connection is left out. If
						// newInstance fails, the error is logged and the loop goes on to the
						// remaining classes.
						if(type.equals(clazz.getSimpleName())) {
							try {
								conn = clazz.newInstance();
								conn.setConnectionProperties(props);
								newConnectors.add(conn.getIdentifier());
								break;
							} catch(Exception e) {
								log.fatal(e, e);
							}
						}
					}
				} else {
					// A reused connector keeps its instance but takes the freshly stored
					// properties.
					conn.setConnectionProperties(props);
				}
				if(conn != null) {
					result.add(conn);
				}
			}
		}
		// The result is built fresh, so connectors that are no longer stored or no longer enabled
		// drop out of the queue.
		localQueue.setConnectors(result);
		
		// Snapshot flags are set only after the new list is installed, and only for connectors
		// created in this call.
		for(String ident: newConnectors) {
			localQueue.setSendSnapshot(ident, true);
		}
	}
	
	public void setConnectors(List<IConnector> connectors) {
		localQueue.setConnectors(connectors);
	}

	/**
	 * Keys are set in list order, so a later entry with the same key overwrites an earlier one.
	 */
	private final Properties toProperties(List<ConnectionProperty> props) {
		Properties result = new Properties();
		for(ConnectionProperty prop: props) {
			result.setProperty(prop.getKey(), prop.getValue());
		}
		return result;
	}
}
