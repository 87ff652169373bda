package com.raldaria;

import com.raldaria.components.SettingsDialog;

import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Starts the program: the Settings dialog on the saved settings. The program ends when it closes.
 */
public final class Main {

    public static void main(String[] args) throws IOException {
        AppSettings settings = AppSettings.load();
        SwingUtilities.invokeLater(() -> {
            SettingsDialog dialog = new SettingsDialog(null, settings);
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setVisible(true);
        });
    }
}
