/*
 * A horizontal bar of toggle buttons, one per TaskTiming category, filters the task list by timing
 * and takes task drops to move tasks into a timing. The constructor builds the buttons in
 * TaskTiming.getCategories() order. It puts a glue-arrow-glue separator before COMPLETED and
 * NEXT_ACTIONS, and a strut before the other buttons except INBOX. It gives every button a drop
 * target that shares one TimingDropListener and subscribes to the UI service for events and
 * counter updates. A click sends the selected buttons' timings to setSelectedTimings, and service
 * events come back through handleEvent into refreshContent, which rewrites labels and selection.
 * TimingTabListener maps a button's array position to TaskTiming.CATEGORIES.get(position), so it
 * relies on getCategories() having the same order.
 */
package com.lorrenix.client.swing.view.tasklist;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.controller.TGTEventListener;
import com.lorrenix.client.swing.model.TaskTransferrable;
import com.lorrenix.client.swing.view.ResourceRepository;
import com.lorrenix.core.domain.TaskTiming;

import java.awt.Dimension;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("serial")
public class TaskTimingPanel extends Box implements TGTEventListener

{
  private static final Log log = LogFactory.getLog(TaskTimingPanel.class);

  /**
   * Only MOVE is offered to the drop targets and accepted by both the drag and the drop checks.
   */
  final int acceptableActions = TransferHandler.MOVE;

  TimingButton[] buttons;

  /**
   * All buttons share this. When it is false (panel 550 px wide or less), buttons hide their text,
   * take their minimum size and move the label into the tooltip.
   */
  boolean showText = true;

  /**
   * This selects the compact padding, gaps and placeholder width; as false it gives the wider
   * variants.
   */
  private static boolean SMALL_SIZE = false;

  class TimingButton extends JToggleButton {
    public TaskTiming timing;

    public TimingButton(TaskTiming timing)
    {
      // A placeholder counter is added so that sizes measured before the first refresh already
      // leave room for the counter; refreshContent and updateCounters replace it.
      super(getTimingLabel(timing) + (TaskTimingPanel.SMALL_SIZE ? " (9)" : " (999)"));
      this.timing = timing;
      setIconTextGap(8);
      setIcon(getTimingIcon(timing));
      setFocusable(false);
      setFocusPainted(false);
      // An empty border adds padding inside the look-and-feel border: 6 px at top and bottom and 6
      // px at the sides, or 3 px in small size.
      Border b =
          new CompoundBorder(getBorder(), new EmptyBorder(6, TaskTimingPanel.SMALL_SIZE ? 3 : 6, 6,
              TaskTimingPanel.SMALL_SIZE ? 3 : 6));
      setBorder(b);
      setMinimumSize(new Dimension(30, 30));
    }

    @Override
    public Dimension getPreferredSize()
    {
      if (showText)
      {
        return super.getPreferredSize();
      }
      else
      {
        // With text hidden, the button falls back to its minimum size, set to 30x30 below, so
        // icons stay packed.
        return super.getMinimumSize();
      }
    }

    public String getText()
    {
      if (showText)
      {
        return super.getText();
      }
      else
      {
        return null;
      }
    }

    public String getToolTipText()
    {
      if (showText)
      {
        return super.getToolTipText();
      }
      else
      {
        // With text hidden, the tooltip reads "label (count) - description", so the user can still
        // see the category and its count.
        return super.getText() + " - " + super.getToolTipText();
      }
    }

    /**
     * These are drag-enter and drag-exit hooks that TimingDropListener calls; they are empty here.
     */
    public void onEnter()
    {
    }

    public void onExit()
    {
    }
  }

  @Override
  public void reshape(int x, int y, int w, int h)
  {
    // Swing routes setBounds through reshape, so each layout pass sets this before the buttons are
    // measured. A width of 551 shows text and a width of 550 hides it.
    showText = w > 550;
    super.reshape(x, y, w, h);
  }

  class TimingDropListener implements DropTargetListener {
    public void dragEnter(DropTargetDragEvent e)
    {
      if (!isDragOk(e))
      {
        e.rejectDrag();
        return;
      }
      ((TimingButton)((DropTarget)e.getSource()).getComponent()).onEnter();
      e.acceptDrag(acceptableActions);
    }

    public void dragOver(DropTargetDragEvent e)
    {
      if (!isDragOk(e))
      {
        e.rejectDrag();
        return;
      }
      e.acceptDrag(acceptableActions);
    }

    public void dropActionChanged(DropTargetDragEvent e)
    {
      if (!isDragOk(e))
      {
        e.rejectDrag();
        return;
      }
      e.acceptDrag(acceptableActions);
    }

    public void dragExit(DropTargetEvent e)
    {
      ((TimingButton)((DropTarget)e.getSource()).getComponent()).onExit();
    }

    /**
     * This applies the same test as isDropOk: the task data flavor must be offered and the source
     * must allow MOVE. A copy-only drag has source actions COPY (1), and 1 & MOVE (2) is 0, so it
     * is rejected.
     */
    private boolean isDragOk(DropTargetDragEvent e)
    {
      if (!e.isDataFlavorSupported(TaskTransferrable.taskDataFlavor))
      {
        return false;
      }
      int sa = e.getSourceActions();
      if ((sa & acceptableActions) == 0)
      {
        return false;
      }
      return true;
    }

    private boolean isDropOk(DropTargetDropEvent e)
    {
      if (!e.isDataFlavorSupported(TaskTransferrable.taskDataFlavor))
      {
        return false;
      }
      int sa = e.getSourceActions();
      if ((sa & acceptableActions) == 0)
      {
        return false;
      }
      return true;
    }

    public void drop(DropTargetDropEvent e)
    {
      if (!isDropOk(e))
      {
        e.rejectDrop();
        return;
      }
      e.acceptDrop(acceptableActions);
      // The transferable's payload is never read; only the target button's timing goes to
      // setTaskTiming.
      TaskTiming timing =
          ((TimingButton)((DropTarget)e.getSource()).getComponent()).timing;
      LorreNix.getUIService().setTaskTiming(timing);
      e.dropComplete(true);
    }
  }

  public TaskTimingPanel()
  {
    super(BoxLayout.X_AXIS);

    LorreNix.getUIService().addListener(this);
    // All drop targets share one listener, which tells the buttons apart by the event source.
    DropTargetListener dtListener = new TimingDropListener();
    List<TaskTiming> categories = TaskTiming.getCategories();
    buttons = new TimingButton[categories.size()];
    int count = 0;
    for (TaskTiming timing : categories)
    {
      TimingButton butt = new TimingButton(timing);
      buttons[count++] = butt;
      butt.setToolTipText(getTimingDescription(timing));
      butt.addActionListener(new TimingTabListener());
      // The final true makes each drop target active right away.
      butt.setDropTarget(new DropTarget(butt, acceptableActions, dtListener, true));
      // The gaps before the arrows are glue, so extra width is shared out around them. Other
      // buttons get a fixed 5 px strut (4 px in small size), and INBOX gets no leading gap.
      if (timing == TaskTiming.COMPLETED || timing == TaskTiming.NEXT_ACTIONS)
      {
        add(Box.createHorizontalGlue());
        add(Box.createHorizontalStrut(TaskTimingPanel.SMALL_SIZE ? 2 : 3));
        JLabel arrow = new JLabel();
        arrow.setIcon(ResourceRepository.ARROW_RIGHT);
        add(arrow);
        add(Box.createHorizontalStrut(TaskTimingPanel.SMALL_SIZE ? 2 : 3));
        add(Box.createHorizontalGlue());
      }
      else
      {
        if (timing != TaskTiming.INBOX)
        {
          add(Box.createHorizontalStrut(SMALL_SIZE ? 4 : 5));
        }
      }
      add(butt);
    }
    setMinimumSize(new Dimension(300, 30));
    // This runs after construction so the preferred sizes include the placeholder text. The widest
    // of the COMPLETED and REFERENCES buttons sets a width at height 30. Any of these two that is
    // less than 40 px narrower takes that size: widths 120 and 95 both become 120x30. Widths 150
    // and 100 differ by 50, so the 100 button keeps its own size.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        Dimension maxSize = null;
        for (TimingButton butt : buttons)
        {
          if (butt.timing == TaskTiming.COMPLETED || butt.timing == TaskTiming.REFERENCES)
          {
            Dimension pref = butt.getPreferredSize();
            if (maxSize == null || maxSize.width < pref.width)
            {
              maxSize = pref;
            }
          }
        }
        maxSize = new Dimension(maxSize.width, 30);
        for (TimingButton butt : buttons)
        {
          if (butt.timing == TaskTiming.COMPLETED || butt.timing == TaskTiming.REFERENCES)
          {
            if (maxSize.width - butt.getPreferredSize().width < 40)
            {
              butt.setPreferredSize(maxSize);
            }
          }
        }
      }
    });
    // A counter change rewrites only the labels; selection stays as it is.
    LorreNix.getUIService().addCounterListener(new Runnable()
    {
      public void run()
      {
        updateCounters();
      }
    });
  }

  public TimingButton getReferencesButton()
  {
    for (TimingButton butt : buttons)
    {
      if (butt.timing == TaskTiming.REFERENCES)
      {
        return butt;
      }
    }
    // This returns null when no REFERENCES category exists.
    return null;
  }

  public static final String getTimingLabel(TaskTiming timing)
  {
    // A timing maps to a label by its position in CATEGORIES, 0 to 5. A timing not in the list
    // gives -1 and falls through to null.
    switch (TaskTiming.CATEGORIES.indexOf(timing))
    {
      case 0 :
        return Tr.INBOX;
      case 1 :
        return Tr.SOMEDAYMAYBE;
      case 2 :
        return Tr.NEXTACTIONS;
      case 3 :
        return Tr.REFERENCES;
      case 4 :
        return Tr.WAITINGFOR;
      case 5 :
        return Tr.COMPLETED;
    }
    return null;
  }

  static String getTimingDescription(TaskTiming timing)
  {
    // This uses the same positional mapping as getTimingLabel, so the order of cases must follow
    // CATEGORIES.
    switch (TaskTiming.CATEGORIES.indexOf(timing))
    {
      case 0 :
        return Tr.INBOX_TAB_DESCRIPTION;
      case 1 :
        return Tr.SOMEDAYMAYBE_TAB_DESCRIPTION;
      case 2 :
        return Tr.NEXTACTIONS_TAB_DESCRIPTION;
      case 3 :
        return Tr.REFERENCES_TAB_DESCRIPTION;
      case 4 :
        return Tr.WAITINGFOR_TAB_DESCRIPTION;
      case 5 :
        return Tr.COMPLETED_TAB_DESCRIPTION;
    }
    return null;
  }

  public static final Icon getTimingIcon(TaskTiming timing)
  {
    // Icons follow the same positional mapping as the labels.
    switch (TaskTiming.CATEGORIES.indexOf(timing))
    {
      case 0 :
        return ResourceRepository.LIGHTBULB;
      case 1 :
        return ResourceRepository.BOX;
      case 2 :
        return ResourceRepository.CONTROL_PLAY_BLUE;
      case 3 :
        return ResourceRepository.PAGE_WHITE_STACK;
      case 4 :
        return ResourceRepository.HOURGLASS;
      case 5 :
        return ResourceRepository.CAKE;
    }
    return null;
  }

  class TimingTabListener implements ActionListener {
    public void actionPerformed(ActionEvent e)
    {
      JToggleButton button = (JToggleButton)e.getSource();
      // without Ctrl only the clicked button stays selected
      if ((e.getModifiers() & ActionEvent.CTRL_MASK) != ActionEvent.CTRL_MASK)
      {
        int tally = 0;
        for (TimingButton butt : buttons)
        {
          if (butt instanceof JToggleButton)
          {
            if (butt.isSelected())
            {
              tally++;
            }
            // JToggleButton has already flipped the clicked button. So a click without Ctrl on a
            // selected button turns it off and then back on, and it stays the only selection. With
            // Ctrl the selection grows or shrinks by one.
            butt.setSelected(butt == button);
          }
        }
      }
      Set<TaskTiming> timings = new HashSet<TaskTiming>();
      int count = 0;
      for (TimingButton butt : buttons)
      {
        if (butt instanceof JToggleButton)
        {
          if (butt.isSelected())
          {
            // count walks the buttons in array order and is used as the index into CATEGORIES.
            timings.add(TaskTiming.CATEGORIES.get(count));
          }
          count++;
        }
      }

      LorreNix.getUIService().setSelectedTimings(timings);
      fireTimingOrCountersChanged();
    }
  }

  private void refreshContent()
  {
    log.debug("refreshTimings");
    Set<TaskTiming> selectedTimings = LorreNix.getUIService().getSelectedTimings();
    for (int i = 0; i < buttons.length; i++)
    {
      TimingButton button = buttons[i];
      int cnt = LorreNix.getUIService().getCounter(button.timing);
      String cntStr = "";
      // A zero count shows the bare label; a count of 7 gives "label (7)".
      if (cnt > 0)
      {
        cntStr = " (" + cnt + ")";
      }
      String txt = getTimingLabel(button.timing) + cntStr;
      button.setText(txt);
      // setSelected fires no ActionEvent, so mirroring the service selection here does not trigger
      // TimingTabListener again. A null set deselects every button.
      if (selectedTimings != null && selectedTimings.contains(button.timing))
      {
        button.setSelected(true);
      }
      else
      {
        button.setSelected(false);
      }
    }
    fireTimingOrCountersChanged();
  }

  /**
   * Called after the selected timings or the counters change; does nothing here.
   */
  public void fireTimingOrCountersChanged()
  {
  }

  public Set<Integer> getSupportedEventCodes()
  {
    return SUPPORTED_CODES;
  }

  /**
   * These are the event codes that handleEvent answers with a full refresh.
   */
  protected static final Set<Integer> SUPPORTED_CODES = new HashSet<Integer>(Arrays
      .asList(new Integer[] {
          ALL_CHANGED,
          CONTEXT_SELECTED,
          PROJECT_SELECTED,
          TASK_NUMBER_CHANGED,
          TIMING_SELECTED,
          TIMING_CHANGED}));

  public void handleEvent(int eventCode, Object eventPayload)
  {
    switch (eventCode)
    {
      case ALL_CHANGED :
      case TIMING_CHANGED :
      case PROJECT_SELECTED :
      case CONTEXT_SELECTED :
      case TIMING_SELECTED :
      case TASK_NUMBER_CHANGED :
      {
        refreshContent();
        break;
      }
    }
  }

  /**
   * This builds the same label text as refreshContent but leaves the selection alone.
   */
  private void updateCounters()
  {
    for (int i = 0; i < buttons.length; i++)
    {
      TimingButton button = buttons[i];
      int cnt = LorreNix.getUIService().getCounter(button.timing);
      String cntStr = "";
      if (cnt > 0)
      {
        cntStr = " (" + cnt + ")";
      }
      button.setText(getTimingLabel(button.timing) + cntStr);
    }
    fireTimingOrCountersChanged();
  }
}
