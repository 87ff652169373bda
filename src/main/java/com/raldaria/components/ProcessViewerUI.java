/*
 * Shows a modeless dialog with a table of the operating system's processes, taken from
 * ProcessHandle.allProcesses() and ordered by PID. Processes that report no command are left out.
 * The dialog loads the table once when it is built and again on each Refresh. Each load clears the
 * model, refills it, reapplies the search filter and reselects the row that was selected before,
 * matched by its PID. Typing in the search box changes only the sorter's row filter, so the model
 * keeps every loaded process and the filter decides which rows are shown.
 */
package com.raldaria.components;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.time.Instant;
import java.util.Comparator;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

/**
 * The table and sorter are created in initUI, so loadProcesses and the filter helpers must run
 * after it, as the constructor does.
 */
public class ProcessViewerUI extends JDialog {

    private JTable table;
    private DefaultTableModel model;
    private TableRowSorter<DefaultTableModel> sorter;
    private JTextField searchField;

    public ProcessViewerUI(Window owner) {
        super(owner, "Running Processes", Dialog.ModalityType.MODELESS);
        setSize(820, 500);
        setLocationRelativeTo(owner);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        initUI();
        loadProcesses();
    }

    private void initUI() {
        JPanel root = new JPanel(new BorderLayout(10, 10));
        root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        setContentPane(root);

        // Rows are added with no editing allowed, and the column classes steer the default JTable
        // renderers and the sorter's comparisons.
        model = new DefaultTableModel(new Object[]{"PID", "Command", "Start Time", "Alive"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return switch (columnIndex) {
                    // With Long as the class, clicking the PID header sorts numerically, so 99
                    // comes before 1000 instead of after it as it would in a text sort.
                    case 0 -> Long.class; // PID
                    // A Boolean column is drawn as a checkbox by JTable's default renderer.
                    case 3 -> Boolean.class; // Alive
                    default -> String.class;
                };
            }
        };

        table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFillsViewportHeight(true);

        sorter = new TableRowSorter<>(model);
        table.setRowSorter(sorter);

        // The default renderer for numbers aligns right, so this renderer puts the PID column on
        // the left like the text columns.
        DefaultTableCellRenderer leftRenderer = new DefaultTableCellRenderer();
        leftRenderer.setHorizontalAlignment(SwingConstants.LEFT);
        table.getColumnModel().getColumn(0).setCellRenderer(leftRenderer);

        JScrollPane scroll = new JScrollPane(table);

        JLabel searchLabel = new JLabel("Search:");
        searchField = new JTextField(25);

        JButton refreshButton = new JButton("Refresh");
        JButton closeButton = new JButton("Close");

        refreshButton.addActionListener(e -> loadProcesses());
        closeButton.addActionListener(e -> dispose());

        // All three document events run the same filter, so the table follows every keystroke and
        // paste, including when the box is cleared.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                applyFilter();
            }
        });

        JPanel top = new JPanel(new BorderLayout());

        JPanel searchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        searchPanel.add(searchLabel);
        searchPanel.add(searchField);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        actions.add(refreshButton);
        actions.add(closeButton);

        top.add(searchPanel, BorderLayout.WEST);
        top.add(actions, BorderLayout.EAST);

        root.add(top, BorderLayout.NORTH);
        root.add(scroll, BorderLayout.CENTER);
    }

    private void loadProcesses() {
        // The selection has to be read before the rows are cleared, because setRowCount(0) empties
        // the table and drops the selection.
        String selectedPid = getSelectedPid();

        model.setRowCount(0);

        ProcessHandle.allProcesses()
                .sorted(Comparator.comparingLong(ProcessHandle::pid))
                .forEach(process -> {
                    ProcessHandle.Info info = process.info();

                    // ProcessHandle.Info returns an empty Optional when the platform does not
                    // expose a process's command, which often happens for other users' processes.
                    // Those rows, and rows with a blank command, are never added.
                    String command = info.command().orElse(null);
                    if (command == null || command.isBlank()) {
                        return; // skip completely
                    }

                    // Start times are shown in ISO-8601 form such as 2020-01-01T08:30:00Z, or "-"
                    // when the start time is unknown.
                    String startTime = info.startInstant()
                            .map(Instant::toString)
                            .orElse("-");

                    // A process can exit while the list is being built, so a row may show false
                    // here.
                    boolean alive = process.isAlive();

                    model.addRow(new Object[]{
                            process.pid(),
                            command,
                            startTime,
                            alive
                    });
                });

        // This applies the current search text to the fresh rows before the old selection is
        // looked up among the rows that are shown.
        applyFilter();
        restoreSelection(selectedPid);
    }

    private void applyFilter() {
        String text = searchField.getText();
        // Empty or whitespace-only text removes the filter, so every loaded row is shown.
        if (text == null || text.trim().isEmpty()) {
            sorter.setRowFilter(null);
            return;
        }

        // case-insensitive filter across all columns
        sorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(text.trim())));
    }

    /**
     * Returns the selected PID as text, for example "1234", after mapping the view row back to the
     * model row. The mapping is needed because sorting and filtering reorder the rows in the view.
     */
    private String getSelectedPid() {
        int viewRow = table.getSelectedRow();
        if (viewRow < 0) return null;

        int modelRow = table.convertRowIndexToModel(viewRow);
        Object val = model.getValueAt(modelRow, 0);
        return val == null ? null : val.toString();
    }

    /**
     * The first model row whose PID text equals the saved value gets selected and scrolled into
     * view. If that process is gone, or the filter hides its row so the view index is -1, the
     * table is left with no selection.
     */
    private void restoreSelection(String pid) {
        if (pid == null) return;

        for (int row = 0; row < model.getRowCount(); row++) {
            Object val = model.getValueAt(row, 0);
            if (val != null && pid.equals(val.toString())) {
                int viewRow = table.convertRowIndexToView(row);
                if (viewRow >= 0) {
                    table.setRowSelectionInterval(viewRow, viewRow);
                    table.scrollRectToVisible(table.getCellRect(viewRow, 0, true));
                }
                return;
            }
        }
    }
}
