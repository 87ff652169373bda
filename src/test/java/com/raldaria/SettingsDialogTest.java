/*
 * Runs Main against a fresh temporary user.home and waits for the Settings dialog to show. Each
 * test then acts on it by setting text and clicking buttons, and checks the results through
 * AppSettings.load, on-screen components and the files in that folder. Helpers find components by
 * walking the window tree, queue clicks on the event thread, and poll for windows to appear or
 * close, because a modal dialog keeps the test thread from waiting on the click itself. Each test
 * ends by disposing every window, so the next test's search can't find an old one.
 */
package com.raldaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldaria.components.ActionPickerDialog;
import com.raldaria.components.ProcessViewerUI;
import com.raldaria.components.SettingsDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the Settings dialog that Main opens, in a temporary home folder, by pressing its buttons.
 */
class SettingsDialogTest {

    @TempDir
    Path home;

    private SettingsDialog settings;

    @BeforeEach
    void start() throws Exception {
        // Set before Main.main, so both its load and later saves use the temp folder. AppSettings
        // reads the property again on each call.
        System.setProperty("user.home", home.toString());
        Main.main(new String[0]);
        settings = waitFor(SettingsDialog.class, w -> true);
    }

    @AfterEach
    void closeAll() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    @Test
    void saveWritesTheFields() throws Exception {
        // Field 5 is the PID, and its padded text is expected to be saved trimmed.
        type(0, "10", 1, "20", 2, "30", 3, "40", 4, "5000", 5, " 4321 ");
        click(settings, "Save");
        waitClosed(settings);

        AppSettings saved = AppSettings.load();
        assertEquals(List.of(10, 20, 30, 40, 5000),
                List.of(saved.typingMinMs, saved.typingMaxMs, saved.otherMinMs, saved.otherMaxMs, saved.durationTime));
        assertEquals("4321", saved.killProcess);
    }

    @Test
    void badFieldsWarnAndWriteNothing() throws Exception {
        type(1, "abc");
        click(settings, "Save");
        assertEquals("Typing max must be a number.", closeWarning());
        // A field that fails the number check is expected to turn light red, and the next check
        // expects it reset to white once it parses.
        assertEquals(new Color(255, 220, 220), fields(settings).get(1).getBackground());

        type(0, "100", 1, "99");
        click(settings, "Save");
        assertEquals("Typing max must be ≥ typing min.", closeWarning());
        assertEquals(Color.WHITE, fields(settings).get(1).getBackground());

        type(0, "0", 1, "99");
        click(settings, "Save");
        assertEquals("Values must be > 0.", closeWarning());

        // After three rejected saves the dialog must still be open and no settings file may exist.
        assertTrue(settings.isShowing());
        try (var files = Files.list(home)) {
            // Java may keep its font cache in a folder under user.home; no file is written there.
            assertEquals(0, files.filter(Files::isRegularFile).count());
        }
    }

    @Test
    void configureSavesTheTickedActionsInTheirOrder() throws Exception {
        click(settings, "Configure");
        ActionPickerDialog picker = waitFor(ActionPickerDialog.class, w -> true);
        // The boxes are clicked in an order other than the expected one, so the saved order must
        // come from the picker rather than from the clicks.
        click(picker, "Type");
        click(picker, "Cmd+Tab");
        click(picker, "MouseMove");
        click(picker, "OK");
        waitClosed(picker);

        List<String> chosen = List.of("Cmd+Tab", "MouseMove", "Type");
        // No Save is pressed here, so OK alone is expected to write the file.
        assertEquals(chosen, AppSettings.load().getSelectedActions());
        JLabel shown = null;
        for (JLabel l : findAll(settings, JLabel.class)) {
            if (l.getText().equals("Cmd+Tab, MouseMove, Type")) shown = l;
        }
        // The joined list must sit in a label at least as wide as its preferred width, so it is
        // not cut off.
        assertTrue(shown != null && shown.getWidth() >= shown.getPreferredSize().width, "whole list shown");

        click(settings, "Configure");
        picker = waitFor(ActionPickerDialog.class, w -> true);
        // Unticks Type and then cancels, so the file must still hold the three earlier actions.
        click(picker, "Type");
        click(picker, "Cancel");
        waitClosed(picker);
        assertEquals(chosen, AppSettings.load().getSelectedActions());
    }

    @Test
    void processListShowsSearchesAndKeepsTheSelection() throws Exception {
        click(settings, "Processes...");
        ProcessViewerUI viewer = waitFor(ProcessViewerUI.class, w -> true);
        JTable table = findAll(viewer, JTable.class).get(0);
        long pid = ProcessHandle.current().pid();

        // The search uses the test JVM's own PID. Column 0 must hold it as a Long, because equals
        // compares against the boxed long.
        SwingUtilities.invokeAndWait(() -> findAll(viewer, JTextField.class).get(0).setText(String.valueOf(pid)));
        int row = -1;
        for (int r = 0; r < table.getRowCount(); r++) {
            if (table.getValueAt(r, 0).equals(pid)) row = r;
        }
        assertTrue(row >= 0, "own PID listed under its search");
        // A view row count below the model's shows that the search filters rows rather than
        // reloading them.
        assertTrue(table.getRowCount() < table.getModel().getRowCount(), "search hides other rows");

        int selected = row;
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(selected, selected));
        click(viewer, "Refresh");
        // After Refresh, the selected view row must still be this PID.
        SwingUtilities.invokeAndWait(() -> assertEquals(pid, table.getValueAt(table.getSelectedRow(), 0)));
    }

    /** Pairs of field index and text; the fields in form order are typing min/max, other min/max, duration, PID. */
    private void type(Object... indexAndText) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Steps by two: even slots are field indexes and odd slots the text for that field.
            for (int i = 0; i < indexAndText.length; i += 2) {
                fields(settings).get((Integer) indexAndText[i]).setText((String) indexAndText[i + 1]);
            }
        });
    }

    private static List<JTextField> fields(Container root) {
        return findAll(root, JTextField.class);
    }

    /** Clicks later on the event thread, since a click may open a modal dialog, then lets it run. */
    private static void click(Container root, String text) throws Exception {
        for (AbstractButton b : findAll(root, AbstractButton.class)) {
            // invokeAndWait on doClick would block the test thread for as long as any modal dialog
            // the click opens stays up.
            if (text.equals(b.getText())) SwingUtilities.invokeLater(b::doClick);
        }
        // This empty task runs once the queued click has finished, or once a modal dialog it
        // opened starts pumping events.
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static String closeWarning() throws Exception {
        // A JOptionPane warning sits inside a JDialog, so the dialog is found by the option pane
        // it holds.
        JDialog d = waitFor(JDialog.class, w -> !findAll(w, JOptionPane.class).isEmpty());
        String message = String.valueOf(findAll(d, JOptionPane.class).get(0).getMessage());
        SwingUtilities.invokeAndWait(d::dispose);
        return message;
    }

    /** Polls for up to five seconds for a showing window of the type that passes the test. */
    private static <T extends Window> T waitFor(Class<T> type, Predicate<T> test) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            for (Window w : Window.getWindows()) {
                // isShowing skips windows that are disposed or not yet visible, including any left
                // from earlier tests.
                if (type.isInstance(w) && w.isShowing() && test.test(type.cast(w))) return type.cast(w);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private static void waitClosed(Window w) throws InterruptedException {
        // dispose makes a window undisplayable, and this waits about five seconds for that.
        for (int i = 0; i < 250 && w.isDisplayable(); i++) Thread.sleep(20);
        assertFalse(w.isDisplayable(), "still open");
    }

    private static <T> List<T> findAll(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            // Depth-first, with each component before its children, so field indexes follow the
            // container tree order.
            if (c instanceof Container child) found.addAll(findAll(child, type));
        }
        return found;
    }
}
