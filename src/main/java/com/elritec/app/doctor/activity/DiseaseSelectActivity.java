/*
 * Adds members to a group. onCreate reads the "group_id" extra and loads the stored group; the
 * doctor friends are listed through FriendSelectAdapter with the current members ticked and
 * locked. Tapping a row toggles it, and the confirm button sends the newly ticked ids to the
 * server; groupCallback stores the returned group and closes the screen.
 */
package com.elritec.app.doctor.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.elritec.app.doctor.BaseException;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.adapter.FriendSelectAdapter;
import com.elritec.app.doctor.callback.GroupCallback;
import com.elritec.app.doctor.entity.Group;
import com.elritec.app.doctor.entity.Member;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.persistence.GroupDAO;
import com.elritec.app.doctor.persistence.Preferences;
import com.elritec.app.doctor.persistence.UserDAO;
import com.elritec.app.doctor.util.CharacterParser;
import com.elritec.app.doctor.util.PinyinComparator;
import com.elritec.app.doctor.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class DiseaseSelectActivity extends BaseActivity {

    private int groupId;
    /**
     * Ids of the group's current members; their rows start ticked and cannot be unticked.
     */
    private ArrayList<Integer> memberIds = new ArrayList<>();
    /**
     * Sorted friends in adapter order, so index i matches key i of FriendSelectAdapter's map.
     */
    private ArrayList<User> friends;
    private ListView listView;
    private FriendSelectAdapter friendSelectAdapter;
    private Button selectedButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disease_select);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        groupId = getIntent().getIntExtra("group_id", 0);
        Group group = new GroupDAO(this).findById(groupId);
        if (group != null && group.members != null) {
            for (Member member : group.members) {
                memberIds.add(member.id);
            }
        }

        init();
        assign();
    }

    private void init() {
        listView = (ListView) findViewById(R.id.list_view);
        friendSelectAdapter = new FriendSelectAdapter(this, memberIds);
        listView.setAdapter(friendSelectAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                User friend = (User) parent.getItemAtPosition(position);
                // Members already in the group stay ticked.
                if (memberIds.contains(friend.id)) {
                    return;
                }
                FriendSelectAdapter.ViewHolder holder = (FriendSelectAdapter.ViewHolder) view.getTag();
                holder.checkBox.toggle();
                FriendSelectAdapter.getIsSelected().put(position, holder.checkBox.isChecked());
            }
        });

        selectedButton = (Button) findViewById(R.id.btn_selected);
        selectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only newly ticked friends are sent, e.g. "5,8".
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < friends.size(); i++) {
                    int fid = friends.get(i).id;
                    if (FriendSelectAdapter.getIsSelected().get(i) && !memberIds.contains(fid)) {
                        sb.append(sb.length() > 0 ? "," : "").append(fid);
                    }
                }
                if (sb.length() == 0) {
                    Toast.makeText(DiseaseSelectActivity.this, "请选择联系人", Toast.LENGTH_SHORT).show();
                    return;
                }
                RequestBody requestBody = new FormBody.Builder()
                        .add("token", Preferences.getToken(prefs))
                        .add("group_id", String.valueOf(groupId))
                        .add("member_ids", sb.toString())
                        .build();
                client.groupMemberAdd(requestBody, groupCallback);
            }
        });
    }

    private void assign() {
        friends = filledData(new UserDAO(this).findFriends(userId));
        friendSelectAdapter.setData(friends);
    }

    /**
     * Gives each friend a sort letter from the pinyin of its display name ("#" when it is not
     * A-Z), then sorts with PinyinComparator.
     */
    private ArrayList<User> filledData(ArrayList<User> users) {
        CharacterParser characterParser = CharacterParser.getInstance();
        for (User user : users) {
            String pinyin = characterParser.getSpelling(user.displayName())
                    .substring(0, 1).toUpperCase(Locale.getDefault());
            user.sort = pinyin.matches("[A-Z]") ? pinyin : "#";
        }
        Collections.sort(users, new PinyinComparator());
        return users;
    }

    private GroupCallback groupCallback = new GroupCallback() {
        @Override
        protected void onSuccess(Group group) {
            new GroupDAO(DiseaseSelectActivity.this).create(group);
            finish();
        }

        @Override
        protected void onFailure(BaseException exception) {
            ToastUtil.show(DiseaseSelectActivity.this, exception.getStatusCode());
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
