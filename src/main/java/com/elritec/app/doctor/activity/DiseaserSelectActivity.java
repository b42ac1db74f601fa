/*
 * Lets the user pick several patients from the locally stored list of unassigned patients and
 * returns the picks to the caller. The caller's current picks arrive in the "selected_users"
 * extra. onCreate builds the list, letter index bar and avatar strip, and onResume reloads
 * patients from UserDAO, gives each a sort letter and sorts them. Row taps keep three things in
 * step: the adapter's per-position checked map, mSelectedUser with its avatar views, and
 * selectedUsers, which every adapter is built with. The confirm button returns mSelectedUser as
 * "selected_user" with RESULT_OK.
 */
package com.elritec.app.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.widget.SideIndexBar;
import com.squareup.picasso.Picasso;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.adapter.PatientDiseaseSelectAdapter;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.persistence.UserDAO;
import com.elritec.app.doctor.util.CharacterParser;
import com.elritec.app.doctor.util.CircleTransform;
import com.elritec.app.doctor.util.PinyinComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

public class DiseaserSelectActivity extends BaseActivity{

    private ListView listView;
    private PatientDiseaseSelectAdapter patientDiseaseSelectAdapter;
    private PinyinComparator pinyinComparator;

    private ArrayList<User> friends;
    private UserDAO userDAO;

    private SideIndexBar sideIndexBar;
    private TextView dialogText;

    private LinearLayout friendSelectedLayout;
    private Button selectedButton;
    /**
     * Holds the picks in tap order; entry i matches the avatar view at child i of
     * friendSelectedLayout, and rmSelUser depends on that.
     */
    private LinkedList<User> mSelectedUser = new LinkedList<User>();
    private CharacterParser characterParser;
    /**
     * The caller's list, passed to each adapter instance; appendSelUser and rmSelUser change it so
     * that an adapter built later sees the current picks.
     */
    private ArrayList<User> selectedUsers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_create);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        userDAO=new UserDAO(getApplicationContext());
        // Read before init, which loops over this list, so the caller must supply the extra.
        selectedUsers = getIntent().getParcelableArrayListExtra("selected_users");
        init();

    }

    private void init() {
        listView=(ListView) findViewById(R.id.list_view);
        patientDiseaseSelectAdapter = new PatientDiseaseSelectAdapter(this,selectedUsers);
        listView.setAdapter(patientDiseaseSelectAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                User user = (User) parent.getItemAtPosition(position);
                PatientDiseaseSelectAdapter.ViewHolder viewHolder= (PatientDiseaseSelectAdapter.ViewHolder) view.getTag();

                // The toggled checkbox decides the new state, and that state is copied into the
                // adapter's static map keyed by the position in the list now shown.
                viewHolder.checkBox.toggle();
                boolean checked = viewHolder.checkBox.isChecked();
                PatientDiseaseSelectAdapter.getIsSelected().put(position,checked);
                if(checked){
                    viewHolder.selectImage.setImageResource(R.drawable.ic_selector_selected);
                    // The contains checks keep a user from being added twice, for example one
                    // already in the caller's first selection, or removed when absent.
                    if(!mSelectedUser.contains(user)){
                        appendSelUser(user);
                    }
                }else{
                    viewHolder.selectImage.setImageResource(R.drawable.ic_selector_default);
                    if(mSelectedUser.contains(user)){
                        rmSelUser(user);
                    }
                }

                updateSelectedCountView();
            }
        });
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();
        dialogText = (TextView) findViewById(R.id.dialog);
        sideIndexBar = (SideIndexBar) findViewById(R.id.sidrindexbar);
        sideIndexBar.setTextView(dialogText);
        sideIndexBar.setOnTouchingLetterChangedListener(new SideIndexBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // The "*" entry jumps to the top. Any other letter scrolls to the first row the
                // adapter reports for that section; -1 means there is no such row, so the list
                // stays put.
                if ("*".equals(s)) {
                    listView.setSelection(0);
                    return;
                }

                int position = patientDiseaseSelectAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });

        friendSelectedLayout = (LinearLayout) findViewById(R.id.linearLayoutSelected);
        selectedButton = (Button) findViewById(R.id.btn_selected);
        selectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty selection only shows a toast and keeps the screen open.
                if (mSelectedUser.size() == 0) {
                    Toast.makeText(DiseaserSelectActivity.this, "请选择联系人", Toast.LENGTH_SHORT).show();
                }else{
                    //构建返回数据
                    Intent intent=new Intent();
                    // Copied into an ArrayList because putParcelableArrayListExtra takes that
                    // type; the order is the tap order of mSelectedUser.
                    ArrayList<User> users=new ArrayList<User>();
                    for(User user:mSelectedUser){
                        users.add(user);
                    }
                    intent.putParcelableArrayListExtra("selected_user",users);
                    setResult(RESULT_OK,intent);
                    finish();
                }

            }
        });

        // Rebuilds the avatar strip from the caller's picks, skipping entries whose id is -1 or
        // -2. Each avatar goes before the layout's last child, so that child stays at the end.
        for(User user:selectedUsers){
            if(user.id!=-1&&user.id!=-2){
                mSelectedUser.add(user);
                View view=createUserView(user);
                friendSelectedLayout.addView(view,friendSelectedLayout.getChildCount()-1);
            }
        }
    }

    /**
     * Reloads on every resume, so the list follows UserDAO's current data. A fresh adapter is set
     * each time with the shared selectedUsers.
     */
    @Override
    public void onResume() {
        super.onResume();
        //初始化
        friends=userDAO.findUnDiseasedPatients(userId);
        // With no patients, the previous adapter stays in place and only a toast appears.
        if(friends==null||friends.size()<=0){
            Toast.makeText(this,"暂无还没分组的病人!", Toast.LENGTH_SHORT).show();
        }else{
            patientDiseaseSelectAdapter = new PatientDiseaseSelectAdapter(this,selectedUsers);
            listView.setAdapter(patientDiseaseSelectAdapter);
            patientDiseaseSelectAdapter.setData(filledData(friends));
        }
    }

    /**
     * Sets each user's sort field from the first letter of the pinyin of displayName, then sorts
     * with PinyinComparator. For example, pinyin "wang..." gives "W", and a first character
     * outside A-Z gives "#". substring(0, 1) needs getSpelling to return at least one character.
     * The User objects themselves are modified.
     */
    private ArrayList<User> filledData(ArrayList<User> friends) {
        ArrayList<User> mFriendList = new ArrayList<User>();
        for(User friend :friends){
            String name = friend.displayName();
            String pinyin = characterParser.getSpelling(name);
            String sortString = pinyin.substring(0, 1).toUpperCase(Locale.getDefault());

            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                friend.sort = sortString.toUpperCase(Locale.getDefault());
            } else {
                friend.sort="#";
            }
            mFriendList.add(friend);
        }

        Collections.sort(mFriendList, pinyinComparator);

        return mFriendList;
    }


    /**
     * Adds the user to both lists and puts the avatar just before the layout's last child, keeping
     * child indices aligned with mSelectedUser.
     */
    private void appendSelUser(User user) {
        mSelectedUser.add(user);
        selectedUsers.add(user);
        View view = createUserView(user);
        friendSelectedLayout.addView(view, friendSelectedLayout.getChildCount() - 1);
    }

    /**
     * Uses the index in mSelectedUser as the child index to remove, which relies on the alignment
     * kept by appendSelUser and init.
     */
    private void rmSelUser(User user) {
        int idx = mSelectedUser.indexOf(user);
        mSelectedUser.remove(idx);
        selectedUsers.remove(user);
        friendSelectedLayout.removeViewAt(idx);
    }

    private View createUserView(User user) {
        ImageView imageView = new ImageView(this);
        // LayoutParams takes raw pixels, so the avatar is 96 by 96 pixels with a 10-pixel left
        // margin between avatars.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                96,
                96
        );

        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMargins(10, 0, 0, 0);
        imageView.setLayoutParams(params);
        // Picasso loads the header image asynchronously, shows the default avatar if the load
        // fails, and crops the image to a circle.
        Picasso.with(this).load(user.header_image_url)
                .error(R.drawable.ic_avatar_default)
                .transform(new CircleTransform())
                .into(imageView);
        return imageView;
    }

    /**
     * Disables the button when nothing is picked; otherwise it shows the count, e.g. three picks
     * give "确定(3)".
     */
    private void updateSelectedCountView(){
        if(mSelectedUser.size() <= 0){
            selectedButton.setEnabled(false);
            selectedButton.setText("确定");
        }else{
            selectedButton.setEnabled(true);
            selectedButton.setText("确定" + "(" + mSelectedUser.size() + ")");
        }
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
        getMenuInflater().inflate(R.menu.menu_contacts, menu);
        // The search view is built in code with the action bar's themed context and attached to
        // the menu_search item as a collapsible action view.
        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        MenuItem menuItem = menu.findItem(R.id.menu_search);
        MenuItemCompat.setShowAsAction(menuItem,
                MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(menuItem, searchView);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke; returning false leaves the default handling in
                // place.
                filterData(newText);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Keeps users whose displayName contains the query or whose pinyin starts with it, matching
     * case-sensitively; e.g. "zh" matches pinyin that begins with "zh". An empty query reuses the
     * friends list itself, so the sort below reorders that list in place.
     */
    private void filterData(String filterStr) {
        ArrayList<User> filterDataList = new ArrayList<User>();

        if (TextUtils.isEmpty(filterStr)) {
            filterDataList = friends;
        } else {
            filterDataList.clear();
            for (User friend : friends) {
                String name = friend.displayName();
                if (name.contains(filterStr) || characterParser.getSpelling(name).startsWith(filterStr)) {
                    filterDataList.add(friend);
                }
            }
        }
        // 根据a-z进行排序
        Collections.sort(filterDataList,pinyinComparator);

        patientDiseaseSelectAdapter.setData(filterDataList);
    }

}
