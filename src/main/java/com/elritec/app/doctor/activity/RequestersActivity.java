/*
 * Lists the pending friend requests stored by RequesterDAO, each row showing the requester's name
 * and verification message. Tapping a row accepts that request through client.requesterAccept;
 * on success the new friend is stored with UserDAO, the request is removed and the list reloaded.
 */
package com.elritec.app.doctor.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elritec.app.doctor.BaseException;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.callback.UserCallback;
import com.elritec.app.doctor.entity.Requester;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.persistence.Preferences;
import com.elritec.app.doctor.persistence.RequesterDAO;
import com.elritec.app.doctor.persistence.UserDAO;
import com.elritec.app.doctor.util.ToastUtil;

import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class RequestersActivity extends BaseActivity {

    /**
     * Same order as the adapter's rows, so a row position indexes the requester directly.
     */
    private ArrayList<Requester> requesters;
    private ListView listView;
    private ArrayAdapter<String> adapter;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requesters);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        init();
        assign();
    }

    private void init() {
        listView = (ListView) findViewById(R.id.list_view);
        // The adapter starts empty and holds only display strings. requesters keeps the matching
        // Requester objects, which is why the click handler looks them up by position.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is valid in requesters only because assign fills both lists together
                // and in the same order.
                Requester requester = requesters.get(position);
                RequestBody requestBody = new FormBody.Builder()
                        .add("token", Preferences.getToken(prefs))
                        .add("requester_id", String.valueOf(requester.id))
                        .build();
                // Each click gets its own callback bound to this requester, so a reply always
                // deletes the request that was tapped.
                client.requesterAccept(requestBody, acceptCallback(requester));
            }
        });
        emptyText = (TextView) findViewById(R.id.empty_notice);
    }

    /**
     * Reloads from storage every time, replacing both the requester list and the adapter rows. It
     * runs at start and again after each accepted request.
     */
    private void assign() {
        requesters = new RequesterDAO(this).findAll();
        adapter.clear();
        for (Requester requester : requesters) {
            // The name stands alone when there is no verification message; otherwise the message
            // follows on a second line, as in "name\nmessage".
            adapter.add(requester.nick_name + (TextUtils.isEmpty(requester.verify_message) ? "" : "\n" + requester.verify_message));
        }
        // The empty notice shows only when storage holds no requests.
        emptyText.setVisibility(requesters.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Bound to the accepted requester, whose stored request is removed once the server returns
     * the new friend.
     */
    private UserCallback acceptCallback(final Requester requester) {
        return new UserCallback() {
            @Override
            protected void onSuccess(User user) {
                // The returned user is marked as a friend before it is stored, so local lookups
                // see it as one.
                user.is_friend = true;
                new UserDAO(RequestersActivity.this).create(user);
                // The request is removed before assign runs, so the reload drops its row.
                new RequesterDAO(RequestersActivity.this).deleteRequesterById(requester.id);
                assign();
                Toast.makeText(RequestersActivity.this, "已添加", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onFailure(BaseException exception) {
                ToastUtil.show(RequestersActivity.this, exception.getStatusCode());
            }
        };
    }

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
