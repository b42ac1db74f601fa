/*
 * Lists groups and either opens a group's message screen or forwards messages into it. On every
 * resume, saved groups are read from the local database on a background task; if none are found,
 * they are fetched from the server, each one is stored, and the list is filled. A tap with no
 * "messages" extra opens MessageActivity for the group. With messages present, it sends one
 * forward request per message and opens the group once a forward succeeds. A long press offers a
 * dialog whose choice sends a request with saved set to "0" and, on success, marks the group as
 * not saved locally.
 */
package com.elritec.app.doctor.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.elritec.app.doctor.BaseException;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.adapter.GroupAdapter;
import com.elritec.app.doctor.callback.ErrorCallback;
import com.elritec.app.doctor.callback.GroupsCallback;
import com.elritec.app.doctor.callback.MessageCallback;
import com.elritec.app.doctor.entity.Error;
import com.elritec.app.doctor.entity.Group;
import com.elritec.app.doctor.entity.Groups;
import com.elritec.app.doctor.entity.Message;
import com.elritec.app.doctor.persistence.GroupDAO;
import com.elritec.app.doctor.persistence.MessageDAO;
import com.elritec.app.doctor.persistence.Preferences;
import com.elritec.app.doctor.util.ToastUtil;

import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class GroupsActivity extends BaseActivity {
    private GroupDAO groupDAO;
    private MessageDAO messageDAO;
    private ListView listView;
    private GroupAdapter groupAdapter;
    /**
     * Messages to forward, taken from the launching intent. Null or empty means a tap only opens
     * the group.
     */
    private ArrayList<Message> messages;
    /**
     * Used only when the local database holds no saved groups. Each group returned by the server
     * is written through groupDAO.create before being shown, so the next resume finds them
     * locally.
     */
    private GroupsCallback groupsCallback = new GroupsCallback() {
        @Override
        protected void onSuccess(Groups groups) {
            for (Group group : groups.groups) {
                groupDAO.create(group);
            }
            groupAdapter.setData(groups.groups);
        }

        @Override
        protected void onFailure(BaseException exception) {
            ToastUtil.show(getApplicationContext(), exception.getStatusCode());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        groupDAO = new GroupDAO(getApplicationContext());
        messageDAO = new MessageDAO(getApplicationContext());
        messages = getIntent().getParcelableArrayListExtra("messages");
        init();
    }

    private void init() {
        listView = (ListView)findViewById(R.id.list_view);
        groupAdapter = new GroupAdapter(this);
        listView.setAdapter(groupAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Group group = (Group) parent.getItemAtPosition(position);
                // Both null and empty count as nothing to forward, so the group's message screen
                // opens straight away and this activity finishes.
                if (messages == null || messages.isEmpty()) {
                    Intent intent = new Intent(GroupsActivity.this, MessageActivity.class);
                    intent.putExtra("group", group);
                    startActivity(intent);
                    finish();
                } else {
                    // Sends one forward request per message to the tapped group. The message's
                    // meta is serialised to a JSON string with fastjson. Every request gets its
                    // own callback bound to this group, so each successful forward tries to open
                    // the same group.
                    for (Message message : messages) {
                        RequestBody requestBody = new FormBody.Builder()
                                .add("token", Preferences.getToken(prefs))
                                .add("receiver_id", String.valueOf(group.id))
                                .add("receiver_type", "2")
                                .add("message_id", String.valueOf(message.id))
                                .add("meta", JSON.toJSONString(message.meta))
                                .build();
                        client.messageForward(requestBody, messageCallback(group));
                    }
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final Group group = (Group)parent.getItemAtPosition(position);
                new AlertDialog.Builder(GroupsActivity.this)
                        .setItems(R.array.item_remove, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any item chosen from the R.array.item_remove dialog sends the
                                // same request. Unlike the other requests here, it takes the token
                                // from the inherited token field rather than from Preferences.
                                RequestBody requestBody  = new FormBody.Builder()
                                        .add("token", token)
                                        .add("group_id", String.valueOf(group.id))
                                        .add("saved", "0")
                                        .build();
                                client.groupSave(requestBody, deleteCallback(group));
                            }
                        })
                        .create()
                        .show();
                return true;
            }
        });
    }

    /**
     * Builds a callback tied to one group. On success the returned message is marked read and
     * stored locally, then MessageActivity opens for that group and this activity finishes. With
     * several messages, the first success does this; later ones only store their message.
     */
    private MessageCallback messageCallback(final Group group) {
        return new MessageCallback() {
            @Override
            protected void onSuccess(Message message) {
                message.read = true;
                messageDAO.create(message);
                if (isFinishing()) return;
                Intent intent = new Intent(GroupsActivity.this, MessageActivity.class);
                intent.putExtra("group", group);
                startActivity(intent);
                finish();
            }

            @Override
            protected void onFailure(BaseException exception) {
                ToastUtil.show(GroupsActivity.this, exception.getStatusCode());
            }
        };
    }

    /**
     * On success only the local saved flag is cleared. The list already shown is not rebuilt here;
     * it is rebuilt by the next resume through LoadGroupTask.
     */
    private ErrorCallback deleteCallback(final Group group) {
        return new ErrorCallback() {
            @Override
            protected void onSuccess(Error error) {
                groupDAO.updateSavedByGroupId(group.id, false);
            }

            @Override
            protected void onFailure(BaseException exception) {
                ToastUtil.show(GroupsActivity.this, exception.getStatusCode());
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just on first creation, so returning to this screen reloads
        // groups from the database.
        new LoadGroupTask().execute();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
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

    /** 从本地数据库加载群组 */
    private class LoadGroupTask extends AsyncTask<Void, Void, ArrayList<Group>> {
        @Override
        protected ArrayList<Group> doInBackground(Void... params) {
            return groupDAO.findSavedGroup();
        }

        @Override
        protected void onPostExecute(ArrayList<Group> groups) {
            super.onPostExecute(groups);
            // onPostExecute runs on the main thread, so the adapter can be updated here. A null or
            // empty result falls back to fetching from the server through groupsCallback.
            if (groups != null && groups.size() > 0) {
                groupAdapter.setData(groups);
            } else {
                client.groups(Preferences.getToken(prefs), groupsCallback);
            }
        }
    }
}
