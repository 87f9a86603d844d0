/*
 * Holds the users, contexts and tasks gathered for one backup, plus the format version written to
 * and checked against the XML.
 */
package com.lorrenix.client.swing.db;

import com.lorrenix.core.domain.Task;
import com.lorrenix.core.domain.TaskContext;
import com.lorrenix.core.domain.User;

import java.util.List;

public class BackupEntity {
    public long version = 1L;

    public List<User> users;

    public List<TaskContext> contexts;

    public List<Task> tasks;
}
