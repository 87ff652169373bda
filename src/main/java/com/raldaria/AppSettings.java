/*
 * Holds the timing, duration, process and action settings and moves them to and from a Properties
 * file under the current user.home. load starts from the field defaults and replaces each one
 * whose key is in the file. save writes every field back, and the action list is stored as one
 * comma-joined value that load splits again.
 */
package com.raldaria;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The program's settings, kept as a Properties file in the user's home folder.
 */
public final class AppSettings {

    /**
     * These initial values are the defaults that load keeps for any key missing from the file.
     */
    public int typingMinMs = 50;
    public int typingMaxMs = 200;
    public int otherMinMs = 1000;
    public int otherMaxMs = 5000;
    public int durationTime = 60000;
    public String killProcess = "";

    private List<String> selectedActions = new ArrayList<>();

    /**
     * Read at each call, so the folder follows the current user.home.
     */
    private static Path file() {
        return Path.of(System.getProperty("user.home"), ".raldaria-settings.properties");
    }

    /**
     * Reads the settings file, or gives the defaults when there is none yet.
     */
    public static AppSettings load() throws IOException {
        AppSettings s = new AppSettings();
        if (!Files.exists(file())) return s;

        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file())) {
            p.load(in);
        }
        s.typingMinMs = intOf(p, "typingMinMs", s.typingMinMs);
        s.typingMaxMs = intOf(p, "typingMaxMs", s.typingMaxMs);
        s.otherMinMs = intOf(p, "otherMinMs", s.otherMinMs);
        s.otherMaxMs = intOf(p, "otherMaxMs", s.otherMaxMs);
        s.durationTime = intOf(p, "durationTime", s.durationTime);
        s.killProcess = p.getProperty("killProcess", s.killProcess);

        String actions = p.getProperty("selectedActions", "");
        // An empty value stays an empty list, because splitting "" would give a list holding one
        // empty string.
        if (!actions.isEmpty()) s.selectedActions = new ArrayList<>(Arrays.asList(actions.split(",")));
        return s;
    }

    private static int intOf(Properties p, String key, int fallback) {
        // A missing key parses the fallback's own text, so 60000 comes back as 60000. A present
        // but non-numeric value throws NumberFormatException out of load.
        return Integer.parseInt(p.getProperty(key, String.valueOf(fallback)));
    }

    public List<String> getSelectedActions() {
        // Returns the stored list itself, so changes made through it reach the next save.
        return selectedActions;
    }

    public void setSelectedActions(List<String> actions) {
        // Copies the argument, so later changes to the caller's list don't alter these settings.
        selectedActions = new ArrayList<>(actions);
    }

    public void save() throws IOException {
        Properties p = new Properties();
        p.setProperty("typingMinMs", String.valueOf(typingMinMs));
        p.setProperty("typingMaxMs", String.valueOf(typingMaxMs));
        p.setProperty("otherMinMs", String.valueOf(otherMinMs));
        p.setProperty("otherMaxMs", String.valueOf(otherMaxMs));
        p.setProperty("durationTime", String.valueOf(durationTime));
        p.setProperty("killProcess", killProcess);
        p.setProperty("selectedActions", String.join(",", selectedActions));

        // newBufferedWriter truncates an existing file, so each save replaces the whole file.
        try (Writer out = Files.newBufferedWriter(file())) {
            p.store(out, "Settings");
        }
    }
}
