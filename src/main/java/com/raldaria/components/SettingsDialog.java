/*
 * Shows a modal dialog for editing an AppSettings object: typing and other interval ranges, a
 * duration, a kill-process entry and the selected actions. The fields are filled from the settings
 * when the dialog is built. Save parses and checks them, writes them back to the settings object,
 * persists it and closes the dialog. Two buttons open further windows. The action picker saves its
 * own choice at once, and a process viewer is shared by every SettingsDialog through a static
 * field and shown through a short timer.
 */
package com.raldaria.components;

import com.raldaria.AppSettings;
import com.raldaria.utils.WindowUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

public final class SettingsDialog extends JDialog {

    private final JTextField typingMin = new JTextField(6);
    private final JTextField typingMax = new JTextField(6);

    private final JTextField otherMin = new JTextField(6);
    private final JTextField otherMax = new JTextField(6);

    private final JTextField durationTime = new JTextField(6);
    private final JTextField killProcess = new JTextField(6);

    /**
     * This field is static, so one viewer is shared across all SettingsDialog instances and is
     * reused for as long as it has not been disposed.
     */
    private static ProcessViewerUI processViewer;


    private final AppSettings appSettings;

    /**
     * The label shows "Select actions" until the action picker reports a choice, and only then is
     * it refreshed from the settings.
     */
    private JLabel selectedActionsValueLabel;

    public SettingsDialog(Frame owner, AppSettings settings) {
        super(owner, "Settings", true);
        this.appSettings = settings;
        initUI();
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Lays out one form row in four grid columns, label, field, label, field, with labels at
     * weight 0 and fields at weight 1 so the fields take the extra width. The GridBagConstraints
     * object is shared and changed in place, which is why gridx, gridy and weightx are set again
     * for every cell. A null second label or field leaves its cell empty.
     */
    private static void addRow(JPanel p, GridBagConstraints c, int row,
                               String l1, JComponent f1,
                               String l2, JComponent f2) {
        c.gridy = row;

        c.gridx = 0;
        c.weightx = 0;
        p.add(new JLabel(l1), c);

        c.gridx = 1;
        c.weightx = 1;
        p.add(f1, c);

        if (l2 != null) {
            c.gridx = 2;
            c.weightx = 0;
            p.add(new JLabel(l2), c);
        }
        if (f2 != null) {
            c.gridx = 3;
            c.weightx = 1;
            p.add(f2, c);
        }
    }

    /**
     * Resetting the background first clears the pink warning tint from an earlier failed attempt
     * once the text parses. Any parse failure tints the field, shows a warning and throws, so the
     * caller stops at the first bad field and only that field is flagged.
     */
    private int parse(JTextField f, String name) {
        try {
            f.setBackground(Color.WHITE);
            return Integer.parseInt(f.getText().trim());
        } catch (Exception e) {
            f.setBackground(new Color(255, 220, 220));
            warn(name + " must be a number.");
            throw new NumberFormatException();
        }
    }

    private void warn(String msg) {
        JOptionPane.showMessageDialog(this, msg, "Settings", JOptionPane.WARNING_MESSAGE);
    }

    private void initUI() {

        selectedActionsValueLabel = new JLabel("Select actions");

        JPanel root = new JPanel(new BorderLayout(10, 10));
        root.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(6, 6, 6, 6);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        int row = 0;

        typingMin.setText(String.valueOf(appSettings.typingMinMs));
        typingMax.setText(String.valueOf(appSettings.typingMaxMs));
        otherMin.setText(String.valueOf(appSettings.otherMinMs));
        otherMax.setText(String.valueOf(appSettings.otherMaxMs));
        durationTime.setText(String.valueOf(appSettings.durationTime));
        killProcess.setText(String.valueOf(appSettings.killProcess));

        JButton save = new JButton("Save");
        JButton cancel = new JButton("Cancel");

        JButton configureActionsButton = new JButton("Configure");
        JButton processesButton = new JButton("Processes...");

        addRow(form, gbc, row++,
                "Typing interval (ms) min:", typingMin,
                "max:", typingMax);

        addRow(form, gbc, row++,
                "Other interval (ms)  min:", otherMin,
                "max:", otherMax);

        addRow(form, gbc, row++,
                "Duration Time (ms)", durationTime,
                null, null);

        // There is no second label here, so the selection preview label sits alone in column 3
        // next to the Configure button.
        addRow(form, gbc, row++,
                "Actions...", configureActionsButton,
                null, selectedActionsValueLabel);

        addRow(form, gbc, row++,
                "Kill Apps (PID)", killProcess,
                null, processesButton);

        save.addActionListener(e -> {
            try {
                // The fields are parsed in this order, so if "Typing min" and "Other max" are both
                // invalid, only the typing one is reported.
                int tMin = parse(typingMin, "Typing min");
                int tMax = parse(typingMax, "Typing max");
                int oMin = parse(otherMin, "Other min");
                int oMax = parse(otherMax, "Other max");
                int dTime = parse(durationTime, "Duration Time");
                // The kill-process entry is stored as trimmed free text and is not parsed as a
                // number.
                String kProcess = killProcess.getText().trim();

                // The range checks run after every field has parsed and return before anything is
                // written. On failure the dialog stays open and the settings object is unchanged.
                if (tMin <= 0 || tMax <= 0 || oMin <= 0 || oMax <= 0) {
                    warn("Values must be > 0.");
                    return;
                }
                if (tMax < tMin) {
                    warn("Typing max must be ≥ typing min.");
                    return;
                }
                if (oMax < oMin) {
                    warn("Other max must be ≥ other min.");
                    return;
                }

                // The settings object is updated before save() is called. If save() throws, the
                // in-memory values already hold the new input while the dialog stays open with an
                // error message.
                appSettings.typingMinMs = tMin;
                appSettings.typingMaxMs = tMax;
                appSettings.otherMinMs = oMin;
                appSettings.otherMaxMs = oMax;
                appSettings.durationTime = dTime;
                appSettings.killProcess = kProcess;

                appSettings.save();
                dispose();

            } catch (NumberFormatException ignored) {
                // handled in parse()
            } catch (IOException ex) {
                warn("Failed to save settings:\n" + ex.getMessage());
            }
        });

        cancel.addActionListener(e -> dispose());
        configureActionsButton.addActionListener(e -> openActionPicker());
        processesButton.addActionListener(e -> openProcessUI());


        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        bottom.add(save);
        bottom.add(cancel);

        root.add(form, BorderLayout.CENTER);
        root.add(bottom, BorderLayout.SOUTH);

        setContentPane(root);
    }

    private void openActionPicker() {
        // These names are the choices the picker offers, and the current selection from the
        // settings is passed in to pre-check them.
        String[] availableActions = {
                "Cmd+Tab", "MouseMove", "MouseScroll", "Type"
        };

        ActionPickerDialog dialog = new ActionPickerDialog(
                SettingsDialog.this,
                availableActions,
                appSettings.getSelectedActions(),
                selectedActions -> {
                    appSettings.setSelectedActions(selectedActions);
                    try {
                        appSettings.save();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(
                                SettingsDialog.this,
                                "Failed to save settings:\n" + ex.getMessage(),
                                "Save Error",
                                JOptionPane.ERROR_MESSAGE
                        );
                        return;
                    }
                    refreshSelectedActionsLabel();
                    // pack() runs again because the new preview text can change the width the
                    // label needs.
                    pack();
                }
        );

        dialog.setVisible(true);
    }

    private void openProcessUI() {
        // A ProcessViewerUI disposes itself when closed, which makes isDisplayable() false. In
        // that case a new viewer is created, otherwise the open one is brought forward.
        if (processViewer == null || !processViewer.isDisplayable()) {
            processViewer = new ProcessViewerUI(SettingsDialog.this);
        }

        processViewer.setLocationRelativeTo(SettingsDialog.this);

        // Show the viewer shortly after, so it gets focus over this modal dialog
        Timer t = new Timer(150, e -> {
            ((Timer) e.getSource()).stop();
            WindowUtil.showAndFocus(processViewer);
        });
        t.start();
    }

    private void refreshSelectedActionsLabel() {
        selectedActionsValueLabel.setText(getSelectedActionsPreview());
    }

    /**
     * Joins the selected action names with ", ", or returns "(none)" for an empty list. Text
     * longer than 60 characters is cut to 57 characters plus "...", which gives exactly 60. All
     * four offered actions join to 37 characters, so they fit without cutting.
     */
    private String getSelectedActionsPreview() {
        List<String> actions = appSettings.getSelectedActions();

        if (actions.isEmpty()) return "(none)";

        String preview = String.join(", ", actions);

        // prevent super-long strings
        if (preview.length() > 60) {
            preview = preview.substring(0, 57) + "...";
        }

        return preview;
    }

}
