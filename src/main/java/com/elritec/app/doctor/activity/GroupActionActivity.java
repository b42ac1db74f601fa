/*
 * Lets a user manage one group chat: view, add and remove members, rename it, toggle message
 * notices and saving to contacts, and leave it. It starts from the Group passed in the intent,
 * requests the current profile from the server, and redraws through assign() when that arrives.
 * Every change is a form-encoded request built from the stored token and the group id; the
 * matching callback updates the in-memory Group and GroupDAO only after the server succeeds, and
 * any failure shows a toast with the status code. Leaving also deletes the group's stored messages
 * before the screen closes.
 */
package com.elritec.app.doctor.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.app.widget.FixedGridView;
import com.elritec.app.doctor.BaseException;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.adapter.MemberActionAdapter;
import com.elritec.app.doctor.callback.ErrorCallback;
import com.elritec.app.doctor.callback.GroupCallback;
import com.elritec.app.doctor.entity.Error;
import com.elritec.app.doctor.entity.Group;
import com.elritec.app.doctor.entity.Member;
import com.elritec.app.doctor.persistence.GroupDAO;
import com.elritec.app.doctor.persistence.MemberDAO;
import com.elritec.app.doctor.persistence.MessageDAO;
import com.elritec.app.doctor.persistence.Preferences;
import com.elritec.app.doctor.persistence.UserDAO;
import com.elritec.app.doctor.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class GroupActionActivity extends BaseActivity {

    private FixedGridView gridView;
    private MemberActionAdapter memberActionAdapter;

    private TextView renameGroupText;
    private Switch msgNoticeSwitch;
    private Switch groupSaveSwitch;
    private Button exitButton;

    private TextView qrcodeText;

    private UserDAO userDAO;
    /**
     * Read by every callback and listener at the moment it fires; it starts as the "group" intent
     * extra and is replaced by the server profile in groupCallback, so handlers always act on
     * whichever Group is current.
     */
    private Group group;
    private GroupDAO groupDAO;
    private MemberDAO memberDAO;

    private MessageDAO messageDAO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_action);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        group = getIntent().getParcelableExtra("group");
        userDAO = new UserDAO(getApplicationContext());
        groupDAO = new GroupDAO(getApplicationContext());
        memberDAO = new MemberDAO(getApplicationContext());

        messageDAO = new MessageDAO(getApplicationContext());

        init();
    }

    /**
     * Handles the profile request sent in init(); as a field initializer it already exists when
     * onCreate calls init(). On success the fresh Group replaces the field, is written through
     * GroupDAO.create, and assign() redraws the screen from it; on failure the intent copy stays
     * on screen.
     */
    private GroupCallback groupCallback = new GroupCallback() {
        @Override
        protected void onSuccess(Group group) {
            GroupActionActivity.this.group = group;
            groupDAO.create(group);
            assign();
        }

        @Override
        protected void onFailure(BaseException exception) {
            ToastUtil.show(GroupActionActivity.this, exception.getStatusCode());
        }
    };

    private void init() {

        gridView = (FixedGridView) findViewById(R.id.grid_view);
        memberActionAdapter = new MemberActionAdapter(this);
        gridView.setAdapter(memberActionAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Member member = (Member) parent.getItemAtPosition(position);
                // Ids -1 and -2 are the placeholder cells assign() appends: -1 opens
                // DiseaseSelectActivity with the group id, -2 opens GroupMemberRemoveActivity with
                // the whole group. Real members are looked up by id in UserDAO and opened as a
                // doctor homepage or a patient page depending on member.doctor.
                if (member.id == -1) {
                    startActivity(new Intent(GroupActionActivity.this, DiseaseSelectActivity.class).putExtra("group_id", group.id));
                } else if (member.id == -2) {
                    startActivity(new Intent(GroupActionActivity.this, GroupMemberRemoveActivity.class).putExtra("group", group));
                } else {
                    // if user is doctor, start homepage activity
                    if (member.doctor != null) {
                        startActivity(new Intent(GroupActionActivity.this, HomepageActivity.class).putExtra("user", userDAO.findById(member.id)));
                    } else {
                        startActivity(new Intent(GroupActionActivity.this, PatientActivity.class).putExtra("user", userDAO.findById(member.id)));
                    }
                }

            }
        });

        renameGroupText = (TextView) findViewById(R.id.rename_group);
        renameGroupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = LayoutInflater.from(GroupActionActivity.this);
                View textEntryView = inflater.inflate(R.layout.alert_dialog, null);
                final EditText editText = (EditText) textEntryView.findViewById(R.id.edit_text);
                new AlertDialog.Builder(GroupActionActivity.this)
                        .setTitle("重命名群聊名称")
                        .setView(textEntryView)
                        .setPositiveButton(R.string.send,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // An empty name only marks the field with an error and
                                        // sends nothing; otherwise the request carries token,
                                        // group id and the new name, and renameCallback applies
                                        // the name locally once the server accepts it.
                                        if (TextUtils.isEmpty(editText.getText())) {
                                            editText.setError("群聊名称不能为空");
                                        } else {
                                            String groupName = editText.getText().toString();
                                            RequestBody body = new FormBody.Builder()
                                                    .add("token", Preferences.getToken(prefs))
                                                    .add("group_id", String.valueOf(group.id))
                                                    .add("name", groupName)
                                                    .build();
                                            client.groupRename(body, renameCallback(groupName));
                                        }
                                    }
                                }
                        ).setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                ).create().show();
            }
        });

        msgNoticeSwitch = (Switch) findViewById(R.id.msg_notice_switch);
        groupSaveSwitch = (Switch) findViewById(R.id.save_group_switch);
        exitButton = (Button) findViewById(R.id.delete_and_exit_btn);

        // The profile request goes out before assign() runs, so the screen first shows the
        // intent's Group and is redrawn when groupCallback succeeds.
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Preferences.getToken(prefs));
        params.put("group_id", String.valueOf(group.id));
        client.groupProfile(params, groupCallback);

        assign();
    }

    private void assign() {

        // members of group
        if (group.members != null) {
            // Placeholders are appended to group.members itself, not a copy. The add cell (-1) is
            // always added; the remove cell (-2) only when the signed-in user created the group.
            // Example: three members viewed by the creator give five cells.
            ArrayList<Member> members = group.members;
            Member addPlaceholder = new Member();
            addPlaceholder.id = -1;
            members.add(addPlaceholder);
            if (group.creator_id == userId) {
                Member removePlaceholder = new Member();
                removePlaceholder.id = -2;
                members.add(removePlaceholder);
            }
            memberActionAdapter.setData(members);
        }

        // groupname
        renameGroupText.setText(group.name);

        // 群消息通知
        // The earlier listener is removed first, so a redraw from the server profile sends nothing.
        msgNoticeSwitch.setOnCheckedChangeListener(null);
        msgNoticeSwitch.setChecked(group.can_push_message);
        msgNoticeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The request sends what the switch now shows as 0 or 1: unchecked sends "0", and
                // canPushCallback(false) stores false once the server answers.
                RequestBody body = new FormBody.Builder()
                        .add("token", Preferences.getToken(prefs))
                        .add("group_id", String.valueOf(group.id))
                        .add("can_push_message", String.valueOf(isChecked ? 1 : 0))
                        .build();
                client.groupMessagePush(body, canPushCallback(isChecked));
            }
        });

        // 保存到通讯录
        groupSaveSwitch.setOnCheckedChangeListener(null);
        groupSaveSwitch.setChecked(group.saved);
        groupSaveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same pattern as the notice switch: checked sends "1", and savedCallback(true)
                // records it after success.
                RequestBody body = new FormBody.Builder()
                        .add("token", Preferences.getToken(prefs))
                        .add("group_id", String.valueOf(group.id))
                        .add("saved", String.valueOf(isChecked ? 1 : 0))
                        .build();
                client.groupSave(body, savedCallback(isChecked));
            }
        });

        // 删除并退出群聊
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(GroupActionActivity.this)
                        .setTitle("确定会删除该群组相关的所有记录")
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Sent only after the user confirms; local records are
                                        // removed in exitCallback, not here.
                                        RequestBody body = new FormBody.Builder()
                                                .add("token", Preferences.getToken(prefs))
                                                .add("group_id", String.valueOf(group.id))
                                                .build();
                                        client.groupExit(body, exitCallback);
                                    }
                                }
                        ).setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                ).create().show();
            }
        });
    }

    /**
     * Builds a callback bound to the value to store; the flag in memory and in GroupDAO changes
     * only on success, while a failure leaves both as they were.
     */
    private ErrorCallback canPushCallback(final boolean can_push_message) {
        return new ErrorCallback() {
            @Override
            protected void onSuccess(Error error) {
                group.can_push_message = can_push_message;
                groupDAO.updatePushByGroupId(group.id, can_push_message);
            }

            @Override
            protected void onFailure(BaseException exception) {
                ToastUtil.show(GroupActionActivity.this, exception.getStatusCode());
            }
        };
    }

    private ErrorCallback savedCallback(final boolean saved) {
        return new ErrorCallback() {
            @Override
            protected void onSuccess(Error error) {
                group.saved = saved;
                groupDAO.updateSavedByGroupId(group.id, saved);
            }

            @Override
            protected void onFailure(BaseException exception) {
                ToastUtil.show(GroupActionActivity.this, exception.getStatusCode());
            }
        };
    }

    /**
     * On success the new name goes to memory, GroupDAO and the label in that order; nothing
     * changes on screen before the server accepts it.
     */
    private ErrorCallback renameCallback(final String name) {
        return new ErrorCallback() {
            @Override
            protected void onSuccess(Error error) {
                group.name = name;
                groupDAO.updateNameByGroupId(group.id, name);
                renameGroupText.setText(name);
            }

            @Override
            protected void onFailure(BaseException exception) {
                ToastUtil.show(GroupActionActivity.this, exception.getStatusCode());
            }
        };
    }

    /**
     * After the server confirms the exit, the group row and all messages with its id are deleted
     * locally and the screen closes; on failure nothing local is removed.
     */
    private ErrorCallback exitCallback = new ErrorCallback() {
        @Override
        protected void onSuccess(Error error) {
            groupDAO.deleteById(group.id);
            //删除该群相关记录
            messageDAO.deleteMessageByGroupId(group.id);
            finish();
        }

        @Override
        protected void onFailure(BaseException exception) {
            ToastUtil.show(GroupActionActivity.this, exception.getStatusCode());
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation only closes this screen; every item still falls through to the
            // superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
