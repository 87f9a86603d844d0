/*
 * Contract for UI event listeners. Each listener reports the event codes it handles, receives a
 * code with an untyped payload, and gives a name. The codes are distinct single-bit values, and
 * EventNames turns a code back into its constant name.
 */
package com.lorrenix.client.swing.controller;

import java.util.Set;

public interface TGTEventListener
{
    /**
     * There are 25 codes, from 0x1 up to 0x1000000, and each is one distinct power of two, so no
     * two codes are equal and each has its own bit. Any new code needs a bit not yet used and a
     * matching case in EventNames.toString.
     */
    public final static int EDIT = 0x1;
    public final static int STOP_EDITING = 0x2;
    public final static int BUTTON_STATE_CHANGED = 0x4;
    public final static int ALL_CHANGED = 0x8;
    public final static int PROJECT_CHANGED = 0x10;
    public final static int TASK_CHANGED = 0x20;
    public final static int CONTEXT_CHANGED = 0x40;
    public final static int TIMING_CHANGED = 0x80;
    public final static int PROJECT_SELECTED = 0x100;
    public final static int TASK_SELECTED = 0x200;
    public final static int CONTEXT_SELECTED = 0x400;
    public final static int TIMING_SELECTED = 0x800;
    public final static int PROJECT_NUMBER_CHANGED = 0x1000;
    public final static int TASK_NUMBER_CHANGED = 0x2000;
    public final static int CONTEXT_NUMBER_CHANGED = 0x4000;
    public final static int TIME_TRACKING_STOPPED = 0x8000;
    public final static int TIME_TRACKING_STARTED = 0x10000;
    public final static int TIME_TRACKING_PAUSED = 0x20000;
    public final static int TIMER_CHANGED = 0x40000;
    public final static int SUBSCRIPTION_STATUS_CHANGED = 0x80000;
    public final static int TASK_SORT = 0x100000;
    public final static int SYNC_LOCAL_ERROR = 0x200000;
    public final static int SYNC_SERVER_ERROR = 0x400000;
    public final static int NEW_VERSION_AVAILABLE = 0x800000;
    public final static int TIMEZONE_CHANGED = 0x1000000;

    /**
     * A class nested in an interface is implicitly public and static, so it is used as
     * TGTEventListener.EventNames.toString(code) with no instance.
     */
    public class EventNames
    {
        /**
         * Only single codes are named. A combined value such as EDIT | STOP_EDITING = 3 matches no
         * case and goes to the default branch.
         */
        public static String toString(int eventCode)
        {
            switch (eventCode)
            {
                case EDIT:
                    return "EDIT";
                case STOP_EDITING:
                    return "STOP_EDITING";
                case BUTTON_STATE_CHANGED:
                    return "BUTTON_STATE_CHANGED";
                case ALL_CHANGED:
                    return "ALL_CHANGED";
                case PROJECT_CHANGED:
                    return "PROJECT_CHANGED";
                case TASK_CHANGED:
                    return "TASK_CHANGED";
                case CONTEXT_CHANGED:
                    return "CONTEXT_CHANGED";
                case TIMING_CHANGED:
                    return "TIMING_CHANGED";
                case PROJECT_SELECTED:
                    return "PROJECT_SELECTED";
                case TASK_SELECTED:
                    return "TASK_SELECTED";
                case CONTEXT_SELECTED:
                    return "CONTEXT_SELECTED";
                case TIMING_SELECTED:
                    return "TIMING_SELECTED";
                case PROJECT_NUMBER_CHANGED:
                    return "PROJECT_NUMBER_CHANGED";
                case TASK_NUMBER_CHANGED:
                    return "TASK_NUMBER_CHANGED";
                case CONTEXT_NUMBER_CHANGED:
                    return "CONTEXT_NUMBER_CHANGED";
                case TIME_TRACKING_STOPPED:
                    return "TIME_TRACKING_STOPPED";
                case TIME_TRACKING_STARTED:
                    return "TIME_TRACKING_STARTED";
                case TIME_TRACKING_PAUSED:
                    return "TIME_TRACKING_PAUSED";
                case TIMER_CHANGED:
                    return "TIMER_CHANGED";
                case SUBSCRIPTION_STATUS_CHANGED:
                    return "SUBSCRIPTION_STATUS_CHANGED";
                case TASK_SORT:
                    return "TASK_SORT";
                case SYNC_LOCAL_ERROR:
                    return "SYNC_LOCAL_ERROR";
                case SYNC_SERVER_ERROR:
                    return "SYNC_SERVER_ERROR";
                case NEW_VERSION_AVAILABLE:
                    return "NEW_VERSION_AVAILABLE";
                case TIMEZONE_CHANGED:
                    return "TIMEZONE_CHANGED";
                default:
                    // Unknown values come back as their decimal text. For example, 3 gives "3",
                    // and an unlisted bit such as 0x2000000 gives "33554432".
                    return eventCode + "";
            }
        }
    }

    /**
     * Codes are returned boxed as Integer. An implementation may return null, as
     * DelegatingEventListener does while it has no delegate.
     */
    public Set<Integer> getSupportedEventCodes();

    /**
     * The payload is a plain Object, so nothing in this interface ties a code to a payload type.
     */
    public void handleEvent(int eventCode, Object eventPayload);

    /**
     * DelegatingEventListener forwards this name unchanged and returns "<no delegate>" when it has
     * none.
     */
    public String getName();

}
