/*
 * Robolectric tests that drive the contact screens: the friends list and its group and request
 * headers, the side letter index, user search, adding a doctor with or without a verification
 * message, the mine tab's praises and patients, setting a patient's disease, and picking patients
 * who have no disease. Each test signs in a seeded account through the base class and then starts
 * each screen from the intent the previous screen launched (`nextStarted`, then `start`). Replies
 * from the server and database writes arrive asynchronously, so the tests wait for them with
 * `await`. The helpers at the end open the main screen so friends and groups get stored, open a
 * person once the profile has loaded, fill the verification dialog, set the toolbar search query
 * and fetch pending requests through `ApiClient`.
 */
package com.elritec.app.doctor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elritec.app.doctor.ApiClient;
import com.elritec.app.doctor.BaseException;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.StubServerTest;
import com.elritec.app.doctor.callback.RequestersCallback;
import com.elritec.app.doctor.entity.Disease;
import com.elritec.app.doctor.entity.Group;
import com.elritec.app.doctor.entity.Requester;
import com.elritec.app.doctor.entity.Requesters;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.persistence.GroupDAO;
import com.elritec.app.doctor.persistence.Preferences;
import com.elritec.app.doctor.persistence.RequesterDAO;
import com.elritec.app.doctor.persistence.UserDAO;
import com.elritec.app.doctor.service.IMPushService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Friends, requests, user search, person, praises, patients and diseases against the stub. */
public class ContactsTest extends StubServerTest {

    /**
     * Application context shared by every DAO these tests build, so all DAOs read the same
     * database that the screens write.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void drawerOpensFriendsWhoseRowChatsAvatarOpensHomepageAndMenuSearches() {
        // `signInToMain` returns only after friends and groups are stored, so the friends list
        // below has its rows without a further wait.
        MainTabActivity main = signInToMain("13800000001");
        main.findViewById(R.id.my_friends).performClick();
        FriendsActivity friends = start(FriendsActivity.class, nextStarted(main, FriendsActivity.class));
        ListView list = (ListView) friends.findViewById(R.id.list_view);
        assertEquals(2, list.getCount()); // the groups header and 李晓红
        // Position 1 is the first friend, because position 0 is the groups header; the chat intent
        // must carry user id 2.
        touchRow(list, 1);
        assertEquals(2, user(nextStarted(friends, MessageActivity.class)).id);
        // The avatar is taken from a freshly built row view, so its click listener is the one the
        // adapter sets for position 1.
        list.getAdapter().getView(1, null, list).findViewById(R.id.avatar).performClick();
        assertEquals(2, user(nextStarted(friends, HomepageActivity.class)).id);
        assertEquals("2", text(friends, R.id.group_count));
        touchRow(list, 0);
        GroupsActivity groups = start(GroupsActivity.class, nextStarted(friends, GroupsActivity.class));
        ListView saved = (ListView) groups.findViewById(R.id.list_view);
        // Saved groups load asynchronously after `GroupsActivity` starts, so the count is awaited
        // rather than read at once.
        await(() -> saved.getCount() == 1);
        touchRow(saved, 0);
        assertEquals(1, ((Group) nextStarted(groups, MessageActivity.class).getParcelableExtra("group")).id);
        // Clicks the options menu item through the shadow, which runs the same handler a toolbar
        // tap would.
        shadowOf(friends).clickMenuItem(R.id.menu_user_search);
        nextStarted(friends, UserSearchActivity.class);
    }

    @Test
    public void requestsHeaderOpensRequestersWhereAcceptingStoresTheFriend() {
        signInToMain("13800000003");
        // Pending requests for this account are read from the server and stored before
        // `FriendsActivity` starts, so the requests header counts them (here 1).
        for (Requester requester : requesters()) {
            new RequesterDAO(app).create(requester);
        }
        // No intent is needed: the friends come from the database that `signInToMain` already
        // filled.
        FriendsActivity friends = start(FriendsActivity.class, null);
        assertEquals("1", text(friends, R.id.requester_count));
        ListView list = (ListView) friends.findViewById(R.id.list_view);
        touchRow(list, 2); // below the groups and requests headers
        assertEquals(2, user(nextStarted(friends, MessageActivity.class)).id);
        search(friends, "li");
        assertEquals(1, list.getCount()); // the headers hide while searching
        search(friends, "");
        // Clearing the query brings both headers back: 2 headers plus 1 friend give 3 rows.
        assertEquals(3, list.getCount());

        friends.findViewById(R.id.requester_layout).performClick();
        RequestersActivity activity = start(RequestersActivity.class, nextStarted(friends, RequestersActivity.class));
        final ListView rows = (ListView) activity.findViewById(R.id.list_view);
        assertTrue(rows.getItemAtPosition(0).toString().startsWith("赵丽"));
        // Tapping the request accepts it; afterwards the list must empty, user 6 must be stored as
        // a friend and the request table must be empty.
        rows.performItemClick(null, 0, 0);
        await(() -> rows.getCount() == 0);
        assertTrue(new UserDAO(app).findById(6).is_friend);
        assertTrue(new RequesterDAO(app).findAll().isEmpty());
    }

    @Test
    public void letterIndexJumpsAndSearchFilterNarrows() {
        signInToMain("13800000002");
        FriendsActivity friends = start(FriendsActivity.class, null);
        ListView list = (ListView) friends.findViewById(R.id.list_view);
        final View bar = friends.findViewById(R.id.side_index_bar);
        // The bar has no height until layout has run, and a touch's y position maps to a letter
        // only through that height.
        await(() -> bar.getHeight() > 0);
        // The index has 28 equal slots: "*" at 0, A..Z at 1..26 and "#" at 27, so W sits at slot
        // 23 and 23.5/28 of the height hits its middle; for a 560 px bar, y = 470.
        float w = bar.getHeight() * 23.5f / 28; // "W" in "*", A..Z, "#"
        // Arguments are down time 0, event time now, `ACTION_DOWN`, x = 1, y = the W position and
        // meta state 0.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, w, 0));
        // The touch moves the list selection to the first friend filed under W.
        assertEquals("王建国", ((User) list.getItemAtPosition(list.getSelectedItemPosition())).displayName());

        // A two-letter query narrows this account's four friends to one; clearing the query
        // restores all four.
        search(friends, "zh");
        assertEquals(1, list.getCount());
        assertEquals("张明华", ((User) list.getItemAtPosition(0)).displayName());
        search(friends, "");
        assertEquals(4, list.getCount());
    }

    @Test
    public void friendsWithoutAnyShowTheNoFriendsNotice() {
        // Plain `signIn` is used because `signInToMain` waits for a non-empty friend list, which
        // this account never gets.
        signIn("13900000006");
        FriendsActivity friends = start(FriendsActivity.class, null);
        assertEquals("您还没有好友", text(friends, R.id.empty_notice));
    }

    @Test
    public void userSearchListsUsersAndRowOpensPerson() throws Exception {
        signIn("13800000001");
        UserSearchActivity activity = start(UserSearchActivity.class, null);
        final ListView list = (ListView) activity.findViewById(R.id.list_view);
        // The served count is taken before the empty search so the next assert can show that the
        // search sent no request.
        int served = served();
        activity.findViewById(R.id.search_btn).performClick();
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        assertEquals(served, served());

        ((EditText) activity.findViewById(R.id.keyword)).setText("1"); // in every mobile number
        activity.findViewById(R.id.search_btn).performClick();
        await(() -> list.getCount() == 3); // the other doctors: no patient is offered
        for (int i = 0; i < 3; i++) {
            // Every result must have a doctor record, which confirms that patients are left out of
            // the search.
            assertTrue(((User) list.getItemAtPosition(i)).doctor != null);
        }
        list.performItemClick(null, 0, 0);
        // The tapped row's user id is passed to `PersonActivity` as `user_id`.
        assertEquals(((User) list.getItemAtPosition(0)).id, nextStarted(activity, PersonActivity.class).getIntExtra("user_id", 0));
    }

    @Test
    public void addingNonVerifyingDoctorOpensHomepageAndStoresTheFriend() {
        signInToMain("13800000001");
        // User 7 accepts friends without verification, so the send button adds him at once: the
        // screen finishes, his homepage opens and he joins account 1's stored friends.
        PersonActivity activity = openPerson(7, "孙伟");
        activity.findViewById(R.id.btn_send_msg).performClick();
        await(activity::isFinishing);
        assertEquals(7, user(nextStarted(activity, HomepageActivity.class)).id);
        // The friend is stored asynchronously, so the check polls the DAO until user 7 appears.
        await(() -> new UserDAO(app).findFriends(1).stream().anyMatch(friend -> friend.id == 7));
    }

    @Test
    public void addingVerifyingDoctorNeedsMessageAndLeavesRequestWaiting() throws Exception {
        signIn("13800000001");
        // User 3 requires verification, so the send button opens a dialog that asks for a message.
        PersonActivity activity = openPerson(3, "王建国");
        int served = served();
        // An empty message must only raise a toast: no request is served and the screen stays
        // open.
        sendVerification(activity, "");
        assertEquals("验证消息不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(served, served());
        assertFalse(activity.isFinishing());

        sendVerification(activity, "我是张明华");
        await(activity::isFinishing);
        assertEquals("发送请求成功,等待对方确认！", ShadowToast.getTextOfLatestToast());
        // After a request is sent no screen opens; the screen only finishes.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The test signs in as the target account to read the request it now has waiting.
        signIn("13800000003");
        String message = null;
        for (Requester requester : requesters()) {
            // Keeps the message of the requester with id 1, or `null` if no such requester exists;
            // a later match would replace an earlier one.
            message = requester.id == 1 ? requester.verify_message : message;
        }
        assertEquals("我是张明华", message);

        PersonActivity requester = openPerson(1, "张明华"); // a tap on the email row writes to that address
        touch(requester.findViewById(R.id.email_layout));
        // The started activity is a chooser, and the `SENDTO` intent travels inside it as
        // `EXTRA_INTENT`.
        Intent mail = shadowOf(requester).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:zhangminghua@example.com", mail.getDataString());
    }

    @Test
    public void mineTabOpensPraisesAndPatientsWhoseRowOpensPatient() {
        MainTabActivity main = signInToMain("13800000001");
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment mine = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.mine));
        ListView rows = (ListView) mine.getView().findViewById(R.id.list_view);
        // In the mine list, row 3 opens praises and row 0 opens patients.
        rows.performItemClick(null, 3, 3);
        PraisesActivity praises = start(PraisesActivity.class, nextStarted(main, PraisesActivity.class));
        final ListView praisers = (ListView) praises.findViewById(R.id.list_view);
        // Praisers load from the server, so the count of three is awaited.
        await(() -> praisers.getCount() == 3);

        rows.performItemClick(null, 0, 0);
        PatientsActivity patients = start(PatientsActivity.class, nextStarted(main, PatientsActivity.class));
        ListView list = (ListView) patients.findViewById(R.id.list_view);
        assertEquals(2, list.getCount());
        touchRow(list, 1);
        // The tapped patient's id must travel to `PatientActivity` in the `user` extra.
        assertEquals(((User) list.getItemAtPosition(1)).id, user(nextStarted(patients, PatientActivity.class)).id);
    }

    @Test
    public void patientSetsDiseaseThroughDiseasesAndSendsMessage() {
        signInToMain("13800000001");
        // Patient 5 comes from the database that `signInToMain` filled.
        PatientActivity patient = start(PatientActivity.class, new Intent().putExtra("user", new UserDAO(app).findById(5)));
        // Name, sex, mobile and disease are joined by spaces; the disease field shows its
        // placeholder while no disease is set.
        assertEquals("刘洋 男 13900000005 暂无", text(patient, R.id.name) + " " + text(patient, R.id.sex) + " "
                + text(patient, R.id.mobile) + " " + text(patient, R.id.disease));

        patient.findViewById(R.id.set_disease_btn).performClick();
        // The disease is picked through a started-for-result activity whose intent carries the
        // patient's id.
        Intent pick = shadowOf(patient).getNextStartedActivityForResult().intent;
        assertEquals(5, pick.getIntExtra("user_id", 0));
        DiseasesActivity diseases = start(DiseasesActivity.class, pick);
        final ListView list = (ListView) diseases.findViewById(R.id.list_view);
        // Six diseases load asynchronously; position 1 is then picked.
        await(() -> list.getCount() == 6);
        list.performItemClick(null, 1, 1);
        // Picking finishes the screen with `RESULT_OK` and the disease as an extra, and stores the
        // disease on user 5 in the database.
        await(diseases::isFinishing);
        Intent result = shadowOf(diseases).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(diseases).getResultCode());
        assertEquals("冠心病", ((Disease) result.getParcelableExtra("disease")).name);
        assertEquals("冠心病", new UserDAO(app).findById(5).disease.name);

        // The result is handed back with the same request intent, which makes the patient screen
        // update its disease text.
        shadowOf(patient).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals("冠心病", text(patient, R.id.disease));
        patient.findViewById(R.id.send_msg_btn).performClick();
        // The chat intent carries the patient with the new disease.
        assertEquals("冠心病", user(nextStarted(patient, MessageActivity.class)).disease.name);
    }

    @Test
    public void diseaserSelectReturnsPickedPatients() {
        signInToMain("13800000001");
        // The selection starts from an empty list of already selected users.
        DiseaserSelectActivity activity = start(DiseaserSelectActivity.class,
                new Intent().putParcelableArrayListExtra("selected_users", new ArrayList<User>()));
        // Confirming with nothing ticked only shows a toast and keeps the screen open.
        activity.findViewById(R.id.btn_selected).performClick();
        assertEquals("请选择联系人", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ListView list = (ListView) activity.findViewById(R.id.list_view);
        assertEquals(1, list.getCount()); // 刘洋, the patient with no disease
        touchRow(list, 0, R.id.checkbox); // right on the box
        activity.findViewById(R.id.btn_selected).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result is read from the `selected_user` extra, and its list must hold exactly
        // patient 5.
        ArrayList<User> picked = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("selected_user");
        assertEquals(5, picked.get(0).id);
        assertEquals(1, picked.size());

        ArrayList<User> earlier = new ArrayList<>();
        earlier.add(new UserDAO(app).findById(5)); // picked before: unpicked, he stays so when the list is rebuilt
        ActivityController<DiseaserSelectActivity> again = Robolectric.buildActivity(DiseaserSelectActivity.class,
                new Intent().putParcelableArrayListExtra("selected_users", earlier)).setup();
        ListView rows = (ListView) again.get().findViewById(R.id.list_view);
        // This touch unticks the patient who arrived preselected through the intent.
        touchRow(rows, 0, R.id.checkbox);
        // Pausing and resuming rebuilds the list; the box must stay unticked, so the rebuild does
        // not restore the intent's initial selection.
        again.pause().resume();
        assertFalse(((CheckBox) rows.getAdapter().getView(0, null, rows).findViewById(R.id.checkbox)).isChecked());
    }

    private PersonActivity openPerson(int userId, final String name) {
        // Passing only `user_id` makes the screen fetch the profile itself.
        final PersonActivity activity = start(PersonActivity.class, new Intent().putExtra("user_id", userId));
        // Waits until the name shown equals the expected one, which proves the profile arrived.
        await(() -> name.equals(text(activity, R.id.name)));
        return activity;
    }

    private void sendVerification(PersonActivity activity, String message) {
        activity.findViewById(R.id.btn_send_msg).performClick();
        // The send button opens the verification dialog, and the latest dialog shown is that one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(message);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posted, so the toast and served count are final
        // when the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Uses the search view in the toolbar's menu; with `submit` set to false the filter follows
     * the text as it changes.
     */
    private void search(FriendsActivity friends, String query) {
        Toolbar toolbar = (Toolbar) friends.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery(query, false);
    }

    /**
     * Reads the `user` parcelable that the chat, homepage and patient screens are started with.
     */
    private static User user(Intent intent) {
        return intent.getParcelableExtra("user");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Signs in and starts MainTabActivity (push service bound), which stores the friends and groups. */
    private MainTabActivity signInToMain(String mobile) {
        // `signIn` returns the account id, which is needed below to look up that account's
        // friends.
        final int id = signIn(mobile);
        // The push service binder must be registered before `MainTabActivity` starts, because the
        // activity binds to it while it starts.
        MainTabActivityTest.bindablePushService();
        MainTabActivity main = start(MainTabActivity.class, null);
        // Returns only once both friends and groups are stored, so it waits indefinitely for an
        // account without friends or groups.
        await(() -> !new UserDAO(app).findFriends(id).isEmpty() && !new GroupDAO(app).findAll().isEmpty());
        return main;
    }

    /** The signed-in account's pending requests on the server. */
    private ArrayList<Requester> requesters() {
        // The one-element list holds the callback's result so the waiting code can see when it
        // arrives.
        final ArrayList<ArrayList<Requester>> result = new ArrayList<>();
        ApiClient.getInstance().requesters(Preferences.getToken(prefs), new RequestersCallback() {
            @Override
            protected void onSuccess(Requesters requesters) {
                result.add(requesters.users);
            }

            @Override
            protected void onFailure(BaseException exception) {
                // A failed fetch ends the test with the server's status code.
                throw new AssertionError(exception.getStatusCode());
            }
        });
        await(() -> !result.isEmpty());
        return result.get(0);
    }
}
