package com.lorrenix.client.swing.controller;

import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskTiming;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Task comparators. getComparatorForCurrentTiming picks one of them from the selected timings.
 */
public abstract class TaskComparator implements Comparator<Task>
{
    /**
     * Date takes year minus 1900 and a zero-based month, so these are 1 February of years 201900,
     * 101900 and 11900. Their millisecond values, about 6.3e15, 3.2e15 and 3.1e14, exceed any real
     * timestamp.
     */
    private final static long INPROGRESS_MILLIS = new Date(200000, 1, 1).getTime();
    private final static long IMPORTANT_MILLIS = new Date(100000, 1, 1).getTime();
    private final static long DATE_INVERTOR = new Date(10000, 1, 1).getTime();

    /**
     * Comparator to prioritize a task. Currently not only the User defined "Important" and "in-frogress" flags will be considered but also the relative time
     */
    public final static TaskComparator TASK_PRIORITIZED = new TaskComparator()
    {
        @Override
        public final int compare(Task o1, Task o2)
        {
            // Reversed so that higher weight sorts first. It is clamped to -1..1 before the int
            // cast, since a raw long difference would overflow int.
            long result = getSortWeight(o2) - getSortWeight(o1);
            if (result < -1)
            {
                result = -1;
            }
            else if (result > 1)
            {
                result = 1;
            }

            if (result == 0)
            {
                // both have same priority -- confuse me:
                Task parent1 = o1.getParent();
                Task parent2 = o2.getParent();
                // If either parent is null, the parent comparison is skipped and own labels
                // decide.
                if (parent1 != null && parent2 != null)
                {
                    //sort by parents
                    result = compareByName(parent1, parent2);
                }

            }

            if (result == 0)
            {
                result = compareByName(o1, o2);
            }

            return (int) result;
        }

        // Compares labels ignoring case. A null label on o1 sorts first; otherwise a null label on
        // o2 sorts last.
        private long compareByName(Task o1, Task o2)
        {
            String o1Label = o1.getLabel();
            String o2Label = o2.getLabel();
            long result;

            if (o1Label == null)
            {
                result = -1;
            }
            else if (o2Label == null)
            {
                result = 1;
            }
            else
            {
                result = o1Label.compareToIgnoreCase(o2Label);
            }

            return result;
        }

        // Earlier dates give larger weights, because each date is subtracted from DATE_INVERTOR.
        long getSortWeight(Task task)
        {
            long weight = 0;
            if (task.isInprogress())
            {
                weight += INPROGRESS_MILLIS;
            }
            if (task.isImportant())
            {
                weight += IMPORTANT_MILLIS;
            }
            Date startDate = task.getStartDate();
            Date dueDate = task.getDueDate();
            boolean usesDue = false;

            // The earlier of start and due date becomes the main date. usesDue marks when the due
            // date took that role, so it is not added a second time below.
            if (startDate == null)
            {
                usesDue = true;
                startDate = dueDate;
            }
            else if (dueDate != null)
            {
                if (dueDate.before(startDate))
                {
                    startDate = dueDate;
                    usesDue = true;
                }
            }

            if (startDate != null)
            {
                // make sure that the time stamps will be more importent than the important/inprogress stamps
                // so subtract them from some "far far away time stamp"
                weight += DATE_INVERTOR - startDate.getTime();
            }

            // Example: a due date one day later lowers the weight by 86,400 here. As the main date
            // it would lower it by 86,400,000.
            if (!usesDue && dueDate != null)
            {
                // now also add the due date if it shall be used for calculation
                // still use one second resolution only (add the transformed date in seconds an not miliseconds)
                weight += (DATE_INVERTOR - dueDate.getTime()) / 1000;
            }

            if (task.isUrgent())
            {
                // now also add the current time stamp in order to show urgent tasks
                // the earlier they were added, the higher their priority will be
                if (startDate == null)
                {
                    // when no start date is defined: add some coeficient to make that we will have sort of FIFO as else we will
                    // have collision with exactly the same times when no start date is names
                    weight += DATE_INVERTOR - ((System.currentTimeMillis() / 1000) * 1000);
                }
                else
                {
                    weight += DATE_INVERTOR - (System.currentTimeMillis() / 1000);
                }
            }

            // This term is about 6.3e16, larger than all positive terms combined. So projects rank
            // below every non-completed simple task whose dates fall before year 11900.
            if (!task.isSimple())
            {
                // priortize simple tasks:
                weight -= INPROGRESS_MILLIS * 10;
            }

            // This term is about 6.3e17, so completed tasks rank below every non-completed task,
            // projects included.
            if (task.getTiming().equals(TaskTiming.COMPLETED.getId()))
            {
                weight -= INPROGRESS_MILLIS * 100;
            }

            return weight;
        }
    };

    /**
     * Comparator for sorting by date of creating
     */
    public final static TaskComparator TASK_INBOX = new TaskComparator()
    {
        @Override
        public int compare(Task o1, Task o2)
        {
            if (o1 == null && o2 == null)
            {
                return 0;
            }
            else if (o1 == null)
            {
                return -1;
            }
            else if (o2 == null)
            {
                return 1;
            }
            else if (o1.getCreatedDate() == null)
            {
                return -1;
            }
            else if (o2.getCreatedDate() == null)
            {
                return 1;
            }
            else
            {
                // Negated so that newer creation dates come first. Null tasks and tasks without a
                // creation date are tested first and sort ahead.
                return -1 * o1.getCreatedDate().compareTo(o2.getCreatedDate());
            }
        }
    };

    /**
     * Comparator for sorting by date of completing
     */
    public final static TaskComparator TASK_COMPLETED = new TaskComparator()
    {
        @Override
        public int compare(Task o1, Task o2)
        {
            if (o1 == null && o2 == null)
            {
                return 0;
            }
            else if (o1 == null)
            {
                return -1;
            }
            else if (o2 == null)
            {
                return 1;
            }
            else if (o1.getCompletedDate() == null)
            {
                return -1;
            }
            else if (o2.getCompletedDate() == null)
            {
                return 1;
            }
            else
            {
                // Negated so that the most recently completed tasks come first. Nulls sort ahead,
                // as in TASK_INBOX.
                return -1 * o1.getCompletedDate().compareTo(o2.getCompletedDate());
            }
        }
    };

    /**
     * gets an appropritate comparator for the given timing set
     */
    public static final Comparator<? super Task> getComparatorForCurrentTiming(Set<TaskTiming> timings)
    {
        // Only a single selected timing can pick a special comparator. Null, empty or multiple
        // selections use TASK_PRIORITIZED.
        if (timings == null)
        {
            return TASK_PRIORITIZED;
        }

        Iterator<TaskTiming> it = timings.iterator();

        if (!it.hasNext())
        {
            return TASK_PRIORITIZED;
        }

        // if more than one item in the set, use the general prioritized sort
        if (timings.size() > 1)
        {
            return TASK_PRIORITIZED;
        }

        TaskTiming timing = it.next();

        // Ids are matched ignoring case. NEXT and any unlisted id fall back to TASK_PRIORITIZED.
        if (timing.id.equalsIgnoreCase("NEXT"))
        {
            return TASK_PRIORITIZED;
        }
        else if (timing.id.equalsIgnoreCase("COMPL"))
        {
            return TASK_COMPLETED;
        }
        else if (timing.id.equalsIgnoreCase("INBOX"))
        {
            return TASK_INBOX;
        }

        return TASK_PRIORITIZED;

    }

    /**
     * Sorts in place, so the list must be modifiable.
     */
    public static void sort(List<Task> tasks, Set<TaskTiming> selectedTimings)
    {
        Collections.sort(tasks, getComparatorForCurrentTiming(selectedTimings));

    }
}
