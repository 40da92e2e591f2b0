/*
 * Parses the settings on the first lookup, through GBApplication's context, so
 * Application.onCreate must have run first. Every later lookup reuses the parsed sections object.
 */
package com.obvizo.v2.data;

import com.obvizo.seniorfree.R;
import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Per-section settings, read once from res/raw/settings.json: a "sections" object keyed by
 * section id. An unknown section has no type, and its flags are false.
 */
public final class Settings {
    private static JSONObject sSections;

    private Settings() {
    }

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        JSONObject section = getSection(sectionId);
        // A type naming no ModuleType constant, or no type at all, makes valueOf throw
        // IllegalArgumentException.
        return section == null ? null : SettingsConstants.ModuleType.valueOf(section.optString("type"));
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        JSONObject section = getSection(sectionId);
        // An absent flag reads as false, the same as an unknown section.
        return section != null && section.optBoolean("disablenotificationplayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        JSONObject section = getSection(sectionId);
        return section != null && section.optBoolean("livenobufferwhenstopped");
    }

    /**
     * synchronized so that concurrent first lookups parse the file only once.
     */
    private static synchronized JSONObject getSection(String sectionId) {
        if (sSections == null) {
            try (InputStream in = GBApplication.getAppContext().getResources()
                    .openRawResource(R.raw.settings)) {
                String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                sSections = new JSONObject(json).getJSONObject("sections");
            } catch (IOException | JSONException e) {
                // sSections stays null here, so every later lookup reads the file again and throws
                // again.
                throw new IllegalStateException("Unreadable settings", e);
            }
        }
        // Gives null for an unknown id or a value that is not an object.
        return sSections.optJSONObject(sectionId);
    }
}
