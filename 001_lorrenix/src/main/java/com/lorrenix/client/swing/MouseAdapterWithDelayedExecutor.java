/*
 * Tells a single left click apart from a double click. A single click starts a thread that waits
 * the desktop's multi-click interval and then, unless a later click cancelled it, opens the
 * quick-add window on the event thread if a user is logged in. Any other button or a repeated
 * click marks the pending wait as cancelled.
 */
package com.lorrenix.client.swing;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class MouseAdapterWithDelayedExecutor extends MouseAdapter {

	private static final Log log = LogFactory.getLog(MouseAdapterWithDelayedExecutor.class);
			
	/**
	 * Milliseconds within which a second click counts as a double click, read once from the
	 * toolkit.
	 */
	private static final int CANCEL_WAIT_DELAY = ((Integer)Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval")).intValue();
	/**
	 * At most one waiting executor exists; it clears this field itself after the wait, so the next
	 * single click can start another.
	 */
	DelayedExecutor executor = null;
	private long timeOld;
	
	private final class DelayedExecutor implements Runnable {
		
		private final MouseEvent e;
		boolean cancelled = false;
		private final MouseAdapterWithDelayedExecutor adapter;

		private DelayedExecutor(MouseEvent e,MouseAdapterWithDelayedExecutor adapter) {
			this.e = e;
			this.adapter = adapter;
		}
		public void run() {
			try {
				Thread.sleep(CANCEL_WAIT_DELAY);
				if (!cancelled) {
					EventQueue.invokeLater(new Runnable() {
						public void run() {						
							
							if (LorreNix.getUIService().getUser()==null) {
								return;
							}
							QuickAddProvider.showQuickAddWindow();
						}
					});
				}
				adapter.executor = null;
			} catch (InterruptedException e) {
				log.equals(e);
			}
		}
	}
	public void mouseClicked(MouseEvent e) {
		this.timeOld = System.currentTimeMillis();
		// A double click arrives as a click with count 2, which lands here and cancels the wait
		// started by its first click.
		if (!(e.getButton() ==MouseEvent.BUTTON1 && e.getClickCount()<=1)) {
			if (executor!=null) {
				executor.cancelled = true;
			}
			return;
		}
		if (executor==null) {
			executor = new DelayedExecutor(e,this);
			new Thread(executor).start();
		}
		
		e.consume();
	}
}
