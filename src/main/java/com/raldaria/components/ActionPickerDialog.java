/*
 * Builds an application-modal dialog with one checkbox per entry of availableActions, each ticked
 * when selected contains that name. On OK the listener walks the checkboxes in creation order, so
 * the list passed to onOk follows availableActions, not the order of clicks or of selected.
 * Cancel, or closing the window, only disposes it.
 */
package com.raldaria.components;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Modal dialog with one checkbox per available action. OK hands the ticked actions, in the order
 * of the available list, to the callback; Cancel closes without calling it.
 */
public final class ActionPickerDialog extends JDialog {

    public ActionPickerDialog(Window owner, String[] availableActions, List<String> selected,
                              Consumer<List<String>> onOk) {
        super(owner, "Actions", Dialog.ModalityType.APPLICATION_MODAL);

        JPanel root = new JPanel(new BorderLayout(10, 10));
        root.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        // Zero rows with one column, so the grid grows by one row for each checkbox.
        JPanel boxes = new JPanel(new GridLayout(0, 1));
        List<JCheckBox> checkBoxes = new ArrayList<>();
        for (String action : availableActions) {
            // A name in selected that is not in availableActions gets no box, so it is dropped
            // from the list that OK hands on.
            JCheckBox box = new JCheckBox(action, selected.contains(action));
            checkBoxes.add(box);
            boxes.add(box);
        }

        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");

        ok.addActionListener(e -> {
            List<String> ticked = new ArrayList<>();
            for (JCheckBox box : checkBoxes) {
                if (box.isSelected()) ticked.add(box.getText());
            }
            // The dialog is disposed before the callback runs, so onOk sees it already closed.
            dispose();
            onOk.accept(ticked);
        });
        cancel.addActionListener(e -> dispose());

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottom.add(ok);
        bottom.add(cancel);

        root.add(boxes, BorderLayout.CENTER);
        root.add(bottom, BorderLayout.SOUTH);

        setContentPane(root);
        pack();
        setLocationRelativeTo(owner);
    }
}
