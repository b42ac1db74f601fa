/*
 * Base of every screen. onCreate prepares the shared preferences and the API client and reads the
 * signed-in user's id and token from Preferences; each screen sets toolbar itself after
 * setContentView.
 */
package com.elritec.app.doctor.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.elritec.app.doctor.ApiClient;
import com.elritec.app.doctor.persistence.Preferences;

public class BaseActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    protected SharedPreferences prefs;
    protected ApiClient client;
    /**
     * Read once in onCreate: 0 and null while nobody is signed in.
     */
    protected int userId;
    protected String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        client = ApiClient.getInstance();
        userId = Preferences.getUserId(prefs);
        token = Preferences.getToken(prefs);
    }
}
