/*
 * Exchanges sync transactions with the sync server through a message sender and receiver, using
 * the shared local queue for the user, revisions and status. Sending turns each transaction's
 * entities into separately encrypted and signed messages, then wraps them in one signed container
 * message carrying revision and command properties. Receiving polls the receiver, handles STATUS
 * and SNAPSHOT_REQUEST control messages directly against the queue, checks that the message
 * belongs to the current user, and decodes either the per-entity format for client versions above
 * 12 or the older single-blob format. Each path sets its next allowed time through
 * setNextReceiveTime or setNextSendTime, which whenReadyToReceive and whenReadyToSend check on the
 * next call. The queue, sender and receiver must be set before use, and both directions do nothing
 * while the queue has no user.
 */
package com.lorrenix.client.swing.sync.connector;

import com.lorrenix.client.swing.Configuration;
import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.controller.TGTEventListener;
import com.lorrenix.client.swing.sync.message.PKIMessageTranscrypter;
import com.lorrenix.core.domain.User;
import com.lorrenix.core.domain.sync.SyncEntity;
import com.lorrenix.core.domain.sync.SyncTransaction;
import com.lorrenix.core.sync.SyncCommand;
import com.lorrenix.core.sync.SyncConstants;
import com.lorrenix.core.sync.SyncLocalQueue;
import com.lorrenix.core.sync.SyncTransactionState;
import com.lorrenix.core.sync.connector.AbstractConnector;
import com.lorrenix.core.sync.message.Compressor;
import com.lorrenix.core.sync.message.DataTransformer;
import com.lorrenix.core.sync.message.JsonTransformer;
import com.lorrenix.core.sync.message.Message;
import com.lorrenix.core.sync.message.MessageEncodingException;
import com.lorrenix.core.sync.message.MessageEncryptionException;
import com.lorrenix.core.sync.message.MessageReceiver;
import com.lorrenix.core.sync.message.MessageSender;
import com.lorrenix.core.sync.message.MessageTranscrypter;
import com.lorrenix.core.sync.message.SyncException;
import com.lorrenix.core.util.CollectionUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SyncConnector extends AbstractConnector {
	
	/**
	 * Charset used both to turn encoded entities into bytes before encryption and to turn
	 * decrypted bytes back into text, so both ends must agree on it.
	 */
	private static final String ENCODING = "UTF-16";

	private static final Log log = LogFactory.getLog(SyncConnector.class);
	
	private DataTransformer encoder = new JsonTransformer();
	private DataTransformer compressor = new Compressor();
	private MessageTranscrypter encrypter = new PKIMessageTranscrypter();
	
	private MessageSender sender;
	private MessageReceiver receiver;
	
	/**
	 * Supplies the user, confirmed revisions, subscription status and snapshot flags. SyncEngine
	 * passes in its own queue.
	 */
	private SyncLocalQueue queue;

	public void setQueue(SyncLocalQueue queue) {
		this.queue = queue;
	}
	
	public void setReceiver(MessageReceiver receiver) {
		this.receiver = receiver;
	}
	public void setEncrypter(MessageTranscrypter encrypter) {
		this.encrypter = encrypter;
	}
	public void setSender(MessageSender sender) {
		this.sender = sender;
	}
	
	public boolean isNewMessageComesToConfirm() {
		return true;
	}

	public boolean isSendOnlyWhenQuiet() {
		return false;
	}
	
	public SyncTransaction receive() throws SyncException {
		// Returns null without touching the receiver until the delay set by an earlier call has
		// passed.
		if(System.currentTimeMillis() < whenReadyToReceive()) {
			return null;
		}
		
		try {
			User user = queue.getUser();
			if(user == null) {
				return null;
			}
			String username = user.getUsername();
			
			long start = System.currentTimeMillis();

			Message message = receiver.receive();
			// With no message waiting, check whether incoming transactions are stuck: if some
			// INCOMING transactions cannot be merged yet, ask the server for status.
			if(message == null) {
				
				String identifier = getIdentifier();
				List<SyncTransaction> allIncoming = queue.getActiveTransactions(identifier,
						new SyncTransactionState[] {SyncTransactionState.INCOMING});
				List<SyncTransaction> applicable = queue.getIncomingToMerge(identifier);
				if(allIncoming != null && !allIncoming.isEmpty()) {
					// For example, three INCOMING transactions with only two mergeable means a
					// revision gap, so a status request is queued. The debug lines appear only
					// when addStatusRequest returns true.
					if(applicable == null || applicable.size() != allIncoming.size()) {
						if(queue.addStatusRequest()) {
							if(log.isDebugEnabled()) {
								log.debug("All incoming: " + CollectionUtil.toStringLn(allIncoming));
								log.debug("Incoming to merge: " + CollectionUtil.toStringLn(applicable));
							}
						}
					}
				}
				
				// If receive returned before its timeout ran out, the next poll waits one full
				// timeout. If it blocked for the whole timeout or longer, the wait is 5000 ms.
				if(System.currentTimeMillis() - start < receiver.getReceiveTimeout()) {
					setNextReceiveTime(receiver.getReceiveTimeout());
				} else {
					setNextReceiveTime(5000);
				}
				return null;
			}
			
			String serverVersion = message.getProperties().getProperty("tgtserverversion");
			if(serverVersion != null) {
				int oldVersion = queue.getSubscriptionStatus().getServerVersion();
				queue.getSubscriptionStatus().setServerVersion(Integer.parseInt(serverVersion));
				// The queue's status listeners are notified only when the reported server version
				// actually changes.
				if(oldVersion != queue.getSubscriptionStatus().getServerVersion()) {
					queue.fireStatusChanged();
				}
			}
			String serverError = message.getProperties().getProperty(SyncConstants.PROPERTY_SERVER_ERROR);
			if(serverError != null && serverError.trim().length() > 0) {
				LorreNix.getUIService().sendEvent(
						TGTEventListener.SYNC_SERVER_ERROR, serverError);
			}
			
			// valueOf fails on an unknown or missing command. The generic catch below wraps that
			// failure in a SyncException with a one-minute back-off.
			SyncCommand cmd = SyncCommand.valueOf(message.getProperties().getProperty(SyncConstants.PROPERTY_COMMAND));
			if(cmd == SyncCommand.STATUS) {
				queue.confirmStatusRequest(message.getProperties());
				queue.fireStatusChanged();
				// Control messages are handled here and not returned as transactions; a zero delay
				// lets the next poll happen right away.
				setNextReceiveTime(0L);
				return null;
			}
			
			if(cmd == SyncCommand.SNAPSHOT_REQUEST) {
				queue.setSendSnapshot(getIdentifier(), true);
				setNextReceiveTime(0L);
				return null;
			}
			
			
			try {
				String cname = message.getProperties().getProperty(SyncConstants.PROPERTY_CNAME);
				if(!cname.equals(username)) {
					//should we just return the message back to the queue?
					log.warn("Received message for wrong user - username: " + username + ", cname: " + cname);
					return null;
				}
				
				String ver = message.getProperties().getProperty(SyncConstants.PROPERTY_CLIENT_VERSION);
				// For example, "13" selects the per-entity format, while "12", an empty value or a
				// missing value selects the legacy decoder.
				if(ver != null && ver.length() > 0 && Integer.parseInt(ver) > 12) {
					return storeTransaction(cname, message);
				} else {
					return storeLegacyTransaction(cname, message);
				}
				
			} finally {
				// Runs before the outer catch blocks, so a failure first sets 100 ms and the catch
				// then overrides it with 60000 ms.
				setNextReceiveTime(100L);
			}
			
		} catch(SyncException e) {
			setNextReceiveTime(60000L);
			throw e;
		} catch(Exception e) {
			setNextReceiveTime(60000L);
			throw new SyncException(e);
		}
	}
	

	/**
	 * The container's data is a JSON array of entity messages. Each entity is given back cname,
	 * client, client version and max revision where it lacks them, because send removed those
	 * after signing, so its signature is checked against the same properties it was signed with.
	 */
	private SyncTransaction storeTransaction(String cname, 
			Message message) throws MessageEncodingException, MessageEncryptionException {
		
		String client = message.getProperties().getProperty(SyncConstants.PROPERTY_CLIENT);
		String clientVersion = message.getProperties().getProperty(SyncConstants.PROPERTY_CLIENT_VERSION);
		String containerRevision = message.getProperties().getProperty(SyncConstants.PROPERTY_REVISION_MAX);

		// The container's signature is checked before any entity is decoded.
		encrypter.checkSignature(message, cname);
		String data = message.getData();
		Message[] entityMessages = encoder.decode(data, Message[].class);
		List<SyncEntity> entities = new ArrayList<SyncEntity>();
		
		for(Message entityMessage: entityMessages) {
			entityMessage.getProperties().setProperty(SyncConstants.PROPERTY_CNAME, cname);
			if(entityMessage.getProperties().getProperty(SyncConstants.PROPERTY_CLIENT) == null) {
				entityMessage.getProperties().setProperty(SyncConstants.PROPERTY_CLIENT, client);
			}
			if(entityMessage.getProperties().getProperty(SyncConstants.PROPERTY_CLIENT_VERSION) == null) {
				entityMessage.getProperties().setProperty(SyncConstants.PROPERTY_CLIENT_VERSION, clientVersion);
			}
			if(entityMessage.getProperties().getProperty(SyncConstants.PROPERTY_REVISION_MAX) == null) {
				entityMessage.getProperties().setProperty(SyncConstants.PROPERTY_REVISION_MAX, containerRevision);
			}
			
			encrypter.checkSignature(entityMessage, cname);
			byte[] decrypted = encrypter.decrypt(entityMessage.getData(), cname, false);
			String entityJson;
			try {
				entityJson = new String(decrypted, ENCODING);
			} catch (UnsupportedEncodingException e) {
				throw new MessageEncryptionException(e);
			}
			SyncEntity entity = encoder.decode(entityJson, SyncEntity.class);
			entities.add(entity);
		}

		SyncTransaction tr = new SyncTransaction();
		tr.setEntities(entities);
		tr.setCommand(SyncCommand.valueOf(message.getProperties().getProperty(SyncConstants.PROPERTY_COMMAND)));
		tr.setMinRevision(Long.parseLong(message.getProperties().getProperty(SyncConstants.PROPERTY_REVISION_MIN)));
		tr.setRevision(Long.parseLong(containerRevision));
		tr.setState(SyncTransactionState.INCOMING);
		tr.setClient(client);
		// The transaction gets the client version from the container, not from the individual
		// entities.
		tr.setClientVersion(Integer.parseInt(clientVersion));
		return tr;
	}
	
	private SyncTransaction storeLegacyTransaction(String cname, 
			Message message) throws MessageEncryptionException, MessageEncodingException {
		
		// Legacy messages hold one encrypted, encoded SyncTransaction rather than per-entity
		// messages.
		encrypter.checkSignature(message, cname);
		
		boolean utf8fallback = false;
		String ver = message.getProperties().getProperty(SyncConstants.PROPERTY_CLIENT_VERSION);
		if(ver != null && ver.length() > 0) {
			Integer v = Integer.valueOf(ver);
			// For example, client version "5" decodes as UTF-8 with the fallback flag, while "8"
			// or a missing version uses UTF-16.
			if(v.intValue() < 6) {
				utf8fallback = true;
			}
		}
	
		String data = message.getData();
		String decrypted;
		try {
			decrypted = new String(encrypter.decrypt(data, cname, utf8fallback), utf8fallback ? "UTF-8" : "UTF-16");
		} catch(Exception e1) {
			// Only a failure whose message mentions IllegalBlockSizeException is retried with the
			// other charset and flag; any other failure is rethrown at once.
			if(e1.getMessage() == null || e1.getMessage().indexOf("IllegalBlockSizeException") < 0) {
				if(e1 instanceof MessageEncryptionException) {
					throw (MessageEncryptionException) e1;
				}
				throw new MessageEncryptionException(e1);
			}
			
			try {
				decrypted = new String(encrypter.decrypt(data, cname, !utf8fallback), utf8fallback ? "UTF-16" : "UTF-8");
			} catch(Exception e2) {
				// If the retry also fails, the first error is the one thrown.
				if(e1 instanceof MessageEncryptionException) {
					throw (MessageEncryptionException) e1;
				}
				throw new MessageEncryptionException(e1);
			}
		}
		
		SyncTransaction tr = encoder.decode(decrypted, SyncTransaction.class);
		tr.setState(SyncTransactionState.INCOMING);
		// For example, a min revision of 0 with revision 42 becomes 42, so the transaction covers
		// a single revision.
		if(tr.getMinRevision() <= 0) {
			tr.setMinRevision(tr.getRevision());
		}
	
		String client = message.getProperties().getProperty(SyncConstants.PROPERTY_CLIENT);
		tr.setClient(client);
	
		return tr;
	}

	public boolean send(Collection<SyncTransaction> transactions) throws SyncException {
		// Returns false without sending until the delay set by an earlier call has passed.
		if(System.currentTimeMillis() < whenReadyToSend()) {
			return false;
		}
		
		User user = queue.getUser();
		if(user == null) {
			return false;
		}
		
		boolean ok = false;
		try {
			String cname = user.getUsername();
			
			// The gapless confirmed revision is what goes to the server; the plain confirmed
			// revision is only logged.
			long lastSyncedRevision = queue.getLastConfirmedGaplessRevision();
			long lastConfirmed = queue.getLastConfirmedRevision();
			
			Properties globalProps = new Properties();
			globalProps.setProperty(SyncConstants.PROPERTY_CNAME, cname);
			globalProps.setProperty(SyncConstants.PROPERTY_REVISION_CONFIRMED, Long.toString(lastSyncedRevision));
	
			List<Message> toSend =
					new ArrayList<Message>(transactions.size());
			
			for(SyncTransaction tr: transactions) {
				// One invalid transaction aborts the whole batch: nothing is sent and sending
				// waits 60000 ms.
				if(!validate(tr)) {
					log.fatal("Sync transaction got broken locally, can't sync anymore: " + tr);
					setNextSendTime(60000L);
					return false;
				}
				
				String trClientVersion = Integer.toString(tr.getClientVersion()); 
				String revisionMax = Long.toString(tr.getRevision());
					
				List<Message> entities = new ArrayList<Message>();
				for(SyncEntity entity: tr.getEntities()) {
					Properties entityProps = new Properties();
					entityProps.setProperty(SyncConstants.PROPERTY_ENTITYTYPE, entity.getEntityType());
					entityProps.setProperty(SyncConstants.PROPERTY_ENTITYID, entity.getEntityId());
					entityProps.setProperty(SyncConstants.PROPERTY_CNAME, cname);
					entityProps.setProperty(SyncConstants.PROPERTY_CLIENT, tr.getClient());
					entityProps.setProperty(SyncConstants.PROPERTY_REVISION_MAX, revisionMax);
					entityProps.setProperty(SyncConstants.PROPERTY_CLIENT_VERSION, trClientVersion);
					
					Serializable encoded = encoder.encode(entity);
					byte[] entityBytes = ((String)encoded).getBytes(ENCODING);
					String data = encrypter.encrypt(entityBytes, user.getUsername());
					Message entityMess = new Message(data, entityProps);
					// Signed while cname, client and max revision are present, then those three
					// are removed; storeTransaction restores them from the container before
					// checking the signature. Entity type, entity id and client version stay on
					// the message.
					encrypter.sign(entityMess, user.getUsername());
					entityMess.getProperties().remove(SyncConstants.PROPERTY_CNAME);
					entityMess.getProperties().remove(SyncConstants.PROPERTY_CLIENT);
					entityMess.getProperties().remove(SyncConstants.PROPERTY_REVISION_MAX);
					
					entities.add(entityMess);
				}
				
				// Each container gets its own copy of the shared cname and confirmed revision, so
				// per-transaction properties never leak into later containers.
				Properties trProps = (Properties)globalProps.clone();
	
				trProps.setProperty(SyncConstants.PROPERTY_REVISION_MIN, Long.toString(tr.getMinRevision()));
				trProps.setProperty(SyncConstants.PROPERTY_REVISION_MAX, revisionMax);
				trProps.setProperty(SyncConstants.PROPERTY_COMMAND, tr.getCommand().toString());
				trProps.setProperty(SyncConstants.PROPERTY_CLIENT, tr.getClient());
				// The container carries this client's own version, Configuration.CLIENT_VERSION, which
				// the receiver's above-12 check reads. Entities keep the transaction's original client
				// version.
				trProps.setProperty(SyncConstants.PROPERTY_CLIENT_VERSION, Integer.toString(Configuration.CLIENT_VERSION));
				if(tr.getPrevious() != null) {
					trProps.setProperty(SyncConstants.PROPERTY_PREVIOUS, tr.getPrevious());
				}
				
				// The signed entity messages become the container's JSON data, and the container
				// is then signed as a whole.
				String data = (String)encoder.encode(entities.toArray(new Message[entities.size()]));
				Message mess = new Message(data, trProps);
				
				encrypter.sign(mess, user.getUsername());
				
				toSend.add(mess);
			}
			
			
			
			// All containers go in one sender call. On success the next send may follow after 100
			// ms; on failure it waits 5000 ms.
			ok = sender.send(toSend);
			if(ok) {
				if(log.isDebugEnabled()) {
					log.debug("Sent to SYNC: " + CollectionUtil.toStringLn(transactions) +
							" - db: " + queue.getPersister().getRevision() +
							", lastGaplessConfirmed: " + lastSyncedRevision + ", lastConfirmed: " + lastConfirmed);
				}
				setNextSendTime(100L);
				return ok;
			} else {
				if(log.isDebugEnabled()) {
					log.debug("Failed to send to SYNC: " + CollectionUtil.toStringLn(transactions));
				}
				setNextSendTime(5000L);
				return ok;
			}
			
		} catch(SyncException e) {
			// Any exception during encoding, encryption or sending makes the next send wait 10000
			// ms.
			setNextSendTime(10000L);
			throw e;
		} catch(Exception e) {
			setNextSendTime(10000L);
			throw new SyncException(e);
		}
	}
	
	/**
	 * SYNC and SHARE transactions need at least one entity, and every entity needs an old or a new
	 * state. Any other non-null transaction passes.
	 */
	private boolean validate(SyncTransaction tr) {
		if(tr == null) {
			return false;
		}
		if(tr.getCommand() == SyncCommand.SYNC || tr.getCommand() == SyncCommand.SHARE) {
			List<SyncEntity> entities = tr.getEntities();
			if(entities == null || entities.isEmpty()) {
				return false;
			}
			for(SyncEntity entity: entities) {
				if(entity.getOldState() == null && entity.getNewState() == null) {
					return false;
				}
			}
		}
		return true;
	}

	public void disconnectReceiver() {
		receiver.disconnect();
	}

	public void disconnectSender() {
		sender.disconnect();
	}

	public int getBatchSize() {
		return 10;
	}

	public AtomicBoolean getInteracting() {
		return null;
	}

	/**
	 * Matches the "SYNC" identifier that SyncEngine.reloadConnectors looks up to reuse this
	 * connector.
	 */
	public String generateUniqueId() {
		return "SYNC";
	}
}
