/*
 * Shows the settings from R.xml.preference and handles language choices itself. Any clicked
 * preference whose key starts with "lang_" stores a short code under "lang", sets the
 * application's configuration locale, and restarts this page by launching a copy of its intent and
 * finishing. Any other click goes to default handling.
 */
package org.brasazo.ringtones;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Window;

import java.util.Locale;

public class PreferencePage extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        App.updateLanguage(this);
        // requestWindowFeature is called before any content is added, which happens in
        // addPreferencesFromResource.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean result;
        String lang = preference.getKey();
        if (lang.startsWith("lang_")) {
            Resources resources = getApplication().getResources();
            Configuration config = resources.getConfiguration();
            // The default choice stores an empty code and uses the device's default locale.
            if (lang.equals("lang_default")) {
                sp.edit().putString("lang", "").commit();
                config.locale = Locale.getDefault();
            }
            else if (lang.equals("lang_en")) {
                sp.edit().putString("lang", "en").commit();
                config.locale = Locale.ENGLISH;
            }
            else if (lang.equals("lang_cn")) {
                sp.edit().putString("lang", "cn").commit();
                config.locale = Locale.SIMPLIFIED_CHINESE;
            }
            else if (lang.equals("lang_tw")) {
                sp.edit().putString("lang", "tw").commit();
                config.locale = Locale.TRADITIONAL_CHINESE;
            }
            // Runs for every "lang_" key, including one that matches no branch above. In that case
            // nothing is stored, the locale is unchanged, and the page still restarts.
            resources.updateConfiguration(config, resources.getDisplayMetrics());
            // Copying the current intent keeps its extras. finish then removes the old instance,
            // so only the restarted page, with the new locale, remains.
            Intent intent = new Intent(getIntent());
            startActivity(intent);
            finish();
            // Returning true marks the click as handled, so the framework does nothing more with
            // it.
            result = true;
        } else {
            result = super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return result;
    }
}
