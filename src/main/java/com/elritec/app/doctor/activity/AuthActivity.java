/*
 * The signed-in account's doctor sign-up: real name, hospital, department and title. Any empty
 * field shows a toast and sends nothing. The server creates the doctor record (not yet authed) and
 * returns the user, which userCallback stores before opening MainTabActivity.
 */
package com.elritec.app.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elritec.app.doctor.BaseException;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.callback.UserCallback;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.persistence.Preferences;
import com.elritec.app.doctor.persistence.UserDAO;
import com.elritec.app.doctor.util.ToastUtil;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class AuthActivity extends BaseActivity {

    private EditText realNameEdit;
    private EditText hospitalEdit;
    private EditText departmentEdit;
    private EditText titleEdit;
    private Button submitButton;

    /**
     * The returned user now carries its doctor, so UserDAO stores the doctor row too.
     */
    private UserCallback userCallback = new UserCallback() {
        @Override
        protected void onSuccess(User user) {
            new UserDAO(AuthActivity.this).create(user);
            startActivity(new Intent(AuthActivity.this, MainTabActivity.class));
            finish();
        }

        @Override
        protected void onFailure(BaseException exception) {
            ToastUtil.show(AuthActivity.this, exception.getStatusCode());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        init();
        assign();
    }

    private void init() {
        realNameEdit = (EditText) findViewById(R.id.real_name);
        hospitalEdit = (EditText) findViewById(R.id.hospital);
        departmentEdit = (EditText) findViewById(R.id.department);
        titleEdit = (EditText) findViewById(R.id.title);
        submitButton = (Button) findViewById(R.id.submit_btn);
    }

    private void assign() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(realNameEdit.getText()) || TextUtils.isEmpty(hospitalEdit.getText())
                        || TextUtils.isEmpty(departmentEdit.getText()) || TextUtils.isEmpty(titleEdit.getText())) {
                    Toast.makeText(AuthActivity.this, "请填写完整信息", Toast.LENGTH_SHORT).show();
                    return;
                }
                RequestBody requestBody = new FormBody.Builder()
                        .add("token", Preferences.getToken(prefs))
                        .add("real_name", realNameEdit.getText().toString())
                        .add("hospital", hospitalEdit.getText().toString())
                        .add("department", departmentEdit.getText().toString())
                        .add("title", titleEdit.getText().toString())
                        .build();
                client.doctorCreate(requestBody, userCallback);
            }
        });
    }
}
