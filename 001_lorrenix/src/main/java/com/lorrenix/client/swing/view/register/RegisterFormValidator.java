package com.lorrenix.client.swing.view.register;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Input checks for the register form; each check passes only when one regex match covers the whole
 * input.
 */
public class RegisterFormValidator {

    public static boolean legalUsername(String s) {
        // One leading letter plus 3 to 19 word characters, so 4 to 20 characters in all.
        final String REGEX = "([a-zA-Z]){1}(\\w){3,19}";
        String filtered = filterString(s, REGEX);
        return s.equals(filtered);
    }

    public static boolean legalPassword(String s) {
        final String REGEX = "(\\w){4,20}";
        String filtered = filterString(s, REGEX);
        return s.equals(filtered);
    }



    public static boolean legalPassword(char[] password) {
        // Fewer than four characters are rejected before the chars are copied into a String.
        if (password.length < 4) {
            return false;
        }
        final String REGEX = "(\\w){4,20}";
        String pw = new String(password);
        String filtered = filterString(pw, REGEX);
        return pw.equals(filtered);
    }

    public static boolean legalEmail(String s){
        final String REGEX = "^\\S+@\\S+\\.\\S+$";
        String filtered = filterString(s, REGEX);
        return s.equals(filtered);
    }


    /**
     * Keeps only the last match. For "ab!cdef" the last match is "cdef", so the caller's equals
     * check fails; 25 word characters give matches of 20 and 5, and the final 5 does not equal the
     * input. With no match at all the result is null, which equals no input, not even "".
     */
    private static String filterString(String s, String REGEX) {
        Pattern p = Pattern.compile(REGEX);
        Matcher m = p.matcher(s);
        String filtered = null;

        while(m.find()){
            filtered = String.format("%s",m.group());
        }
        return filtered;
    }
}
