/*
 * Runs the whole import: fetch and parse the feed, reject a missing or HTML document as an unknown
 * user, extract the entries, then store them.
 */
package com.lorrenix.client.swing.rtm;

import java.io.IOException;

import org.apache.commons.httpclient.HttpException;
import org.dom4j.DocumentException;

public class RTMUtil {

	public void importRTM(String url, String username, String password) throws HttpException, DocumentException, IOException, RTMUsernameUnknownException, RTMWrongPasswordException {
		HttpClientUtil client = new HttpClientUtil(url, username, password);
        RTMImporter importer = new RTMImporter(client.getDocument());
        // Checked before getRTMContent walks the document, which needs a root element.
        if(!importer.isContentAvailable()) throw new RTMUsernameUnknownException();
		RTMDatabase db = new RTMDatabase(importer.getRTMContent());
        db.importRTM();

	}

	public static void main(String args[]) throws Exception{
			RTMUtil util = new RTMUtil();
		util.importRTM("https://www.rememberthemilk.com/atom/exampleuser/","exampleuser","<password>");
		
	}
	
}
