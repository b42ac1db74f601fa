/*
 * Lets the user tick members of a group and ask the server to remove them, one request per ticked
 * member. The group arrives as a Parcelable extra; members with id -1 or -2 are dropped from its
 * list before it is handed to MemberAdapter, so adapter positions and indices into group.members
 * stay the same. Row clicks toggle a checkbox and store the result in MemberAdapter's static
 * position-to-boolean map, which the delete menu action later reads. A successful removal clears
 * the stored members for the group and closes the screen.
 */
package com.elritec.app.doctor.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elritec.app.doctor.BaseException;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.adapter.MemberAdapter;
import com.elritec.app.doctor.callback.ErrorCallback;
import com.elritec.app.doctor.entity.Error;
import com.elritec.app.doctor.entity.Group;
import com.elritec.app.doctor.entity.Member;
import com.elritec.app.doctor.persistence.MemberDAO;
import com.elritec.app.doctor.persistence.Preferences;
import com.elritec.app.doctor.util.ToastUtil;

import java.util.Iterator;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class GroupMemberRemoveActivity extends BaseActivity {
    private Group group;
    private MemberDAO memberDAO;
    private MemberAdapter memberAdapter;
    private ListView listView;
    /**
     * Shared by every removal request the delete action sends. The first success deletes all
     * locally stored members of this group id and finishes the activity, whatever other requests
     * are still pending. A failure only shows a toast built from the status code.
     */
    private ErrorCallback removeCallback = new ErrorCallback() {
        @Override
        protected void onSuccess(Error error) {
            memberDAO.deleteByGroupId(group.id);
            finish();
        }

        @Override
        protected void onFailure(BaseException exception) {
            ToastUtil.show(GroupMemberRemoveActivity.this, exception.getStatusCode());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member_remove);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        memberDAO = new MemberDAO(getApplicationContext());
        group = getIntent().getParcelableExtra("group");
        Log.d("group--->", group +"");
        // An explicit Iterator is used because calling remove on the list inside a for-each loop
        // throws ConcurrentModificationException. The filtering must run before init() binds the
        // list, or the adapter positions would not match the indices the delete loop reads.
        for (Iterator<Member> iterator = group.members.iterator(); iterator.hasNext();) {
            Member member = iterator.next();
            if (member.id == -1 || member.id == -2) {
                iterator.remove();
            }
        }

        init();
    }

    private void init() {
        listView = (ListView)findViewById(R.id.list_view);
        // userId is the inherited field that the delete loop also compares member ids against.
        memberAdapter = new MemberAdapter(this, userId);
        listView.setAdapter(memberAdapter);
        memberAdapter.setData(group.members);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ViewHolder stored as the row's tag gives direct access to its checkbox. The
                // state after toggling is written to the static map under the row position, for
                // example a click on row 2 of an unticked row stores 2 -> true.
                MemberAdapter.ViewHolder holder = (MemberAdapter.ViewHolder)view.getTag();
                holder.checkBox.toggle();
                MemberAdapter.getIsSelected().put(position, holder.checkBox.isChecked());
                Log.d("item click", "position-->"+position);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_delete:
                // Walks group.members by index, relying on those indices matching the adapter
                // positions used as keys in the selection map. A ticked member whose id equals
                // userId is skipped, so the current user is never sent for removal.
                for (int i = 0; i < group.members.size(); i++) {
                    if (MemberAdapter.getIsSelected().get(i)) {
                        if (group.members.get(i).id != userId) {
                            RequestBody requestBody = new FormBody.Builder()
                                    .add("token", Preferences.getToken(prefs))
                                    .add("group_id", String.valueOf(group.id))
                                    .add("member_id", String.valueOf(group.members.get(i).id))
                                    .build();
                            // Each request is sent independently with the same callback, so
                            // several ticks produce several requests.
                            client.groupMemberRemove(requestBody, removeCallback);
                        }
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_delete, menu);
        return super.onCreateOptionsMenu(menu);
    }

}
