/*
 * Changes the signed-in user's password. The save menu item checks that old, new and repeated
 * password are filled and that the new one was typed twice alike; otherwise a toast shows and
 * nothing is sent. The server checks the old password (-2003 when wrong); success toasts and
 * closes the screen.
 */
package com.elritec.app.doctor.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.elritec.app.doctor.BaseException;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.callback.ErrorCallback;
import com.elritec.app.doctor.entity.Error;
import com.elritec.app.doctor.persistence.Preferences;
import com.elritec.app.doctor.util.ToastUtil;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class PwdModifyActivity extends BaseActivity {

    private EditText oldPwdEdit;
    private EditText newPwdEdit;
    private EditText repeatPwdEdit;

    /**
     * Shared by every save. Success toasts a fixed message through the application context and
     * finishes the screen; failure passes the server's or transport status code to ToastUtil.
     * BaseCallback delivers both on the main thread.
     */
    private ErrorCallback errorCallback = new ErrorCallback() {
        @Override
        protected void onSuccess(Error error) {
            Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        protected void onFailure(BaseException exception) {
            ToastUtil.show(getApplicationContext(), exception.getStatusCode());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd_modify);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        init();
    }

    /**
     * Looks the three fields up once. onOptionsItemSelected reads them on every save, so this must
     * run before the save item can be tapped.
     */
    private void init() {
        oldPwdEdit = (EditText) findViewById(R.id.old_pwd);
        newPwdEdit = (EditText) findViewById(R.id.new_pwd);
        repeatPwdEdit = (EditText) findViewById(R.id.repeat_pwd);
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
                finish();
                break;
            case R.id.menu_save:
                // TextUtils.isEmpty counts both null and zero-length text as empty, so any blank
                // field stops the save here with a toast and sends nothing.
                if (TextUtils.isEmpty(oldPwdEdit.getText()) || TextUtils.isEmpty(newPwdEdit.getText())
                        || TextUtils.isEmpty(repeatPwdEdit.getText())) {
                    Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Compares the exact strings, so "abc" and "abc " count as different and are
                // rejected. The old password is not compared with the new one here.
                if (!newPwdEdit.getText().toString().equals(repeatPwdEdit.getText().toString())) {
                    Toast.makeText(this, "两次输入的新密码不一致", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Form fields are the stored token, the old password as typed and the new one. The
                // repeated entry is only checked locally and is never sent.
                RequestBody requestBody = new FormBody.Builder()
                        .add("token", Preferences.getToken(prefs))
                        .add("old_password", oldPwdEdit.getText().toString())
                        .add("new_password", newPwdEdit.getText().toString())
                        .build();
                client.pwdModify(requestBody, errorCallback);
                break;
        }
        // The superclass result keeps the default menu handling, including for items this switch
        // does not match.
        return super.onOptionsItemSelected(item);
    }
}
