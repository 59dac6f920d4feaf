/*
 * Handles changes to the show-page-details switch by inverting the flag stored in AppPrefs under
 * "showpagedetails" instead of reading newValue. Returning true lets the switch take its new
 * state.
 */
package app.settings;

import android.preference.Preference;

import app.util.AppUtils;

public class PageDetailsPrefListener implements  Preference.OnPreferenceChangeListener {

    public final SettingsFragment fragment;

    public PageDetailsPrefListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        switch (key) {
            case "setting_showpagedetials":
                // The toggle assumes the stored flag matches the switch before the change, as
                // SettingsFragment sets it on load. Keys with no case here are accepted without
                // any write.
                if (fragment.settings.isShowPageDetails()) {
                    AppUtils.putBoolean(fragment.settings.prefs, "showpagedetails", false);
                } else {
                    AppUtils.putBoolean(fragment.settings.prefs, "showpagedetails", true);
                }
                break;
        }
        return true;
    }
}
