package com.jaldetor.camscan.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.SettingsFragment;

/**
 * Settings screen opened from the main menu; its content is SettingsFragment (R.xml.setting).
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the saved state, so it is added once.
        if (savedInstanceState == null) {
            // This is the platform fragment manager, so SettingsFragment has to stay an
            // android.app Fragment; android.R.id.content puts it in place of a layout.
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
