/*
 * Keeps a connector's connection settings in a Properties object and tracks when it may next
 * receive or send. Those times are absolute millisecond timestamps computed from a pause. The
 * identifier is read from the "identifier" property, so replacing the properties also replaces the
 * identifier.
 */
package com.lorrenix.core.sync.connector;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractConnector implements IConnector {

  @SuppressWarnings("unused")
  private static final Log log = LogFactory.getLog(AbstractConnector.class);
  

  /**
   * Both start at zero until a setter runs, so a fresh connector reports times that are already
   * past.
   */
  protected long nextReceive = 0;
  protected long nextSend = 0;
  private Properties connectionProperties = new Properties();

  @Override
  public String getIdentifier() {
    return getConnectionProperties().getProperty("identifier");
  }

  public Properties getConnectionProperties() {
    return connectionProperties;
  }
  
  public void setConnectionProperties(Properties connectionProperties) {
    this.connectionProperties = connectionProperties;
  }
  
  public long whenReadyToReceive() {
    return nextReceive;
  }

  public long whenReadyToSend() {
    return nextSend;
  }
  
  /**
   * Stores the current time plus the pause; a pause of 5000 at time T gives T+5000, which
   * whenReadyToReceive then returns.
   */
  public void setNextReceiveTime(long pause) {
    this.nextReceive = System.currentTimeMillis() + pause;
  }

  public void setNextSendTime(long pause) {
    this.nextSend = System.currentTimeMillis() + pause;
  }
}
