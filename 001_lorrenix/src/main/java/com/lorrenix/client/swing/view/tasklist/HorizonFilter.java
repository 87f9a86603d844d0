/*
 * Holds a six-position slider, from today up to all, plus a label naming the chosen horizon. Each
 * move updates the label at once, but the UI service gets the new horizon only once a drag has
 * ended. When the service reports BUTTON_STATE_CHANGED, refreshSlider reads the horizon back on
 * the event thread and sets the slider. That triggers stateChanged again, which hands the same
 * horizon back to the service.
 */
package com.lorrenix.client.swing.view.tasklist;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.controller.TGTEventListener;

import java.awt.FlowLayout;
import java.awt.Graphics;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jvnet.substance.SubstanceSliderUI;

/**
 * Slider panel for choosing the task horizon. It pushes choices to the UI service and resyncs when
 * that service reports BUTTON_STATE_CHANGED.
 */
public class HorizonFilter extends JPanel implements ChangeListener, TGTEventListener {
    private static final long serialVersionUID = 1L;

    // values 0 to 5
    static final int	    SLIDER_1D       = 0;
    static final int 		SLIDER_3D     	= 1;
    static final int 		SLIDER_1W    	= 2;
    static final int 		SLIDER_1M   	= 3;
    static final int 		SLIDER_1Y   	= 4;
    /**
     * These six values must stay in step with the switches in Horizon, which map each one to a
     * constant.
     */
    static final int 		SLIDER_ALL      	= 5;

    private JSlider slider;
    private JLabel sliderLabel;

    public HorizonFilter() {
        // Registration happens before the slider exists, but refreshSlider defers its work through
        // invokeLater, so when construction runs on the event thread the slider is built before
        // any refresh touches it.
        LorreNix.getUIService().addListener(this);
        setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        setOpaque(false);

        // The range is 0 to 5, and the slider starts at SLIDER_ALL. The label stays empty until
        // the first change or refresh.
        slider = new JSlider(JSlider.HORIZONTAL, SLIDER_1D, SLIDER_ALL, SLIDER_ALL);
        slider.setOpaque(false);

        // Tick spacing 1 with snapping means the slider only rests on the whole positions 0 to 5.
        slider.setMajorTickSpacing(1);
        slider.setPaintTicks(true);
        slider.setSnapToTicks(true);
        // track itself for setting the label
        slider.addChangeListener(this);

        slider.setToolTipText(Tr.HORIZON_TOOLTIP);

        class MySubstanceSliderUI extends SubstanceSliderUI {
            public MySubstanceSliderUI(JSlider slider) {
                super(slider);
            }

            /**
             * Left empty, so Substance paints no focus indicator on the slider.
             */
            @Override
            public void paintFocus(final Graphics g) {
                // don't draw any focus lines
            }
        }

        MySubstanceSliderUI sliderUi = new MySubstanceSliderUI(slider);

        slider.setUI(sliderUi);

        sliderLabel = new JLabel();

        add(new JLabel(Tr.HORIZON));
        add(slider);
        add(sliderLabel);
    }

    /**
     * Maps each horizon to its translated label, and returns null for anything else.
     */
    private static final String getHorizonName(final Horizon horizon) {
        switch (horizon) {
            case TODAY:
                return Tr.HORIZON_TODAY;
            case NEXT_3_DAYS:
                return Tr.HORIZON_NEXT3DAYS;
            case WEEK:
                return Tr.HORIZON_WEEK;
            case MONTH:
                return Tr.HORIZON_MONTH;
            case YEAR:
                return Tr.HORIZON_YEAR;
            case ALL:
            	return Tr.HORIZON_ALL;
            default:
                return null;
        }
    }

    /**
     * Get the current settings from the ui service to refresh the slider.
     */

    void refreshSlider() {
        // Deferred with invokeLater so the slider and label are touched on the event thread,
        // whichever thread delivers the event.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final Horizon horizon = LorreNix.getUIService().getHorizon();
                final int sliderValue = horizon.getSliderValue();
                // Setting the model value fires stateChanged, which updates the label and, because
                // no drag is in progress, sets the same horizon on the service again.
                slider.getModel().setValue(sliderValue);
                sliderLabel.setText(getHorizonName(Horizon.getHorizonFromSliderValue(slider.getValue())));
            }
        });
    }


    @Override
    public void stateChanged(final ChangeEvent e) {
        final int value = this.slider.getValue();
        sliderLabel.setText(getHorizonName(Horizon.getHorizonFromSliderValue(value)));
        // During a drag only the label follows the knob. Example: dragging from 5 to 2 shows the
        // labels for 4, 3 and 2, and the service receives WEEK once, on release.
        if(!slider.getModel().getValueIsAdjusting()) {
            LorreNix.getUIService().setHorizon(Horizon.getHorizonFromSliderValue(value));
        }
    }

    /** TGTEventListener implementation **/

    @Override
    public Set<Integer> getSupportedEventCodes() {
        return SUPPORTED_CODES;
    }

    /**
     * Holds only BUTTON_STATE_CHANGED, and handleEvent ignores every other code.
     */
    protected static final Set<Integer> SUPPORTED_CODES = new HashSet<Integer>(Arrays.asList(
            BUTTON_STATE_CHANGED
    ));

    @Override
    public void handleEvent(int eventCode, Object eventPayload) {
        switch (eventCode) {
            case BUTTON_STATE_CHANGED:
                refreshSlider();
                break;
        }
    }
}
