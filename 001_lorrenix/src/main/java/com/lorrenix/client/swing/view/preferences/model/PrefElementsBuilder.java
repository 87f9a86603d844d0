/*
 * Builds the arrays of preference elements the dialog renders: the Google Calendar connector
 * settings, read from the first stored connection whose type property names that connector, and
 * the global client settings. Combo choices pair translated labels with stored values by index.
 * The time-zone combo takes both arrays from the same sorted list of JVM time zones, each led by a
 * "default" entry, so index 0 is the OS default and later indices stay aligned.
 */
package com.lorrenix.client.swing.view.preferences.model;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.connector.gcal.GoogleCalendarConnector;
import com.lorrenix.core.domain.ConnectionInfo;
import com.lorrenix.core.domain.ConnectionProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Helpers for use preference dialog
 *
 */
public class PrefElementsBuilder {

	public static PrefElement[] getGoogleConnectorPrefElements(){
		
		// These defaults are used when no Google Calendar connection is stored.
		String type = 		GoogleCalendarConnector.class.getSimpleName();
		String identifier = 	"";
		String enabled = 	"false";
		String username = 	"";
		String password = 	"";
		String daysBefore = "7";
		String daysAfter = 	"7";
		String selectedPollInterval = "15";
		String conflictStrategy = "trustLocal";
		
		Iterator<ConnectionInfo> iterator = LorreNix.getUIService().getConnectionInfos().iterator();
		while(iterator.hasNext()){
			ConnectionInfo connectionInfo = iterator.next();
			Properties properties = toProperties(LorreNix.getUIService().getConnectionProperties(connectionInfo));
			// Connections of other types are skipped; the loop stops at the first match, so any
			// later Google Calendar connection is ignored.
			if(!isGoogleCalendar(properties))
				continue;
			// These four have no fallback, so a missing key gives a null value in the element,
			// while the sync settings below fall back to the same defaults as above.
			identifier = 	properties.getProperty("identifier");
			enabled = 		properties.getProperty("enabled");
			username = 		properties.getProperty("username");
			password = 		properties.getProperty("password");
			daysBefore =	properties.getProperty("daysBefore", "7");
			daysAfter =		properties.getProperty("daysAfter", "7");
			selectedPollInterval = properties.getProperty("pollInterval", "15");
			conflictStrategy = properties.getProperty("conflictStrategy", "trustLocal");
			break;
		}
		
		PrefElement prefElType = 	PrefElement.createHiddenField("type", 	type, PrefContext.CONNECTOR);
		PrefElement prefElId = 		PrefElement.createHiddenField("identifier", identifier, PrefContext.CONNECTOR);
		PrefElement prefElEnabled = 	PrefElement.createCheckbox("enabled", enabled, Tr.PREFERENCES_GCAL_ENABLE, PrefContext.CONNECTOR);
		PrefElement prefElUser = 	PrefElement.createTextField("username", 	username, 	Tr.PREFERENCES_GCAL_USERNAME+":", PrefContext.CONNECTOR);
		PrefElement prefElPass = 	PrefElement.createPasswordField("password", 	password,	Tr.PREFERENCES_GCAL_PASSWORD+":", PrefContext.CONNECTOR);
		
		// Values are day counts paired with the labels by position; the last one, "0", goes with
		// the SYNC_ALL label.
		PrefElement prefElDaysBefore = PrefElement.createCombo(
				"daysBefore", 
				Tr.PREFERENCES_GCAL_SYNC_BEFORE+":",						//label
				new String[]{
						Tr.PREFERENCES_GCAL_SYNC_ONEWEEK,
						Tr.PREFERENCES_GCAL_SYNC_TWOWEEKS,
						Tr.PREFERENCES_GCAL_SYNC_ONEMONTH,
						Tr.PREFERENCES_GCAL_SYNC_THREEMONTHS,
						Tr.PREFERENCES_GCAL_SYNC_YEAR,
						Tr.PREFERENCES_GCAL_SYNC_ALL
						}, //labels
				new String[]{"7", "14", "30", "90", "360", "0"}, //values for labels
				daysBefore, //selected value 
				PrefContext.CONNECTOR);
		
		PrefElement prefElDaysAfter = PrefElement.createCombo(
				"daysAfter", 
				Tr.PREFERENCES_GCAL_SYNC_AFTER+":",						//label
				new String[]{
						Tr.PREFERENCES_GCAL_SYNC_ONEWEEK,
						Tr.PREFERENCES_GCAL_SYNC_TWOWEEKS,
						Tr.PREFERENCES_GCAL_SYNC_ONEMONTH,
						Tr.PREFERENCES_GCAL_SYNC_THREEMONTHS,
						Tr.PREFERENCES_GCAL_SYNC_YEAR,
						Tr.PREFERENCES_GCAL_SYNC_ALL
						}, //labels
				new String[]{"7", "14", "30", "90", "360", "0"}, //values for labels
				daysAfter, //selected value 
				PrefContext.CONNECTOR);
		
		// Values pair with the minute and hour labels by position, so "60" goes with the one-hour
		// label.
		PrefElement prefElPoll = PrefElement.createCombo(
				"pollInterval", 
				Tr.PREFERENCES_GCAL_POLL+":",						//label
				new String[]{
						Tr.PREFERENCES_TIME_1MINUTE,
						Tr.PREFERENCES_TIME_5MINUTES,
						Tr.PREFERENCES_TIME_15MINUTES,
						Tr.PREFERENCES_TIME_1HOUR
						}, //labels
				new String[]{"1", "5", "15", "60"}, //values for labels
				selectedPollInterval, //selected value 
				PrefContext.CONNECTOR);
		
		// "trustLocal" pairs with the LorreNix label and "trustConnectorServer" with the Google
		// Calendar conflict label.
		PrefElement prefElConflict = PrefElement.createCombo(
				"conflictStrategy", 
				Tr.PREFERENCES_GCAL_CONFLICT+":",				//label
				new String[]{
						Tr.LORRENIX,
						Tr.PREFERENCES_GCAL_CONFLICT_GCAL
						}, //labels
				new String[]{"trustLocal", "trustConnectorServer"}, //values for labels
				conflictStrategy, //selected value 
				PrefContext.CONNECTOR);
		
		// Order: type, identifier, enabled, username, password, then the four sync combos.
		return new PrefElement[]{prefElType, prefElId, prefElEnabled, prefElUser, prefElPass, prefElDaysBefore, prefElDaysAfter, prefElPoll, prefElConflict};
	}
	
	/**
	 * Returns true if passed properties are for google calendar connector
	 */
	private static boolean isGoogleCalendar(Properties properties){
		// Properties without a type key give null here, which never equals the class name.
		String value = properties.getProperty("type");
		return GoogleCalendarConnector.class.getSimpleName().equals(value);
	}
	
	/**
	 * Copies each key and value into Properties; a repeated key keeps the last value, and a null
	 * key or value makes Properties throw NullPointerException.
	 */
	private static final Properties toProperties(List<ConnectionProperty> props){
		Properties result = new Properties();
		for(ConnectionProperty prop : props)
			result.setProperty(prop.getKey(), prop.getValue());
		return result;
	}
	/**
	 * Return all global preferences elements to be rendered in dialog
	 */
	public static PrefElement[] getGlobalPrefElements() {
		// A mutable list, so the Windows-only checkbox can be appended after the fixed elements.
		List<PrefElement> ret = new ArrayList<>();
		// The grace combo uses the overload without a selected value, so its value stays null; its
		// values are milliseconds, e.g. 180000 for the three-minute label. The network settings
		// element is a custom field with no value.
		ret.addAll(Arrays.asList(
				
				//Language
				PrefElement.createCombo(
						"tgt.language", 											//key
						Tr.LANGUAGE,												//label
						new String[]{
								Tr.LANGUAGE_ENGLISH,
								Tr.LANGUAGE_CZECH,
								Tr.LANGUAGE_ESTONIAN,
								Tr.LANGUAGE_PORTUGUESE_BRAZILIAN,
								Tr.LANGUAGE_RUSSIAN,
								Tr.LANGUAGE_CHINESE_SIMPLIFIED}, 	//values to show
						new String[]{
								"en", 
								"cs",
								"et",
								"pt_BR",
								"ru",
								"zh_CN"}, 											//values behind labels
						Locale.getDefault().getLanguage(), 							//default value 
						PrefContext.CLIENT),
						
						//Font size
						PrefElement.createCombo(
							"tgt.fontsize", 		
							Tr.PREFERENCES_FONT, 
							new String[]{Tr.PREFERENCES_FONT_10,
										Tr.PREFERENCES_FONT_12,
										Tr.PREFERENCES_FONT_13,
										Tr.PREFERENCES_FONT_14,
										Tr.PREFERENCES_FONT_16,
										Tr.PREFERENCES_FONT_18},
							new String[]{"10",
										"12",
										"13",
										"14",
										"16",
										"18"},
							"13",
							PrefContext.CLIENT),
				
						PrefElement.createCombo(
							"tgt.timezone", 		
							Tr.PREFERENCES_TIMEZONE, 
							getAvailableTimezoneLabels(),
							getAvailableTimezoneKeys(),
							"default",
							PrefContext.CLIENT),
						PrefElement.createCombo(
							"tgt.dateformat", 		
							Tr.PREFERENCES_DATEFORMAT, 
							new String[]{
									Tr.PREFERENCES_DATEFORMAT_DMY,
									Tr.PREFERENCES_DATEFORMAT_MDY,
									Tr.PREFERENCES_DATEFORMAT_YMD},
							new String[]{
									"dd.MM.yy",
									"MM/dd/yy",
									"yy-MM-dd"},
							"dd.MM.yy",
							PrefContext.CLIENT),
							
						PrefElement.createCombo(
							"tgt.grace", 											//key
							Tr.PREFERENCES_GRACE,									//label
							new String[]{
									Tr.PREFERENCES_GRACE_INSTANT,
									Tr.PREFERENCES_TIME_1SECOND,
									Tr.PREFERENCES_TIME_10SECONDS,
									Tr.PREFERENCES_TIME_1MINUTE,
									Tr.PREFERENCES_TIME_3MINUTES,
									Tr.PREFERENCES_TIME_5MINUTES}, 	//values to show
							new String[]{"0", 
									"1000",
									"10000",
									"60000",
									"180000",
									"300000"}, 	//values behind labels
							PrefContext.CLIENT),
							
						//Network settings
						PrefElement.createCustomField(
							"tgt.networksettings",
							Tr.NETWORK_SETTINGS,
							PrefContext.CLIENT,
							PrefType.NETWORK_SETTING
						)
						
					)
				);
		// The autostart checkbox is added only when LorreNix.isWin() returns true, and it has no
		// value.
		if (LorreNix.isWin()){
            ret.add(PrefElement.createCheckbox(
                    "tgt.autostart",    //key
                    Tr.PREFERENCES_AUTOSTART,   //label
                    PrefContext.CLIENT));
		}
		return ret.toArray(new PrefElement[0]);
		
	}
	
	private static String[] getAvailableTimezoneKeys(){
		//First we have to sort the timezones in the order they should appear
		TimeZone[] timezones = loadSortedTimeZones();
		
		List<String> idList = new ArrayList<String>();
		// Leads the keys so they line up with the OS-default label that getAvailableTimezoneLabels
		// puts first.
		idList.add("default");
		for(TimeZone tzinfo : timezones)
			idList.add(tzinfo.getID());
		return idList.toArray(new String[0]);
	}
	
	/**
	 * Called separately for keys and labels; the comparator depends only on offset, DST saving and
	 * ID, so both calls give the same order.
	 */
	private static TimeZone[] loadSortedTimeZones(){
		List<TimeZone> tzres = new ArrayList<TimeZone>();
		String[] ids = TimeZone.getAvailableIDs();
		for(String id : ids){
			TimeZone tz = TimeZone.getTimeZone(id);
			tzres.add(tz);
		}
		TimeZone[] res = tzres.toArray(new TimeZone[0]);
		Arrays.sort(res,
			new Comparator<TimeZone>() {
				@Override
				public int compare(TimeZone o1, TimeZone o2) {
					int rawDif = (o1.getRawOffset() == o2.getRawOffset()  
							? 0 : 
								(o1.getRawOffset() > o2.getRawOffset() ? 1 : -1) );
					int dstDif = ( o1.getDSTSavings() == o2.getDSTSavings()  
							? 0 : (o1.getDSTSavings() > o2.getDSTSavings() ? 1 : -1) );
					int labelDif = Integer.signum(o1.getID().compareTo(o2.getID()));
					// The weights make the first non-zero difference decide the sign: rawDif 1,
					// dstDif -1, labelDif -1 gives 1000-100-10 = 890, still positive, so raw
					// offset wins, then DST saving, then ID.
					return rawDif*1000 + dstDif*100 + labelDif*10;
				}
			});
		return res;
	}
	
	private static String[] getAvailableTimezoneLabels(){
		TimeZone[] timezones = loadSortedTimeZones();
		
		List<String> labelList = new ArrayList<String>();
		// The first label shows the JVM's default zone ID and matches the "default" key.
		labelList.add(Tr.PREFERENCES_TIMEZONE_OSDEFAULT+" ("+TimeZone.getDefault().getID()+")");
		for(TimeZone tzinfo : timezones)
			labelList.add(formatTZLabel(tzinfo));
		
		return labelList.toArray(new String[0]);
	}
	
	/**
	 * Example: a raw offset of 5h30 (19800000 ms) gives hours = 5 and minutes = 30, so
	 * "(UTC+5:30) " plus the ID. Hours are not padded, minutes are.
	 */
	private static String formatTZLabel(TimeZone tz){
		String tzLabel = "";
		int offset = tz.getRawOffset();
		//(UTC+HH:MM[DST]) tz string  
		//Calculate raw time representation
		long hours = ( offset / (60*60*1000) );
		// Zero and positive hours get an explicit '+', so UTC gives "+0"; negative hours already
		// carry '-'.
		String offsetH = hours >= 0 ? "+"+hours :  hours+"";
		// Division truncates toward zero, so for -3h30 hours is -3 and the remainder is -30 min; abs
		// makes the minutes "30" and the label "-3:30".
		long minutes = Math.abs( offset - hours * (60*60*1000) ) / (60*1000);
		String offsetM = minutes + "";
		if(offsetM.length() == 1) offsetM = "0" + offsetM;
		
		//Calculate DST
		long dstInfo = tz.getDSTSavings() / (60*60*1000);
		String dst = "";
		if(dstInfo > 0){
			dst = "+"+dstInfo;
		}
			
		tzLabel = "(UTC"+offsetH+":"+offsetM+dst+") "+tz.getID();
		return tzLabel;
	}
	
	/** test main **/
	public static void main(String[] args) {
		// Prints every time-zone label, one per line, to check the formatting.
		for(String id: getAvailableTimezoneLabels()) System.out.println(id);
	}
}
