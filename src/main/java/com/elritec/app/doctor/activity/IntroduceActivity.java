/*
 * Edits the doctor's honour text and saves it to the server. An existing honour passed in the
 * "doctor" extra is shown only as the field's hint, so the field itself starts empty. Saving with
 * an empty field shows a toast and sends nothing. A successful save shows the server's message,
 * hides the keyboard and closes the screen.
 */
package com.elritec.app.doctor.activity;

import android.content.Context;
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

public class IntroduceActivity extends BaseActivity {
    private EditText introduceEdit;
    private InputMethodManager imm;
    private Doctor doctor;
    /**
     * On success, the toast shows the error field of the server's reply object. The keyboard is
     * hidden before finishing, so it does not stay open over the previous screen.
     */
    private ErrorCallback errorCallback = new ErrorCallback() {
        @Override
        public void onSuccess(Error error) {
            ToastUtil.show(getApplicationContext(), error.error);
            imm.hideSoftInputFromWindow(introduceEdit.getWindowToken(), 0);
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
        setContentView(R.layout.activity_introduce);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Kept in a field because both the home action and the success callback hide the keyboard
        // with it.
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // init() assigns introduceEdit, so it has to run before the hint is set below.
        init();

        doctor = getIntent().getParcelableExtra("doctor");
        if (doctor != null && !TextUtils.isEmpty(doctor.honour)) {
            introduceEdit.setHint(doctor.honour);
        }
    }

    private void init() {
        introduceEdit = (EditText)findViewById(R.id.introduce);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                imm.hideSoftInputFromWindow(introduceEdit.getWindowToken(), 0);
                finish();
                break;
            case R.id.menu_save:
                // An empty field stops here, before any request is built. A field holding only
                // spaces is not empty and is sent.
                if (TextUtils.isEmpty(introduceEdit.getText())) {
                    Toast.makeText(this, "不能为空", Toast.LENGTH_SHORT).show();
                    break;
                }
                RequestBody requestBody = new FormBody.Builder()
                        .add("token", Preferences.getToken(prefs))
                        .add("honour", introduceEdit.getText().toString())
                        .build();
                client.doctorProfileModify(requestBody, errorCallback);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
