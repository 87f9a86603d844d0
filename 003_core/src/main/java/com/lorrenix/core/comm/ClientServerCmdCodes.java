package com.lorrenix.core.comm;

/**
 * commands issued by client and server:
 * GET PKCS12
 * SAVE PKCS12
 * GET PKCS7
 * GET SALT
 * IS USERNAME AVAILABLE
 * VERIFY PASSWORD
 * CHANGE PASSWORD
 */
public enum ClientServerCmdCodes {
    GET_PKCS12(0), SAVE_PKCS12(1), GET_PKCS7(2), GET_SALT(3),
    IS_USERNAME_AVAILABLE(4), VERIFY_PASSWORD(5), CHANGE_PASSWORD(6);    
    
    private Integer code;
    private ClientServerCmdCodes(int code) {
        setCode(code);
    }
    public void setCode(int code) {
        this.code = code;
    }
    public Integer getCode() {
        return code;
    }
    public String getStringCode() {
        return code.toString();
    }
    
}
