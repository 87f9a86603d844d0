/*
 * Fetches a feed page with HTTP authentication and parses it into a dom4j Document. getDocument
 * drives the flow: getRequestedPage does one GET with the stored credentials and returns the body
 * as UTF-8 text, then parseText reads it with external entities and DTD loading switched off. A
 * non-empty reply that does not start with '<' is treated as a rejected login.
 */
package com.lorrenix.client.swing.rtm;

import com.lorrenix.client.swing.connector.TGTHttpClient;

import java.io.IOException;
import java.io.StringReader;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class HttpClientUtil {

    private String url;
    private String username;
    private String password;

    public HttpClientUtil(String url, String username, String password){
        this.url = url;
        this.username = username;
        this.password = password;
    }
    /**
     * Returns null without throwing when the body is null or empty. Any reply starting with '<' is
     * parsed, so an HTML page passes here and is rejected later by RTMImporter.isContentAvailable.
     */
    public Document getDocument() throws DocumentException, HttpException, IOException, RTMWrongPasswordException{
        Document doc = null;
        String requestedPage = getRequestedPage();
        if (requestedPage != null && requestedPage.length() > 0){
            if (requestedPage.charAt(0) != '<'){
              throw new RTMWrongPasswordException();
            }
            doc = parseText( requestedPage);
        }
        return doc;
      }

    private static Document parseText(String text) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            // These settings stop the reader from fetching entities or DTDs named in the response;
            // if the reader rejects a feature, the error is rethrown as a DocumentException.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e.getMessage(), e);
        }
        return reader.read(new StringReader(text));
    }
   
    private String getRequestedPage() throws HttpException, IOException {
       String response = null;
       HttpClient client = new TGTHttpClient();
       // Credentials go out with the first request instead of after a challenge, and only for the
       // scope set below: that host, port 443 and that realm.
       client.getParams().setAuthenticationPreemptive(true);
       Credentials defaultcreds = new UsernamePasswordCredentials(this.username, this.password);
       client.getState().setCredentials(new AuthScope("www.rememberthemilk.com", 443, "RememberTheMilk Atom Feed"), defaultcreds);
       client.getParams().setIntParameter(HttpClientParams.MAX_REDIRECTS, 3);
       HttpMethod getMethod = new GetMethod(url);
       getMethod.setDoAuthentication(true);
       try {
           client.executeMethod(getMethod);
           response = new String(getMethod.getResponseBody(), "UTF-8");
       } finally {
           getMethod.releaseConnection();
       }
       return response;
    }
}
