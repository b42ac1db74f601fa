/*
 * Shows the signed-in user's friends as an alphabetically indexed list, with optional group and
 * pending-requests header rows, a letter side bar and in-place search. onCreate loads requesters,
 * init() builds the header rows and wraps FriendAdapter in a HeaderViewListAdapter, and assign()
 * loads friends, tags each with a pinyin initial in filledData and sorts them. The side bar and
 * the search box both work on that shared state: the letter jump offsets adapter positions by the
 * header count, and filterData hides or restores headers while narrowing the list. Tapping a row
 * opens MessageActivity, while the adapter's message handler opens the friend's profile page.
 */
package com.elritec.app.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.widget.SideIndexBar;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.adapter.FriendAdapter;
import com.elritec.app.doctor.entity.Group;
import com.elritec.app.doctor.entity.Requester;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.persistence.GroupDAO;
import com.elritec.app.doctor.persistence.RequesterDAO;
import com.elritec.app.doctor.persistence.UserDAO;
import com.elritec.app.doctor.util.CharacterParser;
import com.elritec.app.doctor.util.PinyinComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class FriendsActivity extends BaseActivity {

    private UserDAO userDAO;
    /**
     * Filled in assign(); filterData reads it as the unfiltered source and, for empty queries,
     * hands this same list object to the adapter.
     */
    private ArrayList<User> friends;
    private RequesterDAO requesterDAO;
    private ArrayList<Requester> requesters;
    private GroupDAO groupDAO;
    private ArrayList<Group> groups;

    /**
     * Header rows given to the HeaderViewListAdapter; its size is the offset between ListView
     * positions and friendAdapter positions, and filterData adds or removes entries here to show
     * or hide headers while searching.
     */
    private ArrayList<ListView.FixedViewInfo> fixedViewInfoList = new ArrayList<>();
    /**
     * Built in init() when there are groups; filterData's null checks keep it out of the header
     * list while it is null.
     */
    private ListView.FixedViewInfo groupFixedViewInfo;
    private View groupItemView;
    private TextView groupNumText;
    private ListView.FixedViewInfo requesterFixedViewInfo;
    private View requesterItemView;
    private TextView requesterNumText;

    private HeaderViewListAdapter headerViewListAdapter;

    private ListView listView;
    private SideIndexBar sideIndexBar;
    private TextView dialogText;
    private TextView emptyText;
    private PinyinComparator pinyinComparator;
    private CharacterParser characterParser;
    private FriendAdapter friendAdapter;
    /**
     * Passed to FriendAdapter in init(); a user with a doctor record opens HomepageActivity,
     * anyone else PatientActivity, both receiving the User as the "user" extra.
     */
    private FriendAdapter.MessageOnClickHandler handler = new FriendAdapter.MessageOnClickHandler() {
        @Override
        public void onClickMessage(User user) {
            // if user is doctor, start homepage activity
            if (user.doctor != null) {
                startActivity(new Intent(FriendsActivity.this, HomepageActivity.class).putExtra("user", user));
            } else {
                startActivity(new Intent(FriendsActivity.this, PatientActivity.class).putExtra("user", user));
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 汉字转换成拼音的类
        characterParser = CharacterParser.getInstance();
        // 根据拼音来排列ListView里面的数据类
        pinyinComparator = new PinyinComparator();

        // 用户
        userDAO = new UserDAO(getApplicationContext());

        // 好友请求者
        requesterDAO = new RequesterDAO(getApplicationContext());
        // Read before init() runs, because init() decides from this list whether the requester
        // header row exists at all.
        requesters = requesterDAO.findAll();

        // 群聊
        groupDAO = new GroupDAO(getApplicationContext());
        groups = groupDAO.findAll();

        init();
    }

    private void init() {
        listView = (ListView) findViewById(R.id.list_view);
        friendAdapter = new FriendAdapter(this, handler);
        listView.setAdapter(friendAdapter);

        emptyText = (TextView) findViewById(R.id.empty_notice);

        // Starts each init() from an empty header list so header rows are not duplicated.
        fixedViewInfoList.clear();

        // 群聊
        if (groups != null && !groups.isEmpty()) {
            groupFixedViewInfo = listView.new FixedViewInfo();
            groupItemView = LayoutInflater.from(this).inflate(R.layout.item_contacts_group, null);
            groupNumText = (TextView) groupItemView.findViewById(R.id.group_count);
            groupNumText.setText(String.valueOf(groups.size()));
            groupItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(FriendsActivity.this, GroupsActivity.class));
                }
            });
            groupFixedViewInfo.view = groupItemView;
            fixedViewInfoList.add(groupFixedViewInfo);
        }

        // 好友请求
        if (requesters != null && !requesters.isEmpty()) {
            requesterFixedViewInfo = listView.new FixedViewInfo();
            requesterItemView = LayoutInflater.from(this).inflate(R.layout.item_contacts_requester, null);
            requesterNumText = (TextView) requesterItemView.findViewById(R.id.requester_count);
            requesterNumText.setText(String.valueOf(requesters.size()));
            requesterItemView.findViewById(R.id.requester_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(FriendsActivity.this, RequestersActivity.class));
                }
            });
            requesterFixedViewInfo.view = requesterItemView;
            fixedViewInfoList.add(requesterFixedViewInfo);
        }

        // Wraps friendAdapter so the header rows sit above the friends; no footers are passed.
        headerViewListAdapter = new HeaderViewListAdapter(fixedViewInfoList, null, friendAdapter);
        listView.setAdapter(headerViewListAdapter);

        sideIndexBar = (SideIndexBar) findViewById(R.id.side_index_bar);
        dialogText = (TextView) findViewById(R.id.dialog);
        sideIndexBar.setTextView(dialogText);

        //设置右侧SideIndexBar触摸监听
        sideIndexBar.setOnTouchingLetterChangedListener(new SideIndexBar.OnTouchingLetterChangedListener() {
            
            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                if ("*".equals(s)) {// 如果是点到*, 跳到顶部
                    // Position 0 is the first header when one exists, so "*" shows the requester
                    // row too.
                    listView.setSelection(0);
                } else {
                    // The adapter gives the first position of that letter's section, or -1 when no
                    // friend has it; the header count is added because ListView positions include
                    // headers. Example: one requester header and the first "L" friend at adapter
                    // position 5 selects list row 6.
                    int position = friendAdapter.getPositionForSection(s.charAt(0));
                    if (position != -1) {
                        listView.setSelection(fixedViewInfoList.size() + position);
                    }
                }

            }
        });

        assign();
    }

    private void assign() {
        // With no friends the empty notice and its icon are shown instead, and no item click
        // listener is set.
        friends = userDAO.findFriends(userId);
        if (!friends.isEmpty()) {
            friendAdapter.setData(filledData(friends));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItemAtPosition goes through the HeaderViewListAdapter, so position
                    // already counts the header rows.
                    User user = (User) parent.getItemAtPosition(position);
                    startActivity(new Intent(FriendsActivity.this, MessageActivity.class).putExtra("user", user));
                }
            });
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText("您还没有好友");
            emptyText.setCompoundDrawablePadding(8);
            emptyText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_empty_friend, 0, 0);
        }
    }

    /**
     * Tags each friend with an index letter and returns a new list sorted by PinyinComparator; the
     * User objects are shared with the input list, so their sort field changes there too. Example:
     * a name whose pinyin starts with "w" gets "W", one starting with a digit or symbol gets "#".
     */
    private ArrayList<User> filledData(ArrayList<User> friends) {
        ArrayList<User> orderFriends = new ArrayList<>();
        for (User friend : friends) {
            String name = friend.displayName();
            //汉字转换成拼音
            String pinyin = characterParser.getSpelling(name);
            String sortString = pinyin.substring(0, 1).toUpperCase(Locale.getDefault());

            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                friend.sort = sortString.toUpperCase(Locale.getDefault());
            } else {
                friend.sort = "#";
            }
            orderFriends.add(friend);
        }
        // 使用旧的归并排序实现
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        Collections.sort(orderFriends, pinyinComparator);
        return orderFriends;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_user_search:
                // This toolbar action opens a separate search screen, while the menu_search action
                // view built below filters this list in place.
                startActivity(new Intent(this, UserSearchActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_user_search, menu);

        MenuItem item = menu.findItem(R.id.menu_search);

        SearchView searchView = (SearchView) item.getActionView();
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(item, searchView);

        // 监听内容
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering runs on every keystroke; returning false leaves the SearchView's
                // default handling in place.
                filterData(newText);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Empty text restores the full friends list and the header rows; other text hides the headers
     * and keeps friends whose display name contains the text or whose pinyin starts with it, so
     * "zh" matches a name with pinyin "zhangsan". The result is re-sorted, which for empty text
     * sorts the friends list itself since it is the same object.
     */
    private void filterData(String filterStr) {
        ArrayList<User> filterDataList = new ArrayList<>();
        if (TextUtils.isEmpty(filterStr)) {
            filterDataList = friends;
            if (groupFixedViewInfo != null && !fixedViewInfoList.contains(groupFixedViewInfo)) {
                fixedViewInfoList.add(groupFixedViewInfo);
            }
            if (requesterFixedViewInfo != null && !fixedViewInfoList.contains(requesterFixedViewInfo)) {
                fixedViewInfoList.add(requesterFixedViewInfo);
            }
        } else {
            filterDataList.clear();
            // Removing headers while searching leaves only matching rows, and the side bar offset
            // fixedViewInfoList.size() drops to zero.
            if (fixedViewInfoList.contains(groupFixedViewInfo)) {
                fixedViewInfoList.remove(groupFixedViewInfo);
            }
            if (fixedViewInfoList.contains(requesterFixedViewInfo)) {
                fixedViewInfoList.remove(requesterFixedViewInfo);
            }
            //filter content
            for (User friend : friends) {
                String name = friend.displayName();
                if (name.contains(filterStr) || characterParser.getSpelling(name).startsWith(filterStr)) {
                    filterDataList.add(friend);
                }
            }
        }
        // sort by pinyin
        Collections.sort(filterDataList, pinyinComparator);
        friendAdapter.setData(filterDataList);
    }
}
