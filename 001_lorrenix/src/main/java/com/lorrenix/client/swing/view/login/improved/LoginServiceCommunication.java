package com.lorrenix.client.swing.view.login.improved;

import com.lorrenix.client.swing.view.login.GeneralCommunicationException;
import com.lorrenix.client.swing.view.login.MethodFactory;
import com.lorrenix.client.swing.view.login.ValidationException;
import com.lorrenix.core.comm.VerifyPasswordResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.bouncycastle.jce.PKCS10CertificationRequest;

/**
 * Client side of the login service calls. Every call that sends a password also sends the salt it
 * goes with, so a caller normally asks getSalt for the user first.
 */
public interface LoginServiceCommunication {


    public byte[] getSalt(String username) throws HttpException, IOException, GeneralCommunicationException;
    
    /**
     * The password is passed as a char array, not a String, and the salt must be the one returned
     * for this username.
     */
    public VerifyPasswordResponse verifyPassword(String username, char[] password, byte[] salt) throws HttpException, IOException, GeneralCommunicationException;
    
    /**
     * Sends the given PKCS#10 request along with the credentials and returns the PKCS#7 bytes;
     * renew is passed through as given.
     */
    public byte[] getPkcs7(PKCS10CertificationRequest p10Request, String username, char[] password, byte[] salt, boolean renew) throws HttpException, IOException, GeneralCommunicationException;
    
    public byte[] getP12(String username, char[] password, byte[] salt) throws IOException, HttpException, UnsupportedEncodingException, GeneralCommunicationException, ValidationException;
    
    /**
     * The salt is the user's current salt, used for both password hashes; newPkcs12 is the key
     * store protected by the new password.
     */
    public boolean changePassword(String username, char[] oldPassword, char[] newPassword, byte[] salt, byte[] newPkcs12) throws HttpException, IOException, GeneralCommunicationException;

    public boolean sendPkcs12(KeyStore keystore, String username, char[] password, byte[] salt) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, GeneralCommunicationException;
    
    public void discardClientInfo();
    
    public void setClient(HttpClient client);
    
    public void setFactory(MethodFactory factory);
    
}
