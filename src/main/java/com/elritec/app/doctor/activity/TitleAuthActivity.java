/*
 * Sends the doctor's title for authentication. The save menu item rejects empty input, then posts
 * the token and the title through client.titleAuth; on success a toast appears and the screen
 * closes.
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

public class TitleAuthActivity extends BaseActivity {

    private EditText titleEdit;

    /**
     * One callback serves every submit. Success toasts a fixed confirmation and closes the screen;
     * failure shows the status code through ToastUtil. BaseCallback delivers both on the main
     * thread.
     */
    private ErrorCallback errorCallback = new ErrorCallback() {
        @Override
        protected void onSuccess(Error error) {
            Toast.makeText(TitleAuthActivity.this, "已提交认证", Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        protected void onFailure(BaseException exception) {
            ToastUtil.show(TitleAuthActivity.this, exception.getStatusCode());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title_auth);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        init();
    }

    /**
     * Binds the title field once; the save handler reads it on each tap.
     */
    private void init() {
        titleEdit = (EditText) findViewById(R.id.title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the shared save menu, whose item id is handled in onOptionsItemSelected.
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
                // Empty input shows a toast, and no request is sent.
                if (TextUtils.isEmpty(titleEdit.getText())) {
                    Toast.makeText(this, "不能为空", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The title is sent as typed, with spaces kept. Text made only of spaces is not
                // empty by TextUtils.isEmpty, so it passes the check above and is sent.
                RequestBody requestBody = new FormBody.Builder()
                        .add("token", Preferences.getToken(prefs))
                        .add("title", titleEdit.getText().toString())
                        .build();
                client.titleAuth(requestBody, errorCallback);
                break;
        }
        // Falls through to the superclass for default menu handling.
        return super.onOptionsItemSelected(item);
    }
}
