/*
 * Signs a user in with mobile and password. An empty field shows a toast and sends nothing. On
 * success userCallback stores the token, the user id and the user, then opens MainTabActivity for
 * a doctor or AuthActivity for an account without a doctor record, and closes this screen.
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

public class LoginActivity extends BaseActivity {

    private EditText mobileEdit;
    private EditText passwordEdit;
    private Button loginButton;

    private UserCallback userCallback = new UserCallback() {
        @Override
        protected void onSuccess(User user) {
            Preferences.setToken(prefs, user.token);
            Preferences.setUserId(prefs, user.id);
            new UserDAO(LoginActivity.this).create(user);
            if (user.doctor != null) {
                startActivity(new Intent(LoginActivity.this, MainTabActivity.class));
            } else {
                startActivity(new Intent(LoginActivity.this, AuthActivity.class));
            }
            finish();
        }

        @Override
        protected void onFailure(BaseException exception) {
            ToastUtil.show(LoginActivity.this, exception.getStatusCode());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        init();
        assign();
    }

    private void init() {
        mobileEdit = (EditText) findViewById(R.id.mobile);
        passwordEdit = (EditText) findViewById(R.id.password);
        loginButton = (Button) findViewById(R.id.login_btn);
    }

    private void assign() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(mobileEdit.getText())) {
                    Toast.makeText(LoginActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(passwordEdit.getText())) {
                    Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                RequestBody requestBody = new FormBody.Builder()
                        .add("mobile", mobileEdit.getText().toString())
                        .add("password", passwordEdit.getText().toString())
                        .build();
                client.login(requestBody, userCallback);
            }
        });
    }
}
