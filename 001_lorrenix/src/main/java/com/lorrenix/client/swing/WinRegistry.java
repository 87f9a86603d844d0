/*
 * Reads, writes and deletes Windows registry values by running the reg command-line tool and
 * collecting its standard output on a separate thread. Each operation starts the process, starts a
 * Reader on its output stream, waits for the process and then joins the reader before inspecting
 * the collected text. enableAutostart and disableAutostart use these calls to add or remove a
 * LorreNix value under the current user's Run key. Both are gated by healthy() and synchronized on
 * the class, so they cannot interleave.
 */
package com.lorrenix.client.swing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WinRegistry {
 
  private static final Log log = LogFactory.getLog(WinRegistry.class); 

  private static final String RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";

  /**
   * Returns the last field of the reg query output. The output is split on tabs if it holds any
   * tab, otherwise on runs of four spaces, so for "LorreNix    REG_SZ    C:\x" the result is
   * "C:\x". Any text after the last separator, such as trailing line breaks, stays attached.
   * Returns null when neither separator appears or the command throws.
   */
  public static final String read(String location, String key) {
    try {
      Runtime runtime = Runtime.getRuntime();
      Process process = runtime.exec("reg query \""+location+"\" /v "+key);
      Reader reader = new Reader(process.getInputStream());
        reader.start();
        // Waiting for the process and then joining the reader ensures the whole output has been
        // copied before getResult is called.
        process.waitFor();
        reader.join();
        String res = reader.getResult();
        if (res.contains("\t")){
          String[] parsed = res.split("\t");
          return parsed[parsed.length-1];
        }else if (res.contains("    ")) {
          String[] parsed = res.split("    ");
          return parsed[parsed.length-1];
        }        
    } catch (Exception e) {
      log.error("Failed to query Windows registry!", e);
    }
    return null;
  }
 
  
  /**
   * Thread that copies one process output stream into a StringWriter until end of stream.
   * getResult holds the complete text only after the thread has been joined.
   */
  private static class Reader extends Thread {
 
    private StringWriter sw = new StringWriter();
    private InputStream is;
 
    public Reader(InputStream is) {
      this.is = is;
    }
 
    /**
     * Each byte read is written as one char, so multi-byte characters are not decoded. On an
     * IOException the error is logged and the text read so far remains as the result.
     */
    public void run() {
      try {
        int chr;
        while ((chr = is.read()) != -1) {
          sw.write(chr);
        }
      } catch (IOException e) {
        log.error("Failed to read stream!", e);
      } 
    }
 
    public String getResult() {
      return sw.toString();
    }
  }
 
  /**
   * Adds or overwrites the value with reg add, using /f so reg does not prompt. Success is logged
   * only when the output contains "completed successfully". Any other output produces no log entry
   * unless an exception is thrown.
   */
  private static void write(String runKey, String valname, String valval) {
    try {
 
        Runtime runtime = Runtime.getRuntime();
        Process process = runtime.exec("reg add "+runKey+" /v "
            +valname+" /d \""+valval+"\" /f");
 
        Reader reader = new Reader(process.getInputStream());
 
        reader.start();
        process.waitFor();
        reader.join();
 
        String res = reader.getResult();
 
        if (res.contains("completed successfully")) {
          log.info("Registry updated. runKey="+runKey+"; name="+valname+"; val="+valval);
        }
        
    } catch (Exception e) {
        log.error("Failed to write to the registry!", e);
    }
  }
  
  /**
   * Removes the named value with reg delete /f, which skips the confirmation prompt. As in write,
   * success is logged only when the output contains "completed successfully".
   */
  private static void delete(String path, String valname) {
    try {
 
        Runtime runtime = Runtime.getRuntime();
        Process process = runtime.exec("reg delete "+path+" /v "
            +valname+" /f");
 
        Reader reader = new Reader(process.getInputStream());
 
        reader.start();
        process.waitFor();
        reader.join();
 
        String res = reader.getResult();
 
        if (res.contains("completed successfully")) {
          log.info("Registry value deleted. path="+path+"; valname="+valname);
        }
        
    } catch (Exception e) {
        log.error("Failed to delete from the registry!", e);
    }    
  }
  
  /**
   * Autostart is changed only on Windows, with lorrenix.exe in the working directory and the
   * tgt.exe.ver system property set.
   */
  private static boolean healthy(){
    if (!LorreNix.isWin()) return false;    
    if (!new File("lorrenix.exe").exists()){
      log.warn("lorrenix.exe not found in current dir, not updating registry");      
      return false;
    }
    if (System.getProperty("tgt.exe.ver")==null){
      log.warn("Outdated lorrenix.exe that cannot be updated, so not registering in autostart");
      return false;
    }
    return true;
  }
    
  /**
   * The canonical path turns lorrenix.exe in the current working directory into an absolute path
   * for the Run entry. If it cannot be resolved, the registry is left untouched.
   */
  public static synchronized void enableAutostart(){
    if (!healthy()) return;
    String f;
    try {
      f = new File("lorrenix.exe").getCanonicalPath();
    } catch (IOException e) {
      log.error("Failed to look up for lorrenix.exe path!", e);
      return;
    }
    // For C:\a\lorrenix.exe the value is \"C:\a\lorrenix.exe\" /autostart, keeping the escaped quotes
    // inside the quoted /d argument.
    String valpath = "\\\""+f+"\\\" /autostart";
    WinRegistry.write(RUN_KEY, "LorreNix", valpath);
  }

  public static synchronized void disableAutostart(){
    if (!healthy()) return;
    // reg delete runs only when a LorreNix value was found.
    String value=WinRegistry.read(RUN_KEY, "LorreNix");
    if (value!=null)      
      delete(RUN_KEY, "LorreNix");
  }
  
}
