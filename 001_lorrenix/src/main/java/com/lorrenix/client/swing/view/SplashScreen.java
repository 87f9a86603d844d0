/*
 * Shows an undecorated, always-on-top window of 500 by 230 pixels, holding a splash image with a
 * spinner label laid over it whose text setStatus replaces. The status label is a static field, so
 * it refers to the label of the most recently built SplashScreen. start and stop run and end a
 * background thread that sleeps in 10 ms steps until stop clears its flag and interrupts it. That
 * thread and its runnable are static, so all instances share one pair. main shows the screen on
 * the event thread under the Substance Mist Aqua look and feel.
 */
package com.lorrenix.client.swing.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jvnet.substance.skin.SubstanceMistAquaLookAndFeel;

public class SplashScreen extends JFrame {
  private static final Log log = LogFactory.getLog(SplashScreen.class);

  private static final SplashRunnable splashRunnable = new SplashRunnable();
  private static final Thread splashThread = new Thread(splashRunnable);
  private static JLabel statusLabel;

  private static final Color TEXT_COLOR = new Color(104, 104, 104);
  
  public SplashScreen() {
    super("LorreNix");
    setAlwaysOnTop(true);
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    setSize(500, 230);
    setLocationRelativeTo(null);
    setResizable(false);
    setUndecorated(true);

    // Children overlap (status over background), so optimized drawing is disabled
    JPanel panel = new JPanel() {
      @Override
      public boolean isOptimizedDrawingEnabled() {
        return false;
      }
    };
    // With a null layout, each child is placed only by the setLocation and setSize calls below.
    panel.setLayout(null);
    panel.setOpaque(false);

    JLabel splashBg = new JLabel(ResourceRepository.SPLASH_ICON);
    // Shifted 45 pixels up and made 320 tall, so only rows 45 to 275 of the label fall inside the
    // 230-pixel window.
    splashBg.setLocation(0, -45);
    splashBg.setSize(500, 320);

    JPanel ptContainer = new JPanel();
    ptContainer.setLayout(new BorderLayout());
    statusLabel = new JLabel(ResourceRepository.SPLASH_SPINNER_ICON);
    statusLabel.setFont(statusLabel.getFont().deriveFont(Font.PLAIN));
    statusLabel.setIconTextGap(12);
    statusLabel.setHorizontalTextPosition(SwingConstants.TRAILING);
    statusLabel.putClientProperty("substancelaf.colorizationFactor", 1.0);
    statusLabel.setForeground(TEXT_COLOR);

    ptContainer.setSize(300, 20);
    ptContainer.setOpaque(false);
    // Sits at x 180, y 190 in the panel, over the lower part of the splash image.
    ptContainer.setLocation(180, 190);

    ptContainer.add(statusLabel, BorderLayout.WEST);

    // Added before the background. Swing paints the first-added child on top, so the status line
    // covers the image and not the other way round.
    panel.add(ptContainer);
    panel.add(splashBg);
    add(panel, BorderLayout.CENTER);
  }

  public void setStatus(String text) {
    // Writes the shared static label, so it updates the label of whichever SplashScreen was built
    // last.
    statusLabel.setText(text);
  }

  public static void main(String[] args) throws ClassNotFoundException, InstantiationException,
      IllegalAccessException, UnsupportedLookAndFeelException, InterruptedException,
      InvocationTargetException {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        try {
          UIManager.setLookAndFeel(new SubstanceMistAquaLookAndFeel());
        } catch (UnsupportedLookAndFeelException e) {
          log.error(e,e);
        }
        SplashScreen splash = new SplashScreen();
        splash.setVisible(true);
        splash.start();
      }
    });
  }

  public void start() {
    // Thread.start throws IllegalThreadStateException on a second call, and the thread is static,
    // so this can succeed only once per run, whatever the number of instances.
    splashThread.start();
  }

  private static class SplashRunnable implements Runnable {
    /**
     * Written by stop from another thread and read by the splash thread. The interrupt in stop
     * wakes the sleep, so the loop checks this again at once.
     */
    boolean running = true;
    public void run() {
      while (running)
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
          // Interrupted by stop(); the loop condition decides whether to go on
        }
    }

    public void stop() {
      this.running = false;
    }
  }
  
  public void stop() {
    splashRunnable.stop();
    // The flag is cleared first and the thread interrupted second, so when the sleep is cut short
    // the loop condition already reads false.
    splashThread.interrupt();
  }
  
}
