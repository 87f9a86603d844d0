/*
 * Pairs a version string with a changeset string in two public fields.
 */
package com.lorrenix.client.swing;

public class VersionInfo {
	
	public String version;
	public String changeset;
	
	public VersionInfo(String version, String changeset){
		this.version = version;
		this.changeset = changeset;
	}
	
}
