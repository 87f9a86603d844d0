/*
 * Builds the projects view: a ProjectPanel in the centre, an upgrade ad panel below it, and four
 * top buttons. The buttons add or delete a project or toggle the UI service's sub-project and
 * reveal-task-project settings. The buttons call the UI service directly, while focus and reveal
 * requests are forwarded to the inner ProjectPanel. projectPanel and both toggles are assigned
 * only in createContent, so the methods that use them rely on it having run first.
 */
package com.lorrenix.client.swing.view.project;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.Tr;
import com.lorrenix.client.swing.controller.TGTEventListener;
import com.lorrenix.client.swing.view.FocusablePanel;
import com.lorrenix.client.swing.view.ResourceRepository;
import com.lorrenix.core.domain.Task;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps ProjectPanel with toolbar buttons and keeps the two toggles in step with the UI service
 * settings on BUTTON_STATE_CHANGED.
 */
public class ProjectPanelWithButtons extends FocusablePanel implements TGTEventListener {
	private static final Log log = LogFactory.getLog(ProjectPanelWithButtons.class);
	public static final String NAME = "projectpanel";
	
	private ProjectPanel projectPanel;
	
	private JToggleButton subProjectsCbx;
	private JToggleButton revealCbx;
	
	/**
	 * Static, so setUpgradeAdEnabled changes the one panel shared by every instance of this class.
	 */
	private static JPanel upgradeAdPanel = new UpgradeAdPanel();
	
	public ProjectPanelWithButtons() {
		super();
		LorreNix.getUIService().addListener(this);
		
		this.setMinimumSize(new Dimension(230, 100));
	}
	
	@Override
	public String getComponentName() {
		return NAME;
	}

	@Override
	protected String getDefaultTitle() {
		return Tr.PROJECTS_TITLE;
	}
	
	/**
	 * Copies both settings from the UI service into the toggles on the event dispatch thread. A
	 * toggle whose state actually changes fires its item listener, which writes the same value
	 * back to the service.
	 */
	void refreshButtons() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				subProjectsCbx.setSelected(LorreNix.getUIService().isWithSubprojects());
				revealCbx.setSelected(LorreNix.getUIService().isRevealTaskProject());
			}
		});
	}
	
	// =======================================================================

	
	@Override
	public void requestKeyboardFocus() {
		projectPanel.requestKeyboardFocus();
	}
	
	
	@Override
	protected JComponent createContent() {
		JPanel content = new JPanel();
		content.setLayout(new BorderLayout());

		this.projectPanel = new ProjectPanel();
		
		JButton addProject = new JButton(ResourceRepository.FOLDER_ADD);
		addProject.setToolTipText(Tr.PROJECT_ADD);
		addProject.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				LorreNix.getUIService().addProject();
			}
		});
		
		JButton deleteProject = new JButton(ResourceRepository.FOLDER_DELETE);
		deleteProject.setToolTipText(Tr.PROJECT_DELETE);
		deleteProject.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				LorreNix.getUIService().deleteProject();
			}
		});

		this.subProjectsCbx = new JToggleButton(ResourceRepository.FOLDER_EXPLORE);
		this.revealCbx = new JToggleButton(ResourceRepository.LINK);
		subProjectsCbx.setOpaque(false);
		subProjectsCbx.setToolTipText(Tr.PROJECT_SUBPROJECTS_SHOW);
		
		// Pushes the toggle's state to the UI service on every selection change, whether from a
		// click or from refreshButtons.
		subProjectsCbx.addItemListener(new ItemListener() {			
			@Override
			public void itemStateChanged(ItemEvent e) {
				LorreNix.getUIService().setWithSubprojects(subProjectsCbx.isSelected());
			}
		});
		
		revealCbx.setOpaque(false);
		revealCbx.setToolTipText(Tr.PROJECT_REVEAL_TASK_PROJECT);
		revealCbx.addItemListener(new ItemListener() {			
			@Override
			public void itemStateChanged(ItemEvent e) {
				LorreNix.getUIService().setRevealTaskProject(revealCbx.isSelected());
			}
		});
		
		addTopButton(addProject);
		addTopButton(deleteProject);
		addTopButton(subProjectsCbx);
		addTopButton(revealCbx);
		
		content.add(projectPanel, BorderLayout.CENTER);
		// The ad panel's visibility is controlled only through setUpgradeAdEnabled.
		content.add(upgradeAdPanel, BorderLayout.SOUTH);
		return content;
	}

	@Override
	public Set<Integer> getSupportedEventCodes() {
		return SUPPORTED_CODES;
	}
	
	// ============================================================================================
	
	protected static final Set<Integer> SUPPORTED_CODES = new HashSet<Integer>(Arrays.asList(new Integer[] {
			BUTTON_STATE_CHANGED
	}));
	
	@Override
	public void handleEvent(int eventCode, Object eventPayload) {
		switch (eventCode) {
		case BUTTON_STATE_CHANGED:
			refreshButtons();
			break;
		}
	}

	/**
	 * With select true, the project's node is selected as well as expanded into view.
	 */
	public void revealProject(Task project, boolean select) {
		this.projectPanel.revealTaskProject(project, select);
		
	}

	public static void setUpgradeAdEnabled(boolean onlineNonProUser) {
		upgradeAdPanel.setVisible(onlineNonProUser);
	}


}
