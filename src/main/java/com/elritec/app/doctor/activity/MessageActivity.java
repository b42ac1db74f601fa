/*
 * Shows one conversation: with the "user" extra a one-to-one chat, with the "group" extra a group
 * chat. Messages come from MessageDAO through MessageAdapter and are marked read each time the
 * screen resumes. For a group the toolbar offers the group settings. Tapping an avatar opens the
 * sender's page, a text or image offers forwarding, and a voice message plays its local file.
 */
package com.elritec.app.doctor.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.elritec.app.doctor.R;
import com.elritec.app.doctor.adapter.MessageAdapter;
import com.elritec.app.doctor.entity.Group;
import com.elritec.app.doctor.entity.Message;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.persistence.AudioDAO;
import com.elritec.app.doctor.persistence.MessageDAO;
import com.elritec.app.doctor.persistence.UserDAO;

import java.io.IOException;
import java.util.ArrayList;

public class MessageActivity extends BaseActivity {

    /**
     * Exactly one of user and group is expected to be non-null; MessageForwardActivity passes both
     * keys with one of them null.
     */
    private User user;
    private Group group;
    private MessageDAO messageDAO;
    private ListView listView;
    private MessageAdapter messageAdapter;

    private MessageAdapter.ButtonOnClickHandler handler = new MessageAdapter.ButtonOnClickHandler() {
        @Override
        public void avatarOnClick(Message message) {
            // if sender is doctor, start homepage activity
            if (message.sender.doctor != null) {
                startActivity(new Intent(MessageActivity.this, HomepageActivity.class).putExtra("user", message.sender));
            } else {
                startActivity(new Intent(MessageActivity.this, PatientActivity.class).putExtra("user", message.sender));
            }
        }

        @Override
        public void textOnClick(Message message) {
            showForwardDialog(message);
        }

        @Override
        public void imageOnClick(Message message) {
            showForwardDialog(message);
        }

        @Override
        public void audioOnClick(View view, Message message) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(message.body.audios.local);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
            new AudioDAO(MessageActivity.this).updateReadById(message.body.audios.id);
            message.body.audios.read = true;
            messageAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        user = getIntent().getParcelableExtra("user");
        group = getIntent().getParcelableExtra("group");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(user != null ? user.displayName() : group.name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        messageDAO = new MessageDAO(this);

        init();
    }

    private void init() {
        // The signed-in user's messages go on the right; a stand-in with only the id keeps the
        // adapter working when the own record is not stored.
        User me = new UserDAO(this).findById(userId);
        if (me == null) {
            me = new User();
            me.id = userId;
        }
        listView = (ListView) findViewById(R.id.list_view);
        messageAdapter = new MessageAdapter(this, me, handler);
        listView.setAdapter(messageAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        assign();
    }

    /**
     * Reloads the conversation and marks it read; the list stacks from the bottom, so the newest
     * message is in view.
     */
    private void assign() {
        ArrayList<Message> messages;
        if (user != null) {
            messages = messageDAO.findMessageByUserId(user.id);
            messageDAO.updateMessageReadStatusByUserId(user.id);
        } else {
            messages = messageDAO.findMessageByGroupId(group.id);
            messageDAO.updateMessageReadStatusByGroupId(group.id);
        }
        messageAdapter.setData(messages);
    }

    private void showForwardDialog(final Message message) {
        new AlertDialog.Builder(this)
                .setItems(new String[]{"转发"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<Message> messages = new ArrayList<>();
                        messages.add(message);
                        startActivity(new Intent(MessageActivity.this, MessageForwardActivity.class).putParcelableArrayListExtra("messages", messages));
                    }
                })
                .create()
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (group != null) {
            getMenuInflater().inflate(R.menu.menu_message, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_group:
                startActivity(new Intent(this, GroupActionActivity.class).putExtra("group", group));
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
