/*
 * Pulls single values out of an entry's serialized content by plain text search. Each extractor
 * finds a marker such as list_value"> and takes the trimmed text up to the next closing tag.
 * Several extractors turn the words in NONES into null or drop them. parseDate converts the due
 * text into a Date, and getPriorities maps the priority digit to two flags indexed by IMPORTANT
 * and URGENT.
 */
package com.lorrenix.client.swing.rtm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class RTMParser {
	

	
	public static final int IMPORTANT = 0;
	public static final int URGENT = 1;
	
	/**
	 * Words the feed shows in place of a missing value, in several languages; matching is exact
	 * and case-sensitive.
	 */
	public static final Set NONES = new HashSet();
		
	
	
	
	 
	
	static{
        NONES.add("none");
				NONES.add("never");
				NONES.add("не указано");
				NONES.add("нет");	
				NONES.add("sans échéance");
				NONES.add("aucune");
				NONES.add("nunca");
				NONES.add("ninguna");
				NONES.add("nenhuma");
				NONES.add("ніколи");
				NONES.add("немає");
				NONES.add("Niemals");
				NONES.add("keine");
				
	}
	  

	  private String getTags(String s) {
			int a = s.indexOf("tags_value\">") + "tags_value\">".length();
			int b = s.indexOf("</span>",a);
			return s.substring(a,b).trim();
	  }
	  
	  /**
	   * Returns null for input of 19 characters or fewer; otherwise returns the text between
	   * due_value"> and the next </span>.
	   */
	  public static final String parseDue(String s) {
		  if(s.length() <= 19) return null;
	    int a = s.indexOf("due_value\">")+"due_value\">".length();
	    int b = s.indexOf("</span>",a);
	    return s.substring(a,b).trim();
	  }
	  
	  /**
	   * Collects every note_content block, not just the first. After each note the string is cut
	   * to begin past that marker, so the loop ends when no marker remains.
	   */
	  public String getNote(String s){
	    if (!s.contains("note_content\">")) return null;
	    StringBuilder sb = new StringBuilder();
	    while (s.contains("note_content\">")){
	      int a = s.indexOf("note_content\">")+"note_content\">".length();
	      int b = s.indexOf("</div>",a);
	      String note = s.substring(a,b).trim();
	      s = s.substring(a);
	      if (sb.length() > 0) sb.append("\n");
	      sb.append(note);
	    }
	    return sb.toString().trim();
	  }
	  
	  /**
	   * "1" gives important and urgent, "2" gives important only, "3" gives urgent only, and any
	   * other text gives neither.
	   */
	  public boolean[] getPriorities(String s){
		  boolean important= false;
		  boolean urgent = false;
		    int a = s.indexOf("priority_value\">")+"priority_value\">".length();
		    int b = s.indexOf("</span>",a);
		    String priority = s.substring(a,b).trim();
		    
		    if("1".equals(priority)){
		    	 important = true;
		    	 urgent = true;
		    } else if("2".equals(priority)){
		    	important = true;
		    	urgent = false;
		    } else if("3".equals(priority)){
		    	important = false;
		    	urgent = true;
		    }
		    return new boolean[]{important, urgent};
	  }
	  
	  public String getURL(String s){
	    // Takes the text from the first href=" up to the next "">http; returns null when either
	    // marker is missing, or when the value is empty or a no-value word.
	    if (!s.contains("href=\"") || !s.contains("\">http")) return null;
	    int a = s.indexOf("href=\"")+"href=\"".length();
	    int b = s.indexOf("\">http",a);
	    String url = s.substring(a,b).trim();
	    if(url.length() == 0) return null;
	    if (NONES.contains(url)) return null;
	    return url;
	  }

	  protected String getProjectLabel(String s) {
			  int a = s.indexOf("list_value\">") + "list_value\">".length();
			  int b = s.indexOf("</span>",a);
			  return s.substring(a,b).trim();
	  }

	protected String getTaskLabel(String s) {
        String startString = "type=\"html\">";
        int a = s.indexOf(startString) + startString.length();
        int b = s.indexOf("</");
        return s.substring(a,b).trim();
    }

	/**
	 * Splits the tags on commas, trims each label and leaves out no-value words; for example,
	 * "home, none, phone" gives {home, phone}.
	 */
	protected Set<String> getContextLabels(String s) {
		  String tags = getTags(s).trim();
		  Set<String> c = new HashSet<String>();
		  if(!NONES.contains(s)){
			  StringTokenizer token = new StringTokenizer(tags, ",");
			  while(token.hasMoreTokens()){
				  String nextToken = token.nextToken().trim();
				  if(!NONES.contains(nextToken)){
					  c.add(nextToken);
				  }
			  }	    
		  }
		  return c;
	  }

    /**
     * "Wed 3 Oct 12 at 9:13am"
     * "Tue 2 Oct 12"
     * @param due date string
     * @return date, or null if none or unparsable
     */
    public static final Date parseDate(String due) {
        Date date = null;
        if(due ==null || NONES.contains(due)) return null;

        String dateToParse = due;

        // English formats first, then the default locale
        try{
			// 'at' is matched literally and h:mma reads a 12-hour time with an am/pm marker, so
			// "Wed 3 Oct 12 at 9:13am" parses here, while "Tue 2 Oct 12" fails and falls through
			// to the next pattern.
			SimpleDateFormat formatter = new SimpleDateFormat("EEE d MMM yy 'at' h:mma", Locale.ENGLISH);
			date = formatter.parse(dateToParse);

			
		} catch(ParseException e) {
			try{
				SimpleDateFormat formatter = new SimpleDateFormat("EEE d MMM yy", Locale.ENGLISH);
				date = formatter.parse(dateToParse);				
			} catch(ParseException ex){
			
				try{
					// The same two patterns in the default locale accept day and month names in
					// the user's language; if all four fail, the result stays null.
					SimpleDateFormat formatter2 = new SimpleDateFormat("EEE d MMM yy 'at' h:mma");
					date = formatter2.parse(dateToParse);
					
				} catch(ParseException ex2){
					try{
						SimpleDateFormat formatter3 = new SimpleDateFormat("EEE d MMM yy");
						date = formatter3.parse(dateToParse);	
					}catch(ParseException ex3){
						log.error(e, e);
					}
				}
			}
		}
		
		return date;
	}

    protected String getLocation(String s) {
        String start = "rtm_location_value\">";
        int a = s.indexOf(start) + start.length();
        int b = s.indexOf("</span>", a);
        String location = s.substring(a, b).trim();
        if (location.length() == 0) return null;
        if (NONES.contains(location)) return null;
        return location;
    }

    protected String getRepeat(String s) {
        //TODO: unsupported
       return null;
    }

    protected String getEstimate(String s) {
        //TODO: unsupported
        return null;
    }

    private static final Log log = LogFactory.getLog(RTMParser.class);
	
}
