/*
 * Lets the doctor edit their skill text. The current doctor.skill from the optional "doctor" extra
 * is shown only as a hint. The save menu item rejects empty input, then posts the token and the
 * new skill through client.doctorProfileModify. On success the server's text is toasted, the
 * keyboard hidden and the screen closed.
 */
package com.elritec.app.doctor.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.elritec.app.doctor.BaseException;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.callback.ErrorCallback;
import com.elritec.app.doctor.entity.Doctor;
import com.elritec.app.doctor.entity.Error;
import com.elritec.app.doctor.persistence.Preferences;
import com.elritec.app.doctor.util.ToastUtil;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class MeritActivity extends BaseActivity {
    /**
     * Obtained in onCreate; used to hide the keyboard before the activity finishes.
     */
    private InputMethodManager imm;
    private Doctor doctor;
    private EditText meritEdit;
    /**
     * On success it shows error.error as the toast text, hides the keyboard and finishes. On
     * failure it shows the status code and leaves the screen open so the user can retry.
     */
    private ErrorCallback errorCallback = new ErrorCallback() {
        @Override
        public void onSuccess(Error error) {
            ToastUtil.show(getApplicationContext(), error.error);
            imm.hideSoftInputFromWindow(meritEdit.getWindowToken(), 0);
            finish();
        }

        @Override
        public void onFailure(BaseException exception) {
            ToastUtil.show(getApplicationContext(), exception.getStatusCode());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merit);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        init();
        // The extra may be absent. Because the existing skill is only a hint, the field starts
        // empty and saving needs newly typed text.
        doctor = getIntent().getParcelableExtra("doctor");
        if (doctor != null) {
            if (!TextUtils.isEmpty(doctor.skill)) {
                meritEdit.setHint(doctor.skill);
            }
        }
    }

    private void init() {
        // Runs after setContentView, so the merit view exists.
        meritEdit = (EditText) findViewById(R.id.merit);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up hides the keyboard and finishes. Save sends the request only when the field has text.
        switch (item.getItemId()) {
            case android.R.id.home:
                imm.hideSoftInputFromWindow(meritEdit.getWindowToken(), 0);
                finish();
                break;
            case R.id.menu_save:
                if (TextUtils.isEmpty(meritEdit.getText())) {
                    // Empty input shows a toast, and no request is sent.
                    Toast.makeText(this, "不能为空", Toast.LENGTH_SHORT).show();
                    break;
                }
                RequestBody requestBody = new FormBody.Builder()
                        .add("token", Preferences.getToken(prefs))
                        .add("skill", meritEdit.getText().toString())
                        .build();
                client.doctorProfileModify(requestBody, errorCallback);
                break;
        }
        // super is called for every item, the handled ones included, and its result is returned.
        return super.onOptionsItemSelected(item);
    }
}
