/*
 * Collects free text and returns it to the caller under "lecture_data" with RESULT_OK, using the
 * optional "hint_text" extra as the field's hint.
 */
package com.elritec.app.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.elritec.app.doctor.R;

public class EditActivity extends BaseActivity {

    private EditText editText;
    private InputMethodManager imm;
    private String hintText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // init must run before the hint is set, because it looks up editText.
        init();

        hintText=getIntent().getStringExtra("hint_text");
        if(!TextUtils.isEmpty(hintText)){
            editText.setHint(hintText);
        }
    }

    private void init() {
        editText = (EditText) findViewById(R.id.edit_text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Hides the keyboard before finishing so it does not stay on screen over the
                // previous activity.
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                finish();
                break;
            case R.id.menu_save:
                // Empty text only shows a toast and keeps the screen open; the keyboard is hidden
                // in both cases.
                if(TextUtils.isEmpty(editText.getText())){
                    Toast.makeText(this,"不能为空",Toast.LENGTH_SHORT).show();
                }else{
                    Intent intent=new Intent();
                    intent.putExtra("lecture_data",editText.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
