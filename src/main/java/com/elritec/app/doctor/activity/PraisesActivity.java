/*
 * Lists the users who praised the doctor. onCreate sets up the toolbar and list adapter, then
 * requests the praises with the stored token and the userId field. usersCallback passes the
 * returned list to assign, which fills the adapter or shows an empty notice.
 */
package com.elritec.app.doctor.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elritec.app.doctor.BaseException;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.adapter.PraiserAdapter;
import com.elritec.app.doctor.callback.UsersCallback;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.entity.Users;
import com.elritec.app.doctor.persistence.Preferences;
import com.elritec.app.doctor.util.ToastUtil;

import java.util.ArrayList;

public class PraisesActivity extends BaseActivity {

    private ListView listView;
    private PraiserAdapter praiserAdapter;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diseases);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        init();

        // init must come first, because the callback writes into the adapter and the empty-notice
        // view it creates.
        client.doctorPraises(Preferences.getToken(prefs), userId, usersCallback);


    }

    private void init() {
        listView = (ListView)findViewById(R.id.list_view);
        praiserAdapter = new PraiserAdapter(this);
        listView.setAdapter(praiserAdapter);
        emptyText = (TextView)findViewById(R.id.empty_notice);
    }

    private UsersCallback usersCallback = new UsersCallback() {
        @Override
        protected void onSuccess(Users data) {
            assign(data.users);
        }

        @Override
        protected void onFailure(BaseException exception) {
            // On failure only the status-code toast appears; the list stays empty and the notice
            // keeps its layout state.
            ToastUtil.show(PraisesActivity.this, exception.getStatusCode());
        }
    };

    /**
     * A non-empty list replaces the adapter's data and hides the notice. An empty list shows the
     * notice and leaves the adapter untouched. A null list would throw on isEmpty.
     */
    private void assign(ArrayList<User> users) {
        if(!users.isEmpty()) {
            praiserAdapter.setData(users);
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText("暂无数据");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity, like back.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
}
