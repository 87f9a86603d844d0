/*
 * Abstract base for view panels: a subclass supplies the content component, the default title, a
 * name and a way to take keyboard focus, and this class frames that content with a painted rounded
 * header and borders. The constructor calls getDefaultTitle, hasTopPanel and createContent before
 * the subclass constructor body runs, so those overrides must not depend on subclass fields. The
 * focused flag is shared by the panel's own painting and the top bar's painting.
 * setPropertyChangeOnFocus changes that flag through setFocused or setUnfocused and then repaints.
 * Panels can be chained through previous and next links, with setNext keeping both directions in
 * step.
 */
package com.lorrenix.client.swing.view;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.model.ParentFocusTrackable;
import com.lorrenix.client.swing.view.tasklist.TaskTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.jvnet.substance.utils.SubstanceColorUtilities;

public abstract class FocusablePanel
    extends JPanel
    implements ParentFocusTrackable
{
    /**
     * Colour of the one-pixel line drawn along the bottom row of the header and of the panel.
     */
    static final Color SEPARATOR_COLOR = new Color(134, 169, 214);

    /**
     * Read by both painting routines to choose the selected or normal gradients and the border
     * colour.
     */
    boolean focused = false;

    /**
     * Neighbours in a chain of panels; setNext also points the next panel's previous link back
     * here.
     */
    FocusablePanel previous;
    FocusablePanel next;

    private final static Font focusedFont = UIConf.VIEW_TITLE_FONT_FOCUSED;
    private final static Font unfocusedFont = UIConf.VIEW_TITLE_FONT_UNFOCUSED;

    /**
     * Both states use the same empty border, so switching focus never changes the panel's insets
     * or layout.
     */
    private static Border  BORDER_UNFOCUSED = new EmptyBorder(0,0,0,0);
    private static Border  BORDER_FOCUSED = BORDER_UNFOCUSED;

    protected JLabel label;
    private JPanel buttons;

    public FocusablePanel() {
        setOpaque(true);
        setBackground(UIConf.VIEW_BACKGROUND);
        putClientProperty("substancelaf.colorizationFactor", 1.0);
        setLayout(new BorderLayout());
        setFont(unfocusedFont);

        // Label subclass that turns on antialiasing and quality hints before the normal label
        // painting.
        label = new JLabel(getDefaultTitle())
        {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D)g;
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                super.paintComponent(g);
            }
        };
        label.setFont(unfocusedFont);
        label.putClientProperty("substancelaf.colorizationFactor", 1.0);

        // A 12-pixel left inset keeps the title clear of the 12-pixel rounded corner drawn in the
        // header.
        int offset = 12;
        label.setBorder(new EmptyBorder(0,offset,0,0));
        label.setForeground(UIConf.VIEW_LABEL_UNFOCUSED);

        // Without a top bar the buttons panel is never created, so addTopButton may only be used
        // when hasTopPanel returns true.
        if (hasTopPanel()) {
            createTopBar();
        }

        JComponent content = createContent();
        content.setOpaque(false);
        // The insets leave room for the borders painted around the content: 1 pixel on the left
        // for the line at x 0, and 2 pixels on the right and bottom for the border line plus the
        // shadow line outside it.
        content.setBorder(new EmptyBorder(0, 1, 2, 2));
        add(content, BorderLayout.CENTER);

        // Sets the initial unfocused font, colour and background; nothing is repainted because the
        // panel is not yet shown.
        setUnfocused();
    }

    /**
     * Builds the header strip with the title in the centre and a button strip on the right. It is
     * added on the panel's north side, where BorderLayout gives it the full width and its 26-pixel
     * preferred height.
     */
    private void createTopBar() {
        final JPanel topBar = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                doPaint(g);
            }

            @Override
            public void update(Graphics g) {
                super.update(g);
                doPaint(g);
            }

            // Paints the header on a copy of the graphics so the hints and colours set here do not
            // leak into later painting. It clears to the app background, then fills a rounded
            // rectangle 18 pixels high with corner size 12 in the top paint. It then covers the
            // rows from 12 down with the bottom paint so only the top corners stay round; for a
            // gradient height H that rectangle is H - 11 rows high, ending at row H.
            private void doPaint(Graphics g) {
                Graphics2D g2 = (Graphics2D)g.create();
                try {
                    Rectangle r2 = getBounds();
                    Rectangle r = new Rectangle(0, 0, r2.width, r2.height);
                    
                    g2.setColor(UIConf.APP_BACKGROUND);
                    g2.fillRect(r.x, r.y, r.x + r.width, r.y + r.height);

                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                        RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                                        RenderingHints.VALUE_RENDER_QUALITY);

                    Paint paint1 = UIConf.VIEW_NORMAL_PAINT_TOP;
                    Paint paint2 = UIConf.VIEW_NORMAL_PAINT_BOTTOM;
                    if (focused) {
                        paint1 = UIConf.VIEW_SELECTED_PAINT_TOP;
                        paint2 = UIConf.VIEW_SELECTED_PAINT_BOTTOM;
                    }
                    g2.setPaint(paint1);
                    g2.fillRoundRect(r.x, r.y, r.width, 18, 12, 12);

                    g2.setPaint(paint2);
                    int half = 12;
                    g2.fillRect(r.x, r.y + half, r.width, UIConf.VIEW_HEADER_GRADIENT_HEIGHT - half + 1);

                    g2.setColor(SEPARATOR_COLOR);
                    // Separator along the bottom row of the strip.
                    g2.drawLine(r.x + 1, r.y + r.height - 1, r.x + r.width - 2, r.y + r.height - 1);

                    if (isFocused()) {                        
                        g2.setColor(UIConf.VIEW_BORDER_FOCUSED);
                    } else {
                        g2.setColor(UIConf.VIEW_BORDER_COLOR);
                    }

                    // Corner arcs of 12 by 12 on both top corners, joined by a top line that
                    // starts and ends 6 pixels in, where the arcs end; the side lines likewise
                    // start at row 6.
                    g2.drawArc(0, 0, 12, 12, 90, 90);
                    g2.drawArc(r.width + r.x - 14, r.y, 12, 12, r.y, 90);
                    g2.drawLine(r.x + 6, r.y, r.x + r.width - 7, r.y);

                    g2.drawLine(r.x, r.y + 6, r.x, r.y + r.height);
                    g2.drawLine(r.x + r.width - 2, r.y + 6, r.x + r.width - 2, r.y + r.height);

                    // shadow
                    g2.setColor(SubstanceColorUtilities.getLighterColor(UIConf.VIEW_BORDER_SHADOW, 0.4));
                    // Two single pixels at rows 5 and 6, made 40 and 20 percent lighter, fade the
                    // right-hand shadow in where the corner arc ends; from row 7 down the shadow
                    // is drawn in full colour.
                    g2.drawLine(r.x + r.width - 1, r.y + 5, r.x + r.width - 1, r.y + 5);
                    g2.setColor(SubstanceColorUtilities.getLighterColor(UIConf.VIEW_BORDER_SHADOW, 0.2));
                    g2.drawLine(r.x + r.width - 1, r.y + 6, r.x + r.width - 1, r.y + 6);
                    g2.setColor(UIConf.VIEW_BORDER_SHADOW);
                    g2.drawLine(r.x + r.width - 1, r.y + 7, r.x + r.width - 1, r.y + r.height);
                } finally {
                    g2.dispose();
                }
            }
        };

        // Press, release and click on the header each call requestKeyboardFocus, so clicking
        // anywhere on the title bar focuses the panel.
        topBar.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                requestFocus();
            }

            @Override
            public void mousePressed(MouseEvent e) {
                super.mousePressed(e);
                requestFocus();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                super.mouseReleased(e);
                requestFocus();
            }

            private synchronized void requestFocus() {
                requestKeyboardFocus();
            }
        });
                
        topBar.setLayout(new BorderLayout());
        topBar.setOpaque(true);
        topBar.setBackground(UIConf.APP_BACKGROUND);
        topBar.putClientProperty("substancelaf.colorizationFactor", 1.0);
        topBar.add(label, BorderLayout.CENTER);
        topBar.setPreferredSize(new Dimension(24, 26));
        topBar.setMinimumSize(topBar.getPreferredSize());

        // Top buttons sit in a strip on the east side with 1-pixel gaps; the 12-pixel right border
        // keeps them off the rounded corner.
        buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 1, 1));
        buttons.setOpaque(false);
        buttons.setBackground(null);
        buttons.setBorder(new EmptyBorder(1, 0, 1, 12));
        topBar.add(buttons, BorderLayout.EAST);

        add(topBar, BorderLayout.NORTH);
    }

    /**
     * JButtons are sized 13 by 13 before being added; other components keep their own size.
     */
    public void addTopButton(JComponent button) {
        if (button instanceof JButton) {
            button.setSize(13,13);
        }
        buttons.add(button);
    }

    /**
     * Any value other than "focused" counts as losing focus. When the state actually changes to
     * unfocused, stop-editing is fired before the unfocused look is applied. If the state is
     * unchanged, the panel is only repainted.
     */
    public void setPropertyChangeOnFocus(String condition) {
        boolean newFocused = condition.equals("focused");

        // keep the task panel's focus state while a task is edited in a dialog
        if (TaskTable.editingWithDialog && "taskpanel".equals(this.getComponentName())) {
            return;
        }

        if (newFocused != focused) {
            if (!newFocused) {
                LorreNix.getUIService().fireStopEditing();
            }
            if (newFocused) {
                setFocused();
            } else {
                setUnfocused();
            }
        } else {
            this.repaint();
            return;
        }
        this.repaint();

    }

    /**
     * Neither state method repaints; callers such as setPropertyChangeOnFocus repaint afterwards.
     */
    public void setFocused() {
        focused = true;
        label.setFont(focusedFont);
        label.setForeground(UIConf.VIEW_LABEL_FOCUSED);
        setBorder(BORDER_FOCUSED);
        setBackground(UIConf.VIEW_BACKGROUND);
    }

    public void setUnfocused() {
        focused = false;
        label.setFont(unfocusedFont);
        label.setForeground(UIConf.VIEW_LABEL_UNFOCUSED);
        setBorder(BORDER_UNFOCUSED);
        // Unfocused panels get a separate unselected background, while focused ones use the view
        // background.
        setBackground(UIConf.VIEW_UNSELECTED_BACKGROUND);
    }


    /**
     * Custom painting runs after the normal background; Swing paints child components afterwards,
     * so they draw on top of it.
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        doPaint(g);
    }

    @Override
    public void update(Graphics g) {
        super.update(g);
        doPaint(g);
    }

    /**
     * Paints the panel frame on a copy of the graphics. It draws border and shadow lines, then a
     * full fill whose colour depends on hasTopPanel and on focus. It then draws the same rounded
     * header gradient, separator, corner arcs, side lines and shadow as the top bar.
     */
    private void doPaint(Graphics g) {
        Graphics2D g2 = (Graphics2D)g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                                RenderingHints.VALUE_RENDER_QUALITY);

            int x = 0;
            int y = 0;
            int height_ = getHeight();
            int width_ = getWidth();

            g2.setColor(UIConf.APP_BACKGROUND);
            g2.drawLine(0, 0 + height_ - 1, 1, 0 + height_ - 1);

            if (isFocused()) {
                g2.setColor(UIConf.VIEW_BORDER_FOCUSED);
            } else {
                g2.setColor(UIConf.VIEW_BORDER_COLOR);
            }


            g2.drawLine(0, UIConf.VIEW_HEADER_GRADIENT_HEIGHT, 0, 0 + height_ - 2);
            g2.drawLine(0 + width_ - 2, UIConf.VIEW_HEADER_GRADIENT_HEIGHT, 0 + width_ - 2, 0 + height_ - 2);
            g2.drawLine(0, 0 + height_ - 2, 0 + width_ - 2, 0 + height_ - 2);
            g2.setColor(UIConf.VIEW_BORDER_SHADOW);
            g2.drawLine(0 + width_ - 1, UIConf.VIEW_HEADER_GRADIENT_HEIGHT, 0 + width_ - 1, 0 + height_ - 1);
            g2.drawLine(1, 0 + height_ - 1, 0 + width_ - 1, 0 + height_ - 1);

            Rectangle r2 = this.getBounds();
            Rectangle r = new Rectangle(0, 0, r2.width, r2.height);

            // With a top bar, the area behind it gets the app background; a panel without one is
            // filled with its own selected or unselected colour instead.
            if (hasTopPanel()) {
                g2.setColor(UIConf.APP_BACKGROUND);
            } else {
                if (isFocused()) {
                    g2.setColor(UIConf.NOTOP_PANEL_BACKGROUND_SELECTED);
                } else {
                    g2.setColor(UIConf.NOTOP_PANEL_BACKGROUND_UNSELECTED);
                }
            }
            g2.fillRect(r.x, r.y, r.x + r.width, r.y + r.height);

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                                RenderingHints.VALUE_RENDER_QUALITY);

            Paint paint1 = UIConf.VIEW_NORMAL_PAINT_TOP;
            Paint paint2 = UIConf.VIEW_NORMAL_PAINT_BOTTOM;

            // Only a focused panel switches gradients, and it uses the no-top variants when there
            // is no header strip; an unfocused panel always uses the normal pair.
            if (focused) {

                if (hasTopPanel()) {
                    paint1 = UIConf.VIEW_SELECTED_PAINT_TOP;
                    paint2 = UIConf.VIEW_SELECTED_PAINT_BOTTOM;
                } else {
                    paint1 = UIConf.VIEW_NOTOP_SELECTED_PAINT_TOP;
                    paint2 = UIConf.VIEW_NOTOP_SELECTED_PAINT_BOTTOM;
                }
            }
            g2.setPaint(paint1);
            g2.fillRoundRect(r.x, r.y, r.width, 18, 12, 12);

            g2.setPaint(paint2);
            int half = 12;
            g2.fillRect(r.x, r.y+half, r.width, UIConf.VIEW_HEADER_GRADIENT_HEIGHT-half+1);

            g2.setColor(SEPARATOR_COLOR);
            g2.drawLine(r.x + 1,r.y + r.height - 1, r.x  + r.width - 2, r.y + r.height - 1);
            
            if (isFocused()) {
                
                g2.setColor(UIConf.VIEW_BORDER_FOCUSED);
            } else {
                g2.setColor(UIConf.VIEW_BORDER_COLOR);
            }

            g2.drawArc(x, y, 12, 12, 90, 90);
            g2.drawArc(r.width + r.x - 14, r.y, 12, 12, r.y, 90);
            g2.drawLine(r.x + 6, r.y, r.x + r.width - 7, r.y);

            g2.drawLine(r.x, r.y + 6, r.x, r.y + r.height);
            g2.drawLine(r.x + r.width - 2, r.y + 6, r.x + r.width - 2, r.y + r.height);

            // shadow
            g2.setColor(SubstanceColorUtilities.getLighterColor(UIConf.VIEW_BORDER_SHADOW, 0.4));
            g2.drawLine(r.x + r.width - 1, r.y + 5, r.x + r.width - 1, r.y + 5);
            g2.setColor(SubstanceColorUtilities.getLighterColor(UIConf.VIEW_BORDER_SHADOW, 0.2));
            g2.drawLine(r.x + r.width - 1, r.y + 6, r.x + r.width - 1, r.y + 6);
            g2.setColor(UIConf.VIEW_BORDER_SHADOW);
            g2.drawLine(r.x + r.width - 1, r.y + 7, r.x + r.width - 1, r.y + r.height);
        } finally {
            g2.dispose();
        }
    }

    /**
     * Called once from the base constructor; the returned component is made transparent and given
     * the frame insets, so the painted background shows through.
     */
    abstract protected JComponent createContent();

    /**
     * Called once from the base constructor for the label's initial text; setTitle changes the
     * text later.
     */
    abstract protected String getDefaultTitle();

    protected void setTitle(String title) {
        label.setText(title);
        repaint();
    }

    public boolean isFocused() {
        return focused;
    }



    public FocusablePanel getPrevious() {
        return previous;
    }

    void setPrevious(FocusablePanel previous) {
        this.previous = previous;
    }

    public FocusablePanel getNext() {
        return next;
    }

    /**
     * The argument must not be null, since its previous link is set straight away.
     */
    public void setNext(FocusablePanel next) {
        this.next = next;
        this.next.setPrevious(this);
    }

    /**
     * Called when the header is pressed, released or clicked.
     */
    public abstract void requestKeyboardFocus();

    /**
     * Compared with "taskpanel" in setPropertyChangeOnFocus to keep that panel's focus state while
     * a task is edited in a dialog.
     */
    abstract public String getComponentName();

    /**
     * Consulted in the constructor and on every paint, so an override must keep returning the same
     * answer.
     */
    protected boolean hasTopPanel() {
        return true;
    }

}
