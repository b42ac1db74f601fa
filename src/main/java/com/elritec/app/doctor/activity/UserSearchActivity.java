/*
 * Searches users on the server by a keyword. The search button sends the token and the keyword
 * through client.userSearch unless the keyword is empty; usersCallback lists the users found, or
 * shows the empty notice. Tapping a row opens PersonActivity with that user's id.
 */
package com.elritec.app.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elritec.app.doctor.BaseException;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.adapter.PraiserAdapter;
import com.elritec.app.doctor.callback.UsersCallback;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.entity.Users;
import com.elritec.app.doctor.persistence.Preferences;
import com.elritec.app.doctor.util.ToastUtil;

import java.util.HashMap;

public class UserSearchActivity extends BaseActivity {

    private EditText keywordEdit;
    private Button searchButton;
    private ListView listView;
    /**
     * Shows the search results. It holds the very list from the last reply, because setData keeps
     * the list rather than copying it.
     */
    private PraiserAdapter praiserAdapter;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_search);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        init();
    }

    private void init() {
        keywordEdit = (EditText) findViewById(R.id.keyword);
        emptyText = (TextView) findViewById(R.id.empty_notice);

        listView = (ListView) findViewById(R.id.list_view);
        praiserAdapter = new PraiserAdapter(this);
        listView.setAdapter(praiserAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition goes through PraiserAdapter.getItem, so the row's object is
                // the User from the latest results.
                User user = (User) parent.getItemAtPosition(position);
                // The extra key "user_id" carries the tapped user's id to PersonActivity.
                startActivity(new Intent(UserSearchActivity.this, PersonActivity.class).putExtra("user_id", user.id));
            }
        });

        searchButton = (Button) findViewById(R.id.search_btn);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty keyword only shows a toast and sends nothing.
                if (TextUtils.isEmpty(keywordEdit.getText())) {
                    Toast.makeText(UserSearchActivity.this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Query parameters are the stored token and the keyword as typed. A keyword of
                // only spaces is not empty by TextUtils.isEmpty, so it is sent.
                HashMap<String, String> params = new HashMap<>();
                params.put("token", Preferences.getToken(prefs));
                params.put("keyword", keywordEdit.getText().toString());
                client.userSearch(params, usersCallback);
            }
        });
    }

    /**
     * Although it is written after init, this field is assigned when the activity object is built,
     * so it already exists before any click. Each successful search replaces the whole list.
     */
    private UsersCallback usersCallback = new UsersCallback() {
        @Override
        protected void onSuccess(Users data) {
            // The adapter takes the list directly. On an empty result the notice text is also
            // written, so it reads "no users found" whatever the layout held.
            praiserAdapter.setData(data.users);
            if (data.users.isEmpty()) {
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText("没有找到用户");
            } else {
                emptyText.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onFailure(BaseException exception) {
            // A failure leaves the previous results on screen.
            ToastUtil.show(UserSearchActivity.this, exception.getStatusCode());
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
