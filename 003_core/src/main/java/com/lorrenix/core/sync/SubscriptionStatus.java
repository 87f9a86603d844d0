/*
 * Mutable holder for a sync subscription's state: whether sync is active and connected, incoming
 * and outgoing counts, the server version and whether that version is accepted. Callers set fields
 * one at a time and read them back; toString prints all of them on one line.
 */
package com.lorrenix.core.sync;

public class SubscriptionStatus {

	/**
	 * Active and version-ok start true; connected and the counts start false or zero until set.
	 */
	private boolean syncActive = true;
	private boolean versionOk = true;
	private boolean connected;
	private int incomingCount;
	private int outgoingCount;
	private int serverVersion;
	
	public int getIncomingCount() {
		return incomingCount;
	}

	public void setIncomingCount(int incomingCount) {
		this.incomingCount = incomingCount;
	}
	
	public int getOutgoingCount() {
		return outgoingCount;
	}
	
	public void setOutgoingCount(int outgoingCount) {
		this.outgoingCount = outgoingCount;
	}
	
	public boolean isSyncActive() {
		return syncActive;
	}
	
	public void setSyncActive(boolean syncActive) {
		this.syncActive = syncActive;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public int getServerVersion() {
		return serverVersion;
	}

	public void setServerVersion(int serverVersion) {
		this.serverVersion = serverVersion;
	}

	public boolean isVersionOk() {
		return versionOk;
	}

	public void setVersionOk(boolean versionOk) {
		this.versionOk = versionOk;
	}
	
	@Override
	public String toString() {
		// A fresh instance prints as "SubscriptionStatus: active/connected=true/false, in/out=0/0,
		// server=0(ok)".
		return getClass().getSimpleName() +
			": active/connected=" + syncActive + 
			"/" + connected + 
			", in/out=" + incomingCount +
			"/" + outgoingCount +
			", server=" + serverVersion +
			(versionOk ? "(ok)" : "(not ok)");
	}

}
