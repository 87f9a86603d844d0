/*
 * Carries a list of task id strings through Swing data transfer under a single custom flavor whose
 * representation class is List.
 */
package com.lorrenix.client.swing.model;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.List;

public class TaskTransferrable implements Transferable {
    public static final DataFlavor taskDataFlavor = new DataFlavor(List.class, "Ids");
    private final List<String> ids;
    
    public TaskTransferrable (List<String> ids) {
        this.ids = ids;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { taskDataFlavor };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return (taskDataFlavor.equals(flavor));
    }

    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException {
        // The list passed to the constructor is returned itself, not a copy; any other flavor
        // throws UnsupportedFlavorException.
        if (isDataFlavorSupported(flavor))
            return ids;
        else throw new UnsupportedFlavorException(flavor);
    }

}
