/*
 * Contract for a sync channel that receives one SyncTransaction at a time and sends batches of
 * them. It also reports readiness times, batch size, sending preferences and a shared interacting
 * flag.
 */
package com.lorrenix.core.sync.connector;

import com.lorrenix.core.domain.sync.SyncTransaction;
import com.lorrenix.core.sync.message.SyncException;

import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public interface IConnector {

  public static final String IDENTIFIER_SYNC = "SYNC";
  
  public String getIdentifier();

  public String generateUniqueId();

  public SyncTransaction receive() throws SyncException;

  public boolean send(Collection<SyncTransaction> trs) throws SyncException;

  public void disconnectReceiver();

  public void disconnectSender();

  public boolean isNewMessageComesToConfirm();

  public boolean isSendOnlyWhenQuiet();

  public void setConnectionProperties(Properties connectionProps);

  public Properties getConnectionProperties();

  /**
   * In AbstractConnector this is an absolute time in milliseconds, derived from
   * System.currentTimeMillis plus a pause.
   */
  public long whenReadyToReceive();

  public long whenReadyToSend();

  public int getBatchSize();

  public AtomicBoolean getInteracting();
}
