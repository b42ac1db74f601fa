/*
 * About the app: its name and the installed versionName. Opened by the drawer's terms and about
 * entries; the up arrow finishes.
 */
package com.elritec.app.doctor.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.elritec.app.doctor.R;

public class AboutUSActivity extends BaseActivity {

    private TextView nameText;
    private TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        init();
        assign();
    }

    private void init() {
        nameText = (TextView) findViewById(R.id.name);
        versionText = (TextView) findViewById(R.id.version);
    }

    private void assign() {
        nameText.setText(R.string.app_name);
        try {
            versionText.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
