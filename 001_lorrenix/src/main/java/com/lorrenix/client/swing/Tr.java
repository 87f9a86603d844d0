/*
 * Holds the application's user-interface text as public static String fields that start out null
 * and are filled in one pass from the "messages" resource bundle. initTranslations picks a
 * language through getLanguage (cached value, then the lorrenix.locale system property, then the
 * JVM default), turns it into a Locale and hands it to setLocale. setLocale makes that Locale the
 * JVM default, loads the bundle and calls init, which reflects over the class's public fields and
 * assigns each String field the bundle entry whose key is derived from the field name. The static
 * language and bundle values are shared by these steps, so a change made with setLanguage shows
 * only after initTranslations runs again, and every field reads null until the first run.
 */
package com.lorrenix.client.swing;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * All text lives in static fields of the class itself, so a reload replaces the strings for every
 * reader in the JVM at once.
 */
public class Tr {
    /**
     * Private and not a String, so init's reflection scan skips it; it only reports reflection
     * failures in setLocale.
     */
    private final static Log log = LogFactory.getLog(Tr.class);
	/**
	 * Each public String field is filled by init with the bundle entry at its name lowercased and
	 * with underscores turned into dots; META_AREA_SELECTED_TASKS reads key
	 * meta.area.selected.tasks, so renaming a field changes which key it reads.
	 */
	public static String META_AREA_SELECTED_TASKS = null;
	public static String META_AREA_MULTISELECT_TIME_SPENT_HOURS = null;
	public static String META_AREA_MULTISELECT_TIME_SPENT_MINUTES = null;
	public static String META_AREA_MULTISELECT_TIME_SPENT_SECONDS = null;
	public static String META_AREA_SINGLESELECT_TIME_SPENT_HOURS = null;
	public static String META_AREA_SINGLESELECT_TIME_SPENT_MINUTES = null;
	public static String META_AREA_SINGLESELECT_TIME_SPENT_SECONDS = null;
	public static String PURGE_RESULT = null;
	public static String MENU_PURGE_ARCHIVED = null;
	public static String PURGE_ARCHIVED_TEXT = null;
	public static String PURGE_ARCHIVED_TITLE = null;
	public static String UPGRADE_DIALOG_CHANGES = null;
	public static String GCAL_INVALID_CREDENTIALS = null;
	public static String SETTINGS_HTTP_PROXY = null;
	public static String SETTINGS_SOCKS_PROXY = null;
	public static String SETTINGS_NETWORK_USEDEFAULT = null;
	public static String NETWORK_SETTINGS = null;
	public static String GLOBAL_SETTINGS = null;
	public static String CHECK_CONNECTION = null;
	public static String PREFERENCES_MENUITEM = null;
	public static String PREFERENCES_TITLE = null;
	public static String PREFERENCES_TIMEZONE = null;
	public static String PREFERENCES_TIMEZONE_OSDEFAULT = null;
	public static String PREFERENCES_MENUITEM_DESCRIPTION = null;
	public static String PROJECT_REVEAL_TASK_PROJECT = null;
	public static String SYSTRAY_QUICK_ADD = null;
	public static String HORIZON_TOOLTIP = null;
	public static String TIMETRACK_DEACTIVATE = null;
	public static String TIMER_HOURS = null;
	public static String TIMER_MINUTES = null;
	public static String TIMER_MINUTES_SHORT = null;
	public static String TIMER_SECONDS = null;
	public static String DATE_START = null;
	public static String DATE_DUE = null;
	/**
	 * LANGUAGE_PORTUGUESE_BRAZILIAN reads language.portuguese.brazilian; these are display labels
	 * only, while the locale actually loaded comes from getLanguage.
	 */
	public static String LANGUAGE_PORTUGUESE_BRAZILIAN = null;
	public static String LANGUAGE_CHINESE_SIMPLIFIED = null;
	public static String TIMETRACK_CURRENT_TASK_NONE = null;
	public static String TIMETRACK_STOP_AND_RESET = null;
	public static String TIMETRACK_ACTIVATE = null;
	public static String TIMETRACK_TOTAL_TIME_SPENT = null;
	public static String TIMETRACK_SHOW_LOGS_REPORT = null;
	public static String CONTACTS_TITLE = null;
	public static String MARK_AS_COMPLETED_TOOLTIP = null;
	public static String COMPLETED_NAME = null;
	public static String COMPLETED_SHORT = null;
	public static String UPGRADE = null;
	public static String UPGRADE_AVAILABLE = null;
	public static String UPGRADE_CHECKING = null;
	public static String UPGRADE_DOWNLOADING = null;
	public static String UPGRADE_ERROR_CHECKSUM = null;
	public static String UPGRADE_ERROR_DOWNLOADING = null;
	public static String UPGRADE_ERROR_NOFILES = null;
	public static String UPGRADE_ERROR_INSTALLING = null;
	public static String UPGRADE_FILES = null;
	public static String UPGRADE_FINISHED = null;
	public static String UPGRADE_INSTALLING = null;
	public static String UPGRADE_LATER = null;
	public static String UPGRADE_READY = null;
	public static String UPGRADE_RESTARTIN = null;
	public static String UPGRADE_STOPPING = null;
	public static String UPGRADE_TITLE = null;
	public static String UPGRADE_UPTODATE = null;
	public static String UPDATE_REQUIRED = null;
	public static String UPDATE_REQUIRED_DESCR = null;
	public static String MENU_SORT_BY = null;
	public static String MENU_UNDO = null;
	public static String MENU_SORT_BY_CREATED_DATE = null;
	public static String MENU_SORT_BY_PRIORITY = null;
	public static String MENU_SORT_BY_TASK_NAME = null;

	public static String MENU_SORT_BY_START_DATE = null;
	public static String MENU_SORT_BY_DUE_DATE = null;

	public static String SYNC_OUTGOING = null;

	/**
	 * Fields without an initializer start null just like the explicit = null ones above; init
	 * treats both styles the same.
	 */
	public static String VALIDATING;
	public static String WELCOME_TO_LORRENIX;
	public static String CHANGE_PASSWORD_SUCCESS;
	public static String CHANGE_PASSWORD_MESSAGE;
	public static String AGREE_TERMS;
	public static String OFFLINE;
	public static String ONLINE;

	/**
	 * Cached language code; it is private, so init's getFields scan never touches it, and null
	 * means getLanguage must resolve it again.
	 */
	private static String language = null;

	/**
	 * Assigned by setLocale before init runs; lookup dereferences it, so a lookup before the first
	 * initTranslations call fails with a NullPointerException.
	 */
	private static ResourceBundle bundle;
	/**
	 * checks language settings and inits translations
	 */
	public final static void initTranslations(){
		// Example: with lorrenix.locale set to ru, lang is "ru" and the else branch builds new
		// Locale("ru"); with it unset on an English JVM, lang is "en" and Locale.ENGLISH is used.
		String lang = getLanguage();
		// Both null and "en" map to the constant Locale.ENGLISH; any other code, including one the
		// bundle has no file for, gets a plain language-only Locale.
		if (lang==null||"en".equals(lang)){
			setLocale(Locale.ENGLISH);
		} else {
			// The code is taken as a language only; region forms such as pt_BR cannot arrive
			// through the system property, which rejects anything but two characters.
			setLocale(new Locale(lang));
		}
	}
	private final static void setLocale(Locale locale){
		// Changes the JVM-wide default, so date and number formatting elsewhere also follow the
		// chosen language from here on.
		Locale.setDefault(locale);
		// Registers the same base name with Swing's UIDefaults so its resource lookups can also
		// draw on the messages bundle.
		UIManager.getDefaults().addResourceBundle("messages");
		// Must follow setDefault: getBundle(String) resolves against the default locale, so
		// swapping these lines would load the previous language's bundle.
		bundle = ResourceBundle.getBundle("messages");
		// Reflection errors are logged and swallowed, leaving fields not yet reached at their
		// previous values; a MissingResourceException from lookup is neither type and propagates
		// to the caller of initTranslations.
		try {
			init();
		} catch (IllegalArgumentException e) {
			// Passing the exception as both message and throwable gets its stack trace into the
			// log.
			log.error(e,e);
		} catch (IllegalAccessException e) {
			log.error(e,e);
		}
	}

	private final static String lookup(String key){
		// Throws MissingResourceException when the key is in neither this bundle nor its parent
		// chain, so adding a public String field needs a matching key in the bundle.
		return bundle.getString(key);
	}

	/**
	 * Returns the cached language if one is set. Otherwise it resolves one in this order: the
	 * "lorrenix.locale" system property, then the JVM default locale's language. The result is
	 * cached for later calls.
	 */
	public static final String getLanguage(){
		// After the first resolution the system property and default locale are no longer
		// consulted; only setLanguage can change or clear the cached value.
		if (language!=null) return language;

		String systemLang = System.getProperty("lorrenix.locale");
		// Only a value whose trimmed length is exactly 2 is accepted: " ru " becomes "ru", while
		// "pt_BR" (5 characters) is ignored and resolution falls through to the JVM default.
		if (systemLang!=null&&systemLang.trim().length()==2){
			language = systemLang.trim();
		}
		// Reached when the property is absent or rejected; once setLocale has run, this default is
		// the locale it installed.
		if (language==null) language = Locale.getDefault().getLanguage();
		if (language==null) language = "en";
		return language;
	}
	
	/**
	 * Only replaces the cached code; translations change once initTranslations is called again,
	 * and passing null makes the next getLanguage call resolve from the property and default
	 * locale afresh.
	 */
	public static final void setLanguage(String language) {
		Tr.language = language;
	}
	
	/** Fills every public String field from the bundle; FIELD_NAME maps to key "field.name" */
	private final static void init() throws IllegalArgumentException, IllegalAccessException {

		// getFields returns public fields only, in no guaranteed order, including those declared
		// after these methods; the private log, language and bundle fields are left out.
		Field[] fields = Tr.class.getFields();
		for (int i = 0; i < fields.length; i++) {
			// Exact type match: a public field of any other type is skipped rather than filled.
			if (fields[i].getType().equals(String.class)){
				// Example: MENU_EXIT_MNEMONIC becomes menu.exit.mnemonic and P12_ERROR becomes
				// p12.error; letters and digits are kept, only case and underscores change.
				String key = fields[i].getName().toLowerCase(Locale.ENGLISH).replace('_','.');
				// The null target works because every public String field here is static; the
				// value replaces whatever a previous language left.
				fields[i].set(null,lookup(key));
			}
		}
	}

	/** TAGS: PANEL */
	public static String TAGS_TITLE;
	/** TASKS: PANEL */
	public static String TASKS_TITLE;
	/** TASKS: TASK PANEL */
	public static String TASKINFO_TITLE;
	/**
	 * Fields declared after init are filled the same way, since getFields sees the whole class
	 * regardless of position.
	 */
	public static String PROJECTS_TITLE;
	/** TASKS: TASK QUICK ADD HINT */
	public static String TASK_QUICK_ADD_HINT;

	/** LORRENIX MENU ITEM */
	public static String MENU_FIND;
	public static String MENU_FIND_MNEMONIC;
	public static String MENU_CLOSE;
	/**
	 * Each mnemonic is its own bundle key, e.g. menu.close.mnemonic for MENU_CLOSE_MNEMONIC, so it
	 * is translated apart from its label.
	 */
	public static String MENU_CLOSE_MNEMONIC;
	public static String MENU_EXIT;
	public static String MENU_EXIT_MNEMONIC;
	public static String MENU_BACKUP;
	public static String MENU_RESTORE;
	public static String MENU_IMPORT_RTM;
	public static String MENU_HELP;
	public static String MENU_HELP_MNEMONIC;
	public static String MENU_PROJECT;
	public static String MENU_PROJECT_MNEMONIC;
	public static String MENU_CONTEXT;
	public static String MENU_CONTEXT_MNEMONIC;
	public static String MENU_TASK;
	public static String MENU_TASK_MNEMONIC;
	public static String MENU_NAVIGATE;
	public static String MENU_NAVIGATE_MNEMONIC;
	public static String LORRENIX_MENU_MNEMONIC;
	public static String MENU_IMPORT;
	public static String MENU_DELETE;
	public static String MENU_UNDELETE;
	public static String MENU_NEW_TASK;
	public static String MENU_INSERT_TASK;
	public static String MENU_SHOWDELETED;
	public static String MENU_SHOW_COUNTERS;
	public static String MENU_ABOUT;

	public static String MENU_PRIORITY_TOGGLE;

	public static String MENU_MOVEANDDISPLAY;
	public static String MENU_MOVETOTIMING;
	public static String MENU_TGTWEB;
	public static String MENU_CHECKFORUPDATES;
	public static String MENU_CHECKNETWORK;
	public static String MENU_TGTTRAC;
	public static String MENU_EDIT;
	public static String MENU_EDIT_MNEMONIC;
	/**
	 * LORRENIX_VERSIONINFO reads lorrenix.versioninfo; words run together in a field name stay
	 * together in the key, since only underscores become dots.
	 */
	public static String LORRENIX;
	public static String LORRENIX_MENU;
	public static String LORRENIX_VERSIONINFO;
	public static String LORRENIX_LINK;
	public static String LORRENIX_ABOUT;
	public static String LORRENIX_STARTING;
	public static String USERNAME;
	public static String EMAIL;
	public static String PASSWORD;
	public static String PASSWORD_WRONG;
	public static String PASSWORD_CONFIRM;
	public static String OLD_PASSWORD;
	public static String NEW_PASSWORD;
	public static String IMPORTING;
	public static String IMPORT_ERROR;
	public static String IMPORT_COMPLETE;
	public static String IMPORT_STATUS;

	public static String LOGIN_WRONGCREDENTIALS;
	public static String LOGIN_WRONGOLDPASSWORD;

	public static String LOGIN_SUCCESS;
	public static String LOGIN_START_OFFLINE;
	public static String OK;
	public static String CANCEL;
	public static String COPY;
	public static String PASTE;
	public static String SEND;
	public static String REGISTER;
	public static String REGISTRATION_SUCCESSFUL;
	/** SYNC; When context for object is not set */
	public static String CONTEXT_DEFAULT_LABEL;
	public static String PROJECT_ARCHIVE_NONEMPTY_TITLE;
	public static String PROJECT_ARCHIVE_NONEMPTY_TEXT;
	/** SYNC; When project for object is not set */
	public static String PROJECT_DEFAULT_LABEL;
	/** SYNC; When parent for object is not set */
	public static String TASK_DEFAULT_LABEL;
	public static String EXIT_QUESTION_TITLE;
	public static String EXIT_QUESTION;
	public static String SPLASH_INIT_DB;
	public static String SYSTRAY_DEFAULT_TOOLTIP;
	public static String SYSTRAY_HIDE_MAIN_WINDOW;
	public static String SYSTRAY_OPEN_MAIN_WINDOW;
	public static String SYSTRAY_MENU_EXIT;
	public static String STATUS_READY;
	public static String SYSTRAY_CLICK_TO_OPEN;
	public static String SYSTRAY_WINDOW_CLOSED;
	public static String SPLASH_INITIALIZING;
	public static String SPLASH_DONE;
	public static String SPLASH_PREPARING_UI;
	public static String INITIAL_DATA_LOAD_TITLE;
	public static String INITIAL_DATA_LOAD_TEXT;
	public static String WINDOW_TITLE;
	public static String REPORT_ERROR;
	public static String ERROR_INTERNAL_TITLE;
	public static String ERROR_INTERNAL_MESSAGE;
	public static String ERROR_CAUSEDBY;
	public static String ERROR_BACKUP_MESSAGE;
	public static String ERROR_BACKUP_TITLE;
	public static String ERROR_UNSUPPORTEDVALUE;
	public static String ERROR_UNSUPPORTEDTYPE;
	public static String ERROR_STRANGEOBJECT;
	public static String ERROR_FLAG_NOTFOUND;
	public static String ERROR_FLAG_NOTBOOLEAN;
	public static String ERROR_ACTIONLISTENERISNULL;
	/** When application is already launched */
	public static String ERROR_LAUNCH;
	public static String ERROR_LAUNCH_MESSAGE;
	public static String ERROR_SERVER_INTERACTION;
	public static String WARNING_IMPORT;
	public static String WARNING_DATALOSS;
	public static String WARNING_DATALOSS_TEXT;
	public static String ERROR_MIGRATE_FAILED_MESSAGE;
	public static String ERROR_MIGRATE_FAILED_TITLE;
	public static String ERROR_MIGRATE_IMPOSSIBLE_MESSAGE;
	public static String ERROR_MIGRATE_IMPOSSIBLE_TITLE;
	public static String UPDATES_RECEIVING;
	public static String SERVER_INTERACTION;
	public static String TASK_ADD;
	public static String TASK_DELETE;
	public static String TASK_CONVERT_PROJECT;
	public static String TASK_PROMOTE_PROJECT;
	public static String TASK_NOTES;
	public static String TASK_TITLE;
	public static String TASK_INFO_TITLE;
	public static String TASK_ASSIGN_TAGS;
	public static String TASK_FILTER;
	public static String TASK_NAME;
	public static String TASK_NAME_NEW;
	public static String TASK_SEARCH;
	public static String TASK_NAME_NEW_TOOLTIP;
	public static String TASK_COPY;
	public static String PROJECT_DEMOTE_TASK;
	public static String PROJECT_DEMOTE_TASK_DESCRIPTION;
	public static String PROJECT_ADD;
	public static String PROJECT_ADD_DESCRIPTION;
	public static String PROJECT_DELETE;
	public static String PROJECT_DELETE_DESCRIPTION;
	public static String PROJECT_SUBPROJECTS_SHOW;
	public static String PROJECT_TITLE;
	public static String PROJECT_SELECTION_NONE;
	public static String TAGS_ADD;
	public static String TAGS_ADD_DESCRIPTION;
	public static String TAGS_DELETE;
	public static String TAGS_DELETE_DESCRIPTION;
	public static String TAGS_FILTER;
	public static String INPROGRESS;
	public static String INPROGRESS_SHORT;
	public static String INPROGRESS_DESCRIPTION;
	public static String IMPORTANT;
	public static String IMPORTANT_SHORT;
	public static String IMPORTANT_DESCRIPTION;
	public static String URGENT;
	public static String URGENT_SHORT;
	public static String URGENT_DESCRIPTION;
	public static String INBOX;
	public static String INBOX_DESCRIPTION;
	public static String NEXTACTIONS;
	public static String NEXTACTIONS_DESCRIPTION;
	public static String WAITINGFOR;
	public static String WAITINGFOR_DESCRIPTION;
	public static String SOMEDAYMAYBE;
	public static String SOMEDAYMAYBE_DESCRIPTION;
	public static String COMPLETED;
	public static String COMPLETED_DESCRIPTION;
	public static String MOVE_TO_INBOX;
	public static String MOVE_TO_INBOX_DESCRIPTION;
	public static String MOVE_TO_NEXTACTIONS;
	public static String MOVE_TO_NEXTACTIONS_DESCRIPTION;
	public static String MOVE_TO_WAITINGFOR;
	public static String MOVE_TO_WAITINGFOR_DESCRIPTION;
	public static String MOVE_TO_SOMEDAYMAYBE;
	public static String MOVE_TO_SOMEDAYMAYBE_DESCRIPTION;
	public static String MOVE_TO_COMPLETED;
	public static String MOVE_TO_COMPLETED_DESCRIPTION;
	public static String GO_TO_TIMING_LEFT;
	public static String GO_TO_TIMING_LEFT_DESCRIPTION;
	public static String GO_TO_TIMING_RIGHT;
	public static String GO_TO_TIMING_RIGHT_DESCRIPTION;
	public static String MOVE_TO_LEFT;
	public static String MOVE_TO_LEFT_DESCRIPTION;
	public static String MOVE_TO_RIGHT;
	public static String MOVE_TO_RIGHT_DESCRIPTION;
	public static String PANEL_TASK_ACTIVATE;
	public static String PANEL_TASK_ACTIVATE_DESCRIPTION;
	public static String PANEL_TASKINFO_ACTIVATE;
	public static String PANEL_TASKINFO_ACTIVATE_DESCRIPTION;
	public static String PANEL_TAGS_ACTIVATE;
	public static String PANEL_TAGS_ACTIVATE_DESCRIPTION;
	public static String PANEL_PROJECT_ACTIVATE;
	public static String PANEL_PROJECT_ACTIVATE_DESCRIPTION;
	public static String PANEL_NEXT;
	public static String PANEL_PREVIOUS;
	public static String PANEL_NOFOCUS;
	public static String RTM_IMPORT;
	public static String RTM_IMPORT_MESSAGE;
	public static String RTM_NOTREGISTERED;

	public static String LOGIN_ILLEGAL_EMAIL;
	public static String LOGIN_ILLEGAL_PASSWORD;
	public static String LOGIN_FIELDSEMPTY;
	public static String LOGIN_ILLEGAL_USERNAME;
	public static String LOGIN_PASSWORD_DONTMATCH;
	public static String LOGIN_EMAIL_TAKEN;
	public static String LOGIN_USERNAME_TAKEN;
	public static String ACTIVATION_LABEL;
	public static String ACTIVATION_ACTIVATE;

	public static String ACTIVATION_SUCCESS_MESSAGE;
	public static String ACTIVATION_SUCCESS_LABEL;
	public static String ACTIVATION_INVALID_MESSAGE;
	public static String ACTIVATION_INVALID_TITLE;
	public static String ACTIVATION_NOTICE;
	public static String FEEDBACK;
	public static String FEEDBACK_TYPE;
	public static String FEEDBACK_TYPE_BUG;
	public static String FEEDBACK_TYPE_FEATURE;
	public static String FEEDBACK_TYPE_SUGGESTION;
	public static String FEEDBACK_COMMENT;
	public static String FEEDBACK_EMAIL;
	public static String FEEDBACK_EMPTY_MESSAGE;
	public static String FEEDBACK_EMPTY_TITLE;
	public static String FEEDBACK_SUCCESS_MESSAGE;
	public static String FEEDBACK_SUCCESS_TITLE;
	public static String LANGUAGE;
	public static String LANGUAGE_CHANGE_MESSAGE;
	public static String LANGUAGE_CHANGE_TITLE;
	/** Language name in english */
	public static String LANGUAGE_ENGLISH;
	/** Language name in russian */
	public static String LANGUAGE_RUSSIAN;
	/** Language name in czech */
	public static String LANGUAGE_CZECH;
	/** Language name in estonian */
	public static String LANGUAGE_ESTONIAN;
	public static String INBOX_TAB_DESCRIPTION;
	public static String NEXTACTIONS_TAB_DESCRIPTION;
	public static String WAITINGFOR_TAB_DESCRIPTION;
	public static String SOMEDAYMAYBE_TAB_DESCRIPTION;
	public static String COMPLETED_TAB_DESCRIPTION;
	public static String REFERENCES_TAB_DESCRIPTION;
	public static String REFERENCES;
	public static String START;
	public static String DUE;
	public static String CREATED;
	public static String TOOLTIP_TASK_NAME;
	public static String TOOLTIP_STARTDATE;
	public static String TOOLTIP_DUEDATE;
	public static String TOOLTIP_COMPLETED;
	public static String HORIZON;
	public static String HORIZON_TODAY;
	public static String HORIZON_NEXT3DAYS;
	public static String HORIZON_WEEK;
	public static String HORIZON_MONTH;
	public static String HORIZON_YEAR;
	public static String HORIZON_ALL;
	public static String PRIORITY;
	public static String YESTERDAY;
	public static String TODAY;
	public static String TOMORROW;
	public static String MONDAY;
	public static String TUESDAY;
	public static String WEDNESDAY;
	public static String THURSDAY;
	public static String FRIDAY;
	public static String SATURDAY;
	public static String SUNDAY;
	public static String RESET;
	/**
	 * IN_X_DAYS reads in.x.days; the single letter X is lowercased like any other part of the
	 * name.
	 */
	public static String IN_X_DAYS;
	public static String IN_X_HOURS;
	public static String IN_X_MINUTES;
	public static String IN_X_SECONDS;
	public static String IN_X_HOUR;
	public static String IN_X_MINUTE;
	public static String IN_X_SECOND;
	public static String X_DAYS_AGO;
	public static String X_HOURS_AGO;
	public static String X_MINUTES_AGO;
	public static String X_SECONDS_AGO;
	public static String X_HOUR_AGO;
	public static String X_MINUTE_AGO;
	public static String X_SECOND_AGO;
	public static String RIGHT_NOW;
	public static String DISCONNECTING;
	public static String CONNECTING;
	public static String LOGIN;
	public static String OFFLINE_MODE;
	public static String NEW_USER;
	public static String TERMS;
	public static String DEFAULT_MESSAGE;
	public static String USERNAME_TAKEN;
	public static String PRESS_REGISTER;
	public static String P12_ERROR;
	public static String LOGIN_CONNECT_ERROR;
	public static String LOGIN_GENERAL_ERROR;
	public static String CREATE_A_NEW_ACCOUNT;
	public static String MENU_LOGOUT;
	public static String MENU_LOGOUT_MNEMONIC;
	public static String CHANGE_PASSWORD;
	public static String CHANGE_PASSWORD_MNEMONIC;
	public static String LOGIN_SSL_ERROR;
	/** 1 update single */
	public static String UPDATE_ONE;
	/** n updates to be sent */
	public static String UPDATE_MULTI;
	/** none */
	public static String UPDATE_NONE;

	public static String ACTIVATE_SYNC;

	public static String ERROR_TITLE;
	/**
	 * For sync: displayed when web service tells that session is invalid
	 */
	public static String RELOGIN;
	/**
	 * For sync: One more relogin message
	 */
	public static String RELOGIN_PASSWORD;
	/**
	 * Displays "[any]" for multi select lists
	 */
	public static String CONTEXT_ANY;
	/**
	 * When object must not have context
	 */
	public static String CONTEXT_NO;
	/** Preferences changed title */
	public static String PREFERENCES_CHANGE_TITLE;
	/** Preferences changed message */
	public static String PREFERENCES_CHANGE_MESSAGE;
	public static String PREFERENCES_GCAL_ENABLE;
	public static String PREFERENCES_GCAL_USERNAME;
	public static String PREFERENCES_GCAL_SYNC_BEFORE;
	public static String PREFERENCES_GCAL_PASSWORD;
	public static String PREFERENCES_GCAL_SYNC_ONEWEEK;
	public static String PREFERENCES_GCAL_SYNC_TWOWEEKS;
	public static String PREFERENCES_GCAL_SYNC_ONEMONTH;
	public static String PREFERENCES_GCAL_SYNC_THREEMONTHS;
	public static String PREFERENCES_GCAL_SYNC_YEAR;
	public static String PREFERENCES_GCAL_SYNC_ALL;
	public static String PREFERENCES_GCAL_SYNC_AFTER;
	public static String PREFERENCES_GCAL_POLL;
	/**
	 * PREFERENCES_TIME_1MINUTE reads preferences.time.1minute; a digit right after an underscore
	 * is kept as it is.
	 */
	public static String PREFERENCES_TIME_1MINUTE;
	public static String PREFERENCES_TIME_5MINUTES;
	public static String PREFERENCES_TIME_15MINUTES;
	public static String PREFERENCES_TIME_1HOUR;
	public static String PREFERENCES_GCAL_CONFLICT;
	public static String PREFERENCES_GCAL_CONFLICT_GCAL;
	public static String PREFERENCES_FONT;
	/**
	 * PREFERENCES_FONT_10 reads preferences.font.10; the number is part of the key, and the shown
	 * text is whatever the bundle holds.
	 */
	public static String PREFERENCES_FONT_10;
	public static String PREFERENCES_FONT_12;
	public static String PREFERENCES_FONT_13;
	public static String PREFERENCES_FONT_14;
	public static String PREFERENCES_FONT_16;
	public static String PREFERENCES_FONT_18;
	public static String PREFERENCES_DATEFORMAT;
	public static String PREFERENCES_DATEFORMAT_DMY;
	public static String PREFERENCES_DATEFORMAT_MDY;
	public static String PREFERENCES_DATEFORMAT_YMD;
	public static String PREFERENCES_START_LORRENIX;
	public static String PREFERENCES_GLOBAL;
	public static String PREFERENCES_GOOGLE_CALENDAR;
	public static String PREFERENCES;
	public static String PREFERENCES_GRACE;
	public static String PREFERENCES_GRACE_INSTANT;
	public static String PREFERENCES_TIME_1SECOND;
	public static String PREFERENCES_TIME_10SECONDS;
	public static String PREFERENCES_TIME_3MINUTES;
	public static String PREFERENCES_AUTOSTART;
	public static String LOGIN_PASSWORD_REMEMBER;
	public static String MENU_NEW_PROJECT;
	public static String MENU_NEW_TAG;
	/**
	 * This name becomes preferences.google.calendar.upgrade.tohedgehog, one dot for each of its
	 * five underscores.
	 */
	public static String PREFERENCES_GOOGLE_CALENDAR_UPGRADE_TOHEDGEHOG;
	public static String PREFERENCES_SEEMOREINFO;
	public static String GCAL_CAPTCHA_REQUIRED;
	
	/**
	 * Like every field above, this one stays null until the first initTranslations call and is
	 * overwritten on each later one.
	 */
	public static String SYNC_GENERIC_EXCEPTION;
}
