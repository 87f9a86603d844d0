/*
 * Turns a fetched feed Document into a set of RTMContent entries. getRTMContent walks the tree
 * depth-first. Each element with exactly one child node is serialized, and its text decides
 * whether it is a title, which starts a new entry, or a content block, which fills the current
 * entry through the RTMParser extractors. makeTask stores the entry once both parts have been
 * seen.
 */
package com.lorrenix.client.swing.rtm;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class RTMImporter extends RTMParser{

	
	  private static final Log log = LogFactory.getLog(RTMImporter.class);
	  private Document doc;
	  private RTMContent content;
	  /**
	   * Both flags must be true before makeTask stores the entry, and both are reset after it
	   * does.
	   */
	  private boolean isTaskFilled = false;
	  private boolean isContentFilled = false;
	  
	  private Set<RTMContent> contentSet;
	  private int contentNumber = 1;
	  /**
	   * @param doc the feed document to import from
	   */
	  public RTMImporter(Document doc) {
	    this.doc = doc;
	    contentSet = new HashSet<RTMContent>();
	  }
	  
	  private void treeWalk(Document document) {
		    treeWalk( document.getRootElement() );
	  }
		 
	  private void treeWalk(Element element) {
		    for (int i = 0, size = element.nodeCount(); i < size; i++) {
		      Node node = element.node(i);
		      if (node instanceof Element) {
	    		Element e = (Element)node;
	    		extractElementInfo(e);
	    		treeWalk(e);
		      }
		    }
	  }
		 
		  private void extractElementInfo( Element e ){
	    	 // Matching is done on the serialized XML, looking for a namespaced content or title
	    	 // start tag.
	    	 if(e.nodeCount() == 1){
	    		 String s = e.asXML();
	    		 if(s.contains("content xmlns")) 
	    			 extractTaskContent(s);
	    		 else if(s.contains("title xmlns")) 
	    			 extractTask(s);
	    	 }
	    }

    private void extractTask(String s) {
        content = new RTMContent();
        content.setTask(getTaskLabel(s));
        isTaskFilled = true;
        makeTask();

    }

    /**
     * Writes into the entry created by the most recent title, so a content block is expected after
     * its title in document order.
     */
    private void extractTaskContent(String s) {
        log.debug("Task Content: " + s);
        content.setContext(getContextLabels(s));
        content.setProject( getProjectLabel(s));
        content.setDue( parseDate( parseDue(s) ) );
        boolean[] priorities = getPriorities(s);
        content.setImportant(priorities[RTMParser.IMPORTANT]);
        content.setUrgent(priorities[RTMParser.URGENT]);
        content.setDescription(makeDescription(s));
        isContentFilled = true;
        makeTask();

    }
	  
	  /**
	   * Joins note, URL and location with newlines and drops nulls and no-value words. For
	   * example, note "Buy milk", no URL and location "Home" give "Buy milk", a newline, then
	   * "Location: Home".
	   */
	  private String makeDescription(String s) {
	    StringBuilder sb = new StringBuilder();

        String location = getLocation(s);
        String[] descs = new String[]{
                getNote(s), getURL(s),
                (location != null && location.trim().length() > 0) ? "Location: " + location.trim() : null
        };

	    for (String desc: descs){
	      if (desc != null && !RTMParser.NONES.contains(desc)){
	        if (sb.length() > 0) sb.append("\n");
	        sb.append(desc);
	      }
	    }
		return sb.toString();
	}

	private void makeTask(){
	    if(isTaskFilled && isContentFilled) {
	      contentSet.add(content);
	      log.debug("Content nr "+ contentNumber + ": " + content);
	      contentNumber ++ ;
	      isContentFilled = false;
	      isTaskFilled = false;
	      
	    }
	    
	  }
	  
	  public Set<RTMContent> getRTMContent(){
		    treeWalk(doc);
			return contentSet;
			
	  }

    /**
     * False for a missing document or one whose root element is named html in any case; RTMUtil
     * treats false as an unknown user.
     */
    public boolean isContentAvailable() {
        if(doc==null) return false;
        if(doc.getRootElement().getName().equalsIgnoreCase("html")) return false;
        return true;
    }
}
