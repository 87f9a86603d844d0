/*
 * Extends log4j's PatternLayout so that events from loggers whose name ends in "SQL" are preceded
 * by a separator line and an excerpt of the current stack. Other events are formatted unchanged.
 * The excerpt comes from printing a new Throwable into one shared static writer. Plain string
 * searches then locate application frames outside this logging package. If no such frame is found,
 * the last five frames of the trace are used instead.
 */
package com.lorrenix.core.util.log;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Pattern layout that prefixes SQL log events with the relevant part of the caller's stack trace.
 */
public class TrackingPatternLayout
    extends PatternLayout
{

    private static final Log log = LogFactory.getLog(TrackingPatternLayout.class);
    private static final String PACKAGE = "com.lorrenix.";
    private static final String PACKAGE_LOG = "com.lorrenix.core.util.log.";
    /**
     * Shared by all instances and threads; format holds the lock on sw while printing, reading and
     * clearing it, so captures do not interleave.
     */
    private static StringWriter sw = new StringWriter();
    private static PrintWriter pw = new PrintWriter(sw);

    public TrackingPatternLayout()
    {
    }

    public TrackingPatternLayout(String pattern)
    {
        super(pattern);
    }

    @Override
    public String format(LoggingEvent event)
    {
        String s = "";
        if (event.getLoggerName().endsWith("SQL"))
        {
            synchronized (sw)
            {
                // The trace begins with this format frame, which lies in the logging package, so
                // the search below has to skip such frames.
                new Throwable().printStackTrace(pw);
                s = sw.toString();
                sw.getBuffer().setLength(0);
            }

            // Finds the first com.lorrenix. frame outside this logging package; the walk is capped
            // at ten passes and logged at debug when the cap is hit.
            int ibeg = s.indexOf(PACKAGE), ibeg2 = -1;
            int stupidityCounter = 0;
            do
            {
                // The loop stops once no com.lorrenix. frame remains or no logging frame follows
                // it; if a logging frame still follows an application frame, ibeg does not move
                // and only the counter ends the loop.
                ibeg2 = s.indexOf(PACKAGE_LOG, ibeg);
                if (ibeg == ibeg2)
                {
                    // skip frames belonging to the logging package itself
                    ibeg = s.indexOf(PACKAGE, ibeg + 1);
                }
            } while (ibeg >= 0 && ibeg2 >= 0 && ++stupidityCounter < 10);

            if (stupidityCounter >= 10)
            {
                log.debug("STUPIDITY COUNTER HIT: " + s);
            }

            // An "at $" frame is used instead when no application frame was found or when it
            // appears earlier in the trace.
            int ibeg3 = s.indexOf("at $");
            if (ibeg < 0 || (ibeg3 >= 0 && ibeg > ibeg3))
            {
                ibeg = ibeg3;
            }

            int iend = -1;
            // With no anchor, the code steps back over the last five "at " matches and keeps
            // everything from that line's start to the end, without a trailing separator.
            if (ibeg < 0)
            {
                ibeg = s.length();
                for (int i = 0; i < 5; i++)
                {
                    int itmp = s.lastIndexOf("at ", ibeg - 1);
                    if (itmp < 0)
                    {
                        break;
                    }
                    ibeg = itmp;
                }

                // LINE_SEP and LINE_SEP_LEN come from log4j's Layout; this moves the start back to
                // the beginning of the frame's line.
                int tmp = s.lastIndexOf(LINE_SEP, ibeg);
                if (tmp >= 0)
                {
                    ibeg = tmp + LINE_SEP_LEN;
                }

                iend = s.length();
                if (s.endsWith(LINE_SEP))
                {
                    iend -= LINE_SEP_LEN;
                }
            }
            else
            {
                // Backs up two separators so the excerpt also shows the frame just above the
                // anchor, or starts at the anchor's own line when no earlier separator exists.
                int tmp = s.lastIndexOf(LINE_SEP, ibeg);
                if (tmp >= 0)
                {
                    int tmp2 = s.lastIndexOf(LINE_SEP, tmp - 1);
                    if (tmp2 >= 0)
                    {
                        ibeg = tmp2 + LINE_SEP_LEN;
                    }
                    else
                    {
                        ibeg = tmp + LINE_SEP_LEN;
                    }
                }

                // Ends after the last com.lorrenix. frame, or after the last "at $" frame when that
                // last frame belongs to the logging package.
                iend = s.lastIndexOf(PACKAGE);
                int iend2 = s.lastIndexOf(PACKAGE_LOG);
                if (iend2 == iend)
                {
                    iend = s.lastIndexOf("at $");
                }

                if (iend < 0)
                {
                    iend = s.length();
                }
                tmp = s.indexOf(LINE_SEP, iend);
                if (tmp >= 0)
                {
                    iend = tmp;
                }
            }

            s = "--------------------------------------------------------------------------------" + LINE_SEP +
                s.substring(ibeg, iend) + LINE_SEP;
        }
        return s + super.format(event);
    }

}
