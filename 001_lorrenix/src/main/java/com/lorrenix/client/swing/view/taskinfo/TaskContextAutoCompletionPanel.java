/*
 * Adds nothing to AutoCompletionPanel; ContextAssistDataProvider takes it as its panel type.
 */
package com.lorrenix.client.swing.view.taskinfo;

import com.lorrenix.client.swing.view.AutoCompletionPanel;

public class TaskContextAutoCompletionPanel extends AutoCompletionPanel {

}
