package com.lorrenix.client.swing.view.context;

import com.lorrenix.client.swing.model.TaskTransferrable;
import com.lorrenix.core.domain.TaskContext;
import com.lorrenix.core.service.ServiceLocator;
import com.lorrenix.core.service.LorreNixService;

import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * The TransferHandler which decodes any incoming tasks dropped on its parent table 
 * and appends them to the specific context.
 *
 */
public class ContextTransferHandler extends TransferHandler {

    /**
     * Default handler with no bean property; only the drop methods below are used.
     */
    public ContextTransferHandler() {
        super();
    }

    /**
     * The property is passed to TransferHandler for its default bean-property transfers.
     */
    public ContextTransferHandler(String property) {
        super(property);
    }

    /**
     * Only accept drops for which the task data flavor is supported.
     */
    @Override
    public boolean canImport(TransferSupport support) {
        // Checks the flavour only, not the drop row or the target component.
        return support.getTransferable().isDataFlavorSupported(TaskTransferrable.taskDataFlavor);
    }

    /**
     * Get the dropped task ids and append the context of the target row to them.
     */
    @Override
    public boolean importData(TransferSupport support) {
        // The drop is assumed to land on a JTable; that cast is outside the try.
        JTable.DropLocation dropLocation = (JTable.DropLocation) support.getDropLocation();

        try {
            // A drop on anything other than a ContextTable ends up in the catch-all below and
            // returns false.
            ContextTableModel model = (ContextTableModel) ((ContextTable) support.getComponent()).getModel();
            TaskContext targetContext = model.getContext(dropLocation.getRow());
            Collection<String> contextIds;
            //don't allow add to special "context not set" ones.
            if (TaskContext.NO_CONTEXT.equals(targetContext) || TaskContext.ANY_CONTEXT.equals(targetContext)) {
                contextIds = new ArrayList<String>(0);
            } else {
                // Single-element, fixed-size list holding the target row's context id.
                contextIds = Arrays.asList(new String[] { targetContext.getId() });
            }

            LorreNixService service = ServiceLocator.findService(LorreNixService.class);
            @SuppressWarnings("unchecked")
            List<String> selectedTaskIds = (List<String>) support.getTransferable().getTransferData(TaskTransferrable.taskDataFlavor);
            service.appendTaskContexts(selectedTaskIds, contextIds);
            return true;
        } catch (UnsupportedFlavorException e) {
            return false;
        } catch (IOException e) {
            return false;
        } catch (Exception e) {
            // Any other failure also rejects the drop silently, with nothing logged.
            return false;
        }
    }

}
