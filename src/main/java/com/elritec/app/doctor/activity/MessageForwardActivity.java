/*
 * Lets the user pick contacts and forward a list of messages passed in the intent, either straight
 * to one friend or to a newly created group. The activity's own user is always the first entry of
 * mSelectedUser, so the list's size is one more than the number of friends picked; the confirm
 * button reads that size to choose what to do. With one friend picked, each message is posted with
 * receiver type 1. With two or more, a group is created from all selected ids, and each message is
 * then posted to it with receiver type 2. A successful forward saves the message locally and opens
 * MessageActivity for that user or group.
 */
package com.elritec.app.doctor.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.app.widget.SideIndexBar;
import com.squareup.picasso.Picasso;
import com.elritec.app.doctor.BaseException;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.adapter.FriendSelectAdapter;
import com.elritec.app.doctor.callback.GroupCallback;
import com.elritec.app.doctor.callback.MessageCallback;
import com.elritec.app.doctor.entity.Group;
import com.elritec.app.doctor.entity.Message;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.persistence.GroupDAO;
import com.elritec.app.doctor.persistence.MessageDAO;
import com.elritec.app.doctor.persistence.Preferences;
import com.elritec.app.doctor.persistence.UserDAO;
import com.elritec.app.doctor.util.CharacterParser;
import com.elritec.app.doctor.util.CircleTransform;
import com.elritec.app.doctor.util.PinyinComparator;
import com.elritec.app.doctor.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class MessageForwardActivity extends BaseActivity {

    /**
     * Header rows placed above the friend list, holding at most the saved-groups entry; its size
     * is the offset between list positions and friend adapter positions.
     */
    private ArrayList<ListView.FixedViewInfo> fixedViewInfoList = new ArrayList<>();
    private PinyinComparator pinyinComparator;
    private ListView listView;
    private CharacterParser characterParser;
    private ArrayList<User> friends;
    private FriendSelectAdapter friendSelectAdapter;
    private TextView dialogText;
    private SideIndexBar sideIndexBar;
    private UserDAO userDAO;
    private GroupDAO groupDAO;
    private MessageDAO messageDAO;
    private ListView.FixedViewInfo groupFixedViewInfo;
    private View groupItemView;
    /**
     * Own user at index 0, then picked friends in the order they were checked; this order matches
     * the avatar views in friendSelectedLayout, shifted by one.
     */
    private LinkedList<User> mSelectedUser = new LinkedList<>();
    private LinearLayout friendSelectedLayout;
    private Button selectedButton;
    private User mine;
    private HeaderViewListAdapter headerViewListAdapter;

    private ArrayList<Group> groups;

    /**
     * Messages to forward, read from the "messages" intent extra; may be null, in which case the
     * confirm actions send nothing.
     */
    private ArrayList<Message> messages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_forword);

        toolbar = (Toolbar) findViewById(R.id
                .toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        userDAO = new UserDAO(getApplicationContext());
        mine = userDAO.findById(userId);
        // Seeding the selection with the own user makes size 1 mean "nothing picked" and puts the
        // own id into a new group's member list.
        mSelectedUser.add(mine);

        groupDAO = new GroupDAO(getApplicationContext());
        groups = groupDAO.findSavedGroup();

        messageDAO = new MessageDAO(getApplicationContext());

        messages = getIntent().getParcelableArrayListExtra("messages");

        init();
    }

    /**
     * Wires the list, the letter index bar and the confirm button, and adds the group header only
     * when saved groups exist.
     */
    private void init() {
        listView = (ListView) findViewById(R.id.list_view);
        // Starts empty; onResume supplies the friend data, so the list is filled on first display
        // and refreshed whenever the activity comes back.
        friendSelectAdapter = new FriendSelectAdapter(this, new ArrayList<Integer>());
        listView.setAdapter(friendSelectAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is a list position and includes the group header row when one is
                // shown; getItemAtPosition resolves it through the wrapping adapter.
                User user = (User) parent.getItemAtPosition(position);
                FriendSelectAdapter.ViewHolder holder = (FriendSelectAdapter.ViewHolder) view.getTag();
                holder.checkBox.toggle();
                boolean checked = holder.checkBox.isChecked();
                // The adapter's selection map is keyed by its own positions, which are the list
                // positions less the header rows shown above it.
                FriendSelectAdapter.getIsSelected().put(position - fixedViewInfoList.size(), checked);
                if (checked) {
                    // The contains checks keep the selection free of duplicates and avoid removing
                    // a user who is not in it.
                    if (!mSelectedUser.contains(user)) {
                        appendSelUser(user);
                    }
                } else {
                    if (mSelectedUser.contains(user)) {
                        rmSelUser(user);
                    }
                }
                updateSelectedCountView();
            }
        });

        characterParser = CharacterParser.getInstance();

        pinyinComparator = new PinyinComparator();

        dialogText = (TextView) findViewById(R.id.dialog);

        sideIndexBar = (SideIndexBar) findViewById(R.id.side_index_bar);
        sideIndexBar.setTextView(dialogText);

        sideIndexBar.setOnTouchingLetterChangedListener(new SideIndexBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // "*" jumps to the very top, including the group header; a letter jumps to its
                // first friend, shifted past any header rows.
                if ("*".equals(s)) {
                    listView.setSelection(0);
                } else {
                    int position = friendSelectAdapter.getPositionForSection(s.charAt(0));
                    // getPositionForSection gives -1 when no friend sorts under that letter, and
                    // the list then stays where it is.
                    if (position != -1) {
                        listView.setSelection(fixedViewInfoList.size() + position);
                    }
                }
            }
        });

        friendSelectedLayout = (LinearLayout) findViewById(R.id.linearLayoutSelected);
        selectedButton = (Button) findViewById(R.id.btn_selected);
        selectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final StringBuffer sb = new StringBuffer();
                // Size 1 means only the own user is selected, so there is nobody to send to.
                if (mSelectedUser.size() == 1) {
                    Toast.makeText(MessageForwardActivity.this, "请选择要转发的联系人", Toast.LENGTH_SHORT).show();
                } else if (mSelectedUser.size() == 2) {
                    new AlertDialog.Builder(MessageForwardActivity.this)
                            .setTitle("确定转发给" + mSelectedUser.get(1).displayName())
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (messages == null || messages.isEmpty()) return;
                                    for (Message message : messages) {
                                        RequestBody requestBody = new FormBody.Builder()
                                                .add("token", Preferences.getToken(prefs))
                                                .add("receiver_id", String.valueOf(mSelectedUser.get(1).id))
                                                .add("receiver_type", "1")
                                                .add("message_id", String.valueOf(message.id))
                                                .add("meta", JSON.toJSONString(message.meta))
                                                .build();
                                        // One request per message, each with its own callback
                                        // carrying the friend and a null group.
                                        client.messageForward(requestBody, messageCallback(mSelectedUser.get(1), null));
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            })
                            .create().show();
                } else {
                    // Two or more friends: every selected id, the own one included, is joined with
                    // commas; e.g. ids 5, 8 and 9 build "5,8,9," and the trailing comma is then
                    // deleted to give "5,8,9".
                    for (User user : mSelectedUser) {
                        sb.append(user.id).append(",");
                    }
                    sb.deleteCharAt(sb.lastIndexOf(","));
                    RequestBody requestBody = new FormBody.Builder()
                            .add("token", Preferences.getToken(prefs))
                            .add("member_ids", sb.toString())
                            .build();
                    // The forwarding itself happens only after groupCallback receives the created
                    // group.
                    client.groupCreate(requestBody, groupCallback);
                }
            }
        });

        // The group entry is a clickable header row and not a friend item; it hands the same
        // messages on to GroupsActivity.
        if (groups != null && !groups.isEmpty()) {
            groupFixedViewInfo = listView.new FixedViewInfo();
            groupItemView = LayoutInflater.from(this).inflate(R.layout.item_contacts_group, null);
            groupItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(MessageForwardActivity.this, GroupsActivity.class).putExtra("messages", messages));
                }
            });
            groupFixedViewInfo.view = groupItemView;
            fixedViewInfoList.add(groupFixedViewInfo);

            // The friend adapter is wrapped so the header list sits above it; the same
            // fixedViewInfoList instance is later edited by filterData.
            headerViewListAdapter = new HeaderViewListAdapter(fixedViewInfoList, null, friendSelectAdapter);
            listView.setAdapter(headerViewListAdapter);
        }
    }

    private GroupCallback groupCallback = new GroupCallback() {
        @Override
        protected void onSuccess(Group group) {
            // The new group is saved locally before the messages are sent to it; the result is
            // only logged.
            boolean result = groupDAO.create(group);
            Log.d("create", group.id + "--" + result);
            if (messages == null || messages.isEmpty()) return;
            for (Message message : messages) {
                RequestBody requestBody = new FormBody.Builder()
                        .add("token", Preferences.getToken(prefs))
                        .add("receiver_id", String.valueOf(group.id))
                        .add("receiver_type", "2")
                        .add("message_id", String.valueOf(message.id))
                        .add("meta", JSON.toJSONString(message.meta))
                        .build();
                client.messageForward(requestBody, messageCallback(null, group));
            }
        }

        @Override
        protected void onFailure(BaseException t) {
            ToastUtil.show(MessageForwardActivity.this, t.getStatusCode());
        }
    };

    /**
     * Builds a callback bound to one receiver; exactly one of user and group is non-null, and
     * MessageActivity receives both extras.
     */
    private MessageCallback messageCallback(final User user, final Group group) {
        return new MessageCallback() {
            @Override
            protected void onSuccess(Message message) {
                // The forwarded copy returned by the server is stored as already read, since the
                // sender wrote it.
                message.read = true;
                messageDAO.create(message);
                // Forwarding several messages, only the first success opens MessageActivity.
                if (isFinishing()) return;

                Intent intent = new Intent(MessageForwardActivity.this, MessageActivity.class);
                intent.putExtra("user", user);
                intent.putExtra("group", group);
                startActivity(intent);
                finish();
            }

            @Override
            protected void onFailure(BaseException t) {
                ToastUtil.show(MessageForwardActivity.this, t.getStatusCode());
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume; filterData also reads this field as its unfiltered source.
        friends = userDAO.findFriends(userId);
        friendSelectAdapter.setData(filledData(friends));
    }

    /**
     * Gives each friend a sort key from the first letter of the pinyin of its display name, then
     * sorts with PinyinComparator.
     */
    private ArrayList<User> filledData(ArrayList<User> friends) {
        ArrayList<User> mFriendList = new ArrayList<>();

        for (User user : friends) {
            String name = user.displayName();
            String pinyin = characterParser.getSpelling(name)
                    .substring(0, 1).toUpperCase(Locale.getDefault());
            // A pinyin starting with "zhang" gives "Z"; a first character that is not A–Z after
            // upper-casing, such as a digit, files the friend under "#".
            if (pinyin.matches("[A-Z]")) {
                user.sort = pinyin.toUpperCase(Locale.getDefault());
            } else {
                user.sort = "#";
            }
            mFriendList.add(user);
        }

        Collections.sort(mFriendList, pinyinComparator);
        return mFriendList;
    }

    public void onSearchSelected() {
        listView.setSelection(0);
    }

    private void appendSelUser(User user) {
        mSelectedUser.add(user);
        View v = createUserView(user);
        // The avatar is inserted before the layout's last child, so that trailing child always
        // stays at the end.
        friendSelectedLayout.addView(v, friendSelectedLayout.getChildCount() - 1);
    }

    private void rmSelUser(User user) {
        int idx = mSelectedUser.indexOf(user);
        mSelectedUser.remove(idx);
        // The own user at index 0 has no view in the layout, so the view of the friend at
        // selection index idx is at idx - 1; e.g. with [own, A, B], removing B (idx 2) removes
        // child 1.
        friendSelectedLayout.removeViewAt(idx - 1);
    }

    private View createUserView(User user) {
        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.
                LayoutParams(70, 70);

        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layoutParams.setMargins(10, 0, 0, 0);
        imageView.setLayoutParams(layoutParams);
        Picasso.with(this)
                .load(user.header_image_url)
                .error(R.drawable.ic_avatar_default)
                .transform(new CircleTransform())
                .into(imageView);
        return imageView;
    }

    private void updateSelectedCountView() {
        // The count includes the own user, so picking one friend shows 2.
        selectedButton.setText("确定(" + mSelectedUser.size() + ")");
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_forword_search, menu);

        // The SearchView is built in code and attached as the collapsible action view of the
        // menu's search item.
        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        MenuItem item = menu.findItem(R.id.menu_search);
        MenuItemCompat.setShowAsAction(item,
                MenuItemCompat.SHOW_AS_ACTION_IF_ROOM |
                        MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(item, searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering runs on every keystroke; returning false from both methods leaves the
                // SearchView's default handling in place.
                filterData(newText);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * An empty query restores every friend and the group header; any other text hides the header
     * and keeps friends whose display name contains the text or whose pinyin starts with it.
     */
    private void filterData(String filterStr) {
        ArrayList<User> filterDataList = new ArrayList<>();
        if (TextUtils.isEmpty(filterStr)) {
            // This reuses the friends list itself, so the sort below reorders that stored list in
            // place.
            filterDataList = friends;
            if (groupFixedViewInfo != null && !fixedViewInfoList.contains(groupFixedViewInfo)) {
                fixedViewInfoList.add(groupFixedViewInfo);
            }
        } else {
            filterDataList.clear();
            if (fixedViewInfoList.contains(groupFixedViewInfo)) {
                fixedViewInfoList.remove(groupFixedViewInfo);
            }
            for (User user : friends) {
                String name = user.displayName();
                if (name.contains(filterStr) ||
                        characterParser.getSpelling(name).startsWith(filterStr)) {
                    filterDataList.add(user);
                }
            }
        }
        // Both branches are sorted, so search results keep the same letter order as the full list.
        Collections.sort(filterDataList, pinyinComparator);
        friendSelectAdapter.setData(filterDataList);
    }
}
