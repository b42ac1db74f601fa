/*
 * Robolectric tests of conversations, forwarding and group management. Instead of starting the
 * main screen, most tests fill the database with `store` (sign in, stored contacts, latest
 * messages) and start each screen directly with its extras. Checks against the server go through
 * `api` with the signed-in token. `action` opens group settings from a stored copy that has been
 * made stale on purpose, and waits until the screen is redrawn from the server's profile. `tap`
 * finds a row by user or member id and touches its check box, which each row type keeps under its
 * own view id.
 */
package com.elritec.app.doctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.StubServerTest;
import com.elritec.app.doctor.entity.*;
import com.elritec.app.doctor.persistence.*;
import com.elritec.app.doctor.service.IMPushService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Conversations, forwarding and groups against the stub. */
public class MessagingTest extends StubServerTest {
    /**
     * One application context for both DAOs, which share the database the screens write to.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final MessageDAO messageDAO = new MessageDAO(ctx);
    private final GroupDAO groupDAO = new GroupDAO(ctx);

    @Test
    public void conversationWithUserOrGroupListsMarksReadAndHandlesTaps() throws Exception {
        store("13800000001");
        // Message 99 has a local audio path and goes into user 2's conversation, which then lists
        // 3 rows.
        messageDAO.create(JSON.parseObject("{id:99,user_id:2,sender_id:2,created_at:'2024-05-22 08:00:00.000000',"
                + "meta:{type:3},body:{audios:{local:'/tmp/voice.amr'}}}", Message.class)); // a voice message

        MessageActivity activity = start(MessageActivity.class, new Intent().putExtra("user", new UserDAO(ctx).findById(2)));
        assertEquals("李晓红", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        ListView list = list(activity);
        assertEquals(3, list.getCount());
        // Opening the conversation marks all of user 2's messages as read.
        assertEquals(0, messageDAO.countUnreadMessageByUserId(2));
        assertEquals(3, list.getAdapter().getItemViewType(1)); // own message on the right

        row(list, 0).findViewById(R.id.avatar).performClick();
        nextStarted(activity, HomepageActivity.class);
        // Tapping the text opens an item dialog; item 0 forwards, and the forward intent must
        // carry message 1 first.
        row(list, 0).findViewById(R.id.msg_text).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent forward = nextStarted(activity, MessageForwardActivity.class);
        assertEquals(1, ((Message) forward.getParcelableArrayListExtra("messages").get(0)).id);

        // Registers a 3000 ms duration for the path so the shadow player can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/tmp/voice.amr"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Catches the shadow of the player that the voice button creates, so its state can be
        // read.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        row(list, 2).findViewById(R.id.voice_btn).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        // Playing marks the voice message's audio as read in the database.
        assertTrue(messageDAO.findMessageByMessageId(99).body.audios.read);

        // For user 4 the avatar opens `PatientActivity` instead of the homepage.
        MessageActivity patient = start(MessageActivity.class, new Intent().putExtra("user", new UserDAO(ctx).findById(4)));
        row(list(patient), 0).findViewById(R.id.avatar).performClick();
        nextStarted(patient, PatientActivity.class);

        activity = start(MessageActivity.class, new Intent().putExtra("group", groupDAO.findById(1)));
        assertEquals("心内科病例讨论", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(2, list(activity).getCount());
        // Opening the group chat marks all of its messages as read.
        assertEquals(0, messageDAO.countUnreadMessageByGroupId(1));
        menu(activity, R.id.menu_group);
        assertEquals(1, ((Group) nextStarted(activity, GroupActionActivity.class).getParcelableExtra("group")).id);
    }

    @Test
    public void forwardToOneFriendToNewGroupOrViaSavedGroups() throws Exception {
        store("13800000002");
        MessageForwardActivity activity = start(MessageForwardActivity.class, forwardIntent());
        ListView list = list(activity);
        // Ticks user 3; `tap` returns the row position, which is used to check that the tick is
        // kept.
        int position = tap(list, 3);
        assertTrue(((CheckBox) row(list, position).findViewById(R.id.checkbox)).isChecked()); // the tick stays on its row
        assertEquals("确定(2)", ((Button) activity.findViewById(R.id.btn_selected)).getText().toString()); // with the own user
        touch(activity.findViewById(R.id.btn_selected));
        // Confirms the forward in the dialog; both messages are then stored under user 3.
        ok();
        await(() -> messageDAO.findMessageByUserId(3).size() == 2);
        assertEquals(3, ((User) nextStarted(activity, MessageActivity.class).getParcelableExtra("user")).id);
        assertNull(shadowOf(activity).getNextStartedActivity()); // one chat screen for both messages

        activity = start(MessageForwardActivity.class, forwardIntent());
        list = list(activity);
        // Row 0 is the saved-groups entry; it passes both messages on to `GroupsActivity`.
        row(list, 0).performClick();
        assertEquals(2, nextStarted(activity, GroupsActivity.class).getParcelableArrayListExtra("messages").size());

        // Ticking users 1 and 7 alongside the own user creates a new group, which the server
        // reports as having 3 members.
        tap(list, 1);
        tap(list, 7);
        touch(activity.findViewById(R.id.btn_selected));
        await(activity::isFinishing);
        Group group = nextStarted(activity, MessageActivity.class).getParcelableExtra("group");
        await(() -> messageDAO.findMessageByGroupId(group.id).size() == 2);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(3, api("group/profile?group_id=" + group.id).getIntValue("members_count"));
    }

    @Test
    public void savedGroupsOpenForwardAndLongPressRemoval() throws Exception {
        store("13800000001");
        // Without messages, a saved group opens its chat.
        GroupsActivity open = start(GroupsActivity.class, new Intent());
        savedGroups(open).performItemClick(null, 0, 0);
        assertEquals(1, ((Group) nextStarted(open, MessageActivity.class).getParcelableExtra("group")).id);

        GroupsActivity forward = start(GroupsActivity.class, forwardIntent());
        savedGroups(forward).performItemClick(null, 0, 0);
        // With the two messages the saved group is forwarded to, and group 1 grows from 2 to 4
        // stored messages.
        await(() -> messageDAO.findMessageByGroupId(1).size() == 4);
        nextStarted(forward, MessageActivity.class);
        assertNull(shadowOf(forward).getNextStartedActivity()); // one chat screen for both messages

        ListView list = savedGroups(start(GroupsActivity.class, new Intent()));
        // The long-click listener is called directly, and dialog item 0 removes the group from the
        // saved list, both locally and on the server.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        await(() -> !groupDAO.findById(1).saved);
        assertFalse(api("group/profile?group_id=1").getBooleanValue("saved"));
    }

    @Test
    public void groupActionCellsRenameSwitchesAndExit() throws Exception {
        store("13800000001");
        AdapterView<?> cells = cells(action(2)); // four members and the add cell: no remove cell for a non-creator
        // For a non-creator the last cell is the add cell, id -1.
        assertEquals(-1, ((Member) cells.getItemAtPosition(cells.getCount() - 1)).id);
        GroupActionActivity activity = action(1);
        // Group 1 has 3 members at positions 0..2, the add cell sits at 3 and the creator's remove
        // cell, id -2, sits at 4.
        assertEquals(-2, ((Member) cells(activity).getItemAtPosition(4)).id);

        String token = Preferences.getToken(prefs);
        // With an invalid token the first toggle is refused with a toast; the good token is then
        // restored.
        Preferences.setToken(prefs, "expired"); // a refused toggle, then the user turns the notice back on
        activity.findViewById(R.id.msg_notice_switch).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        Preferences.setToken(prefs, token);
        activity.findViewById(R.id.msg_notice_switch).performClick();
        served();
        // After the refused toggle, the next toggle turns message pushing on at the server, and
        // the one after turns it off again.
        assertTrue(api("group/profile?group_id=1").getBooleanValue("can_push_message"));
        activity.findViewById(R.id.msg_notice_switch).performClick();
        await(() -> !groupDAO.findById(1).can_push_message);
        activity.findViewById(R.id.save_group_switch).performClick();
        await(() -> !groupDAO.findById(1).saved);
        JSONObject onStub = api("group/profile?group_id=1");
        // Both settings must be off on the server as well.
        assertFalse(onStub.getBooleanValue("can_push_message") || onStub.getBooleanValue("saved"));

        TextView name = (TextView) activity.findViewById(R.id.rename_group);
        name.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming an empty name keeps the dialog open and sets an error on its field; idling
        // lets the click's posted work run.
        dialog.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("群聊名称不能为空", ((EditText) dialog.findViewById(R.id.edit_text)).getError().toString());
        name.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("病例讨论");
        dialog.getButton(BUTTON_POSITIVE).performClick();
        // A rename also marks the group as saved.
        await(() -> "病例讨论".equals(groupDAO.findById(1).name) && groupDAO.findById(1).saved);
        assertEquals("病例讨论", name.getText().toString());

        int before = served(); // reopened from a copy with both flags off the server's, the settings only ask for the profile
        activity = action(1);
        // Reopening the screen must cost exactly one request.
        assertEquals(before + 1, served());
        onStub = api("group/profile?group_id=1");
        assertEquals("病例讨论", onStub.getString("name"));
        assertTrue(onStub.getBooleanValue("saved"));
        assertTrue(((CompoundButton) activity.findViewById(R.id.save_group_switch)).isChecked());

        // Delete-and-exit asks for confirmation; then the stored group and its messages are
        // removed, and the server answers error -3102 for the group.
        activity.findViewById(R.id.delete_and_exit_btn).performClick();
        ok();
        await(activity::isFinishing);
        assertNull(groupDAO.findById(1));
        assertEquals(0, messageDAO.findMessageByGroupId(1).size());
        assertEquals(-3102, api("group/profile?group_id=1").getIntValue("error"));
    }

    @Test
    public void addCellTicksFriendsAndServerAddsThem() throws Exception {
        signIn("13800000001");
        // User 7 is added as a friend on the server first; `store(null)` then stores him without
        // signing in again.
        api("user/add?friend_id=7"); // a doctor friend outside group 1
        store(null);
        GroupActionActivity action = action(1);
        // Position 3 is group 1's add cell.
        cells(action).performItemClick(null, 3, 0);
        DiseaseSelectActivity activity = start(DiseaseSelectActivity.class, nextStarted(action, DiseaseSelectActivity.class));
        ListView list = list(activity);
        // Members already in the group stay ticked when touched.
        int member = tap(list, 2); // already in the group: stays ticked
        assertTrue(((CheckBox) row(list, member).findViewById(R.id.checkbox)).isChecked());
        tap(list, 7);
        activity.findViewById(R.id.btn_selected).performClick();
        await(activity::isFinishing);
        assertTrue(groupDAO.findById(1).members.stream().anyMatch(m -> m.id == 7));
        // Adding user 7 raises the server's member count from 3 to 4.
        assertEquals(4, api("group/profile?group_id=1").getIntValue("members_count"));
    }

    @Test
    public void creatorRemovesMemberAndRefusedRemovalKeepsStoredMembers() throws Exception {
        store("13800000001");
        Robolectric.buildService(IMPushService.class).create().get().onStartCommand(IMPushService.openIntent(ctx), 0, 0);
        GroupActionActivity action = action(1);
        // Position 4 is the creator's remove cell.
        cells(action).performItemClick(null, 4, 0);
        GroupMemberRemoveActivity activity = start(GroupMemberRemoveActivity.class, nextStarted(action, GroupMemberRemoveActivity.class));
        assertEquals(3, list(activity).getCount()); // the cells -1 and -2 are dropped
        // Removing member 2 leaves the server's group 1 with 2 members.
        tap(list(activity), 2);
        menu(activity, R.id.menu_delete);
        await(activity::isFinishing);
        assertEquals(2, api("group/profile?group_id=1").getIntValue("members_count"));
        await(() -> groupDAO.findById(1).members.size() == 2); // the remover's group is fetched again

        // For group 2 the server refuses the removal: its toast is shown and the stored group
        // keeps its 4 members.
        GroupMemberRemoveActivity refused = start(GroupMemberRemoveActivity.class, new Intent().putExtra("group", groupDAO.findById(2)));
        tap(list(refused), 4);
        menu(refused, R.id.menu_delete);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(ctx.getString(R.string.toast_f_3101), ShadowToast.getTextOfLatestToast());
        assertEquals(4, groupDAO.findById(2).members.size());
    }

    /** GroupActionActivity from a stale stored copy (no name, both switches flipped), once redrawn from the server's profile. */
    private GroupActionActivity action(int groupId) {
        Group group = groupDAO.findById(groupId);
        // A blank name and both settings flipped make the stored copy differ from the server, so a
        // redraw is visible.
        group.name = "";
        group.can_push_message = !group.can_push_message;
        group.saved = !group.saved;
        GroupActionActivity activity = start(GroupActionActivity.class, new Intent().putExtra("group", group));
        TextView name = (TextView) activity.findViewById(R.id.rename_group);
        // A non-blank name proves the server's profile has been shown.
        await(() -> name.length() > 0);
        return activity;
    }

    private static void ok() {
        // Presses the positive button of the newest alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.list_view);
    }

    private static AdapterView<?> cells(GroupActionActivity activity) {
        return (AdapterView<?>) activity.findViewById(R.id.grid_view);
    }

    private ListView savedGroups(GroupsActivity activity) {
        ListView list = list(activity);
        // Waits for the single saved group to load before returning the list.
        await(() -> list.getCount() == 1);
        return list;
    }

    private Intent forwardIntent() {
        // Messages 1 and 2 from the database, in that order, form the forwarded selection.
        ArrayList<Message> messages = new ArrayList<>();
        messages.add(messageDAO.findMessageByMessageId(1));
        messages.add(messageDAO.findMessageByMessageId(2));
        return new Intent().putParcelableArrayListExtra("messages", messages);
    }

    private static void menu(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the toolbar fills its menu on a frame
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Fails the test if the menu lacks the item instead of invoking nothing.
        assertNotNull(menu.findItem(id));
        menu.performIdentifierAction(id, 0);
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** A real touch on the check box of the row of the user or member with the given id; returns its position. */
    private static int tap(ListView list, int id) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // User rows and member rows are matched by their own id; other items are skipped.
            if (item instanceof User ? ((User) item).id == id : item instanceof Member && ((Member) item).id == id) {
                // User rows use the `checkbox` id and member rows use `check_box`.
                touchRow(list, i, item instanceof User ? R.id.checkbox : R.id.check_box);
                return i;
            }
        }
        // Reached only if no row has the id.
        throw new AssertionError("no row " + id);
    }

    /** Signs in (unless null) and stores friends, groups and messages as MainTabActivity and the push service do. */
    private void store(String mobile) throws IOException {
        if (mobile != null) signIn(mobile);
        storeContacts();
        // The latest messages from the server are parsed into `Messages` and each one is stored.
        for (Message m : JSON.parseObject(api("message/latest").toJSONString(), Messages.class).messages) messageDAO.create(m);
    }

    /** A stub call with the signed-in token. */
    private JSONObject api(String path) throws IOException {
        // Uses the token held in preferences, so it follows whichever account signed in last.
        return api(Preferences.getToken(prefs), path);
    }
}
