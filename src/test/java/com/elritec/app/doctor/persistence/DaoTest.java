/*
 * Checks UserDAO, GroupDAO and MessageDAO on data fetched from the stub server. storeContacts is
 * called twice where the app repeats it, so rows stored twice must not show up twice.
 * storeMessages fetches the latest messages and inserts them with the read flag set from the
 * sender. Closing the DatabaseHelper is the sign-out step, after which each DAO checked returns
 * nothing for the old account. The helpers turn lists into sorted id sets so assertions ignore
 * order.
 */
package com.elritec.app.doctor.persistence;

import android.content.Context;

import com.elritec.app.doctor.ApiClient;
import com.elritec.app.doctor.BaseException;
import com.elritec.app.doctor.StubServerTest;
import com.elritec.app.doctor.callback.GroupsCallback;
import com.elritec.app.doctor.callback.MessagesCallback;
import com.elritec.app.doctor.callback.UsersCallback;
import com.elritec.app.doctor.entity.Group;
import com.elritec.app.doctor.entity.Groups;
import com.elritec.app.doctor.entity.Member;
import com.elritec.app.doctor.entity.Message;
import com.elritec.app.doctor.entity.Messages;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.entity.Users;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The local store as the app fills it from the server: friends and groups (MainTabActivity),
 * messages (IMPushService), and the sign-out rule that MainTabActivity relies on.
 */
public class DaoTest extends StubServerTest {

    /**
     * Application context shared by every DAO built in these tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storedFriendsComeBackAsDoctorFriendsAndPatients() {
        // signIn returns the account's user id, which scopes the friend and patient queries.
        int me = signIn("13800000001");
        storeContacts();
        // MainTabActivity stores them again on every start
        storeContacts();

        // Friends hold only the doctor; the two other contacts come back as patients.
        ArrayList<User> friends = new UserDAO(context).findFriends(me);
        assertEquals(1, friends.size());
        User doctor = friends.get(0);
        assertEquals(2, doctor.id);
        // Hospital, department and title come back as nested objects on the doctor record.
        assertEquals("北京朝阳医院", doctor.doctor.hospital.name);
        assertEquals("心内科", doctor.doctor.department.name);
        assertEquals("副主任医师", doctor.doctor.title.name);

        ArrayList<User> patients = new UserDAO(context).findPatients(me);
        // Compared as id sets, so the order the DAO returns them in does not matter.
        assertEquals(ids(4, 5), idsOf(patients));
        for (User patient : patients) {
            // Patients come back with no doctor record, and the disease is restored where one was
            // stored.
            assertNull(patient.doctor);
            if (patient.id == 4) {
                assertEquals("高血压", patient.disease.name);
            }
        }
    }

    @Test
    public void signOutEmptiesTheStoreAndTheNextAccountStartsClean() {
        int first = signIn("13800000001");
        storeContacts();
        storeMessages(first);
        assertEquals(1, new UserDAO(context).findFriends(first).size());

        // MainTabActivity's sign-out
        DatabaseHelper.getHelper(context).close();

        // Fresh DAOs after the close must find nothing left from the first account.
        UserDAO users = new UserDAO(context);
        assertNull(users.findById(first));
        assertTrue(users.findFriends(first).isEmpty());
        assertTrue(users.findPatients(first).isEmpty());
        assertTrue(new GroupDAO(context).findAll().isEmpty());
        // No unread messages survive either.
        assertEquals(0, new MessageDAO(context).countUnreadMessage());

        int second = signIn("13800000002");
        storeContacts();
        assertNotNull(new UserDAO(context).findById(second));
        // The second account's friends must be only its own, not a mix with the first account's.
        assertEquals(ids(1, 3, 7), idsOf(new UserDAO(context).findFriends(second)));
    }

    @Test
    public void groupsSharingMembersKeepEachTheirOwnMembers() {
        signIn("13800000001");
        storeContacts();
        // MainTabActivity stores the groups again on every start
        storeContacts();

        GroupDAO groups = new GroupDAO(context);
        // Users 1 and 2 belong to both groups, yet each group must keep its own member list.
        assertEquals(ids(1, 2, 3), memberIds(groups.findById(1)));
        assertEquals(ids(1, 2, 4, 5), memberIds(groups.findById(2)));
    }

    @Test
    public void latestUnreadCountAndMarkingAConversationRead() {
        int me = signIn("13800000001");
        storeContacts();
        storeMessages(me);
        MessageDAO messages = new MessageDAO(context);

        // one row per conversation (user 2, user 4, group 1, group 2), newest first
        ArrayList<Message> latest = messages.findLatest();
        // Four conversations: user 2, user 4, group 1 and group 2.
        assertEquals(4, latest.size());
        // Group 2's message is the newest overall, so it comes first.
        assertEquals(2, latest.get(0).group.id);
        assertEquals(4, latest.get(1).user.id);
        assertEquals("陈静", latest.get(1).user.displayName());

        // unread: what others sent (messages 1, 3, 5, 6)
        assertEquals(4, messages.countUnreadMessage());
        // Marking user 2's conversation read updates one row and the total unread drops from 4 to
        // 3.
        assertEquals(1, messages.updateMessageReadStatusByUserId(2));
        assertEquals(3, messages.countUnreadMessage());
        assertEquals(0, messages.countUnreadMessageByUserId(2));
        assertEquals(1, messages.countUnreadMessageByUserId(4));
    }

    /** Stores the caller's messages as IMPushService does: what others sent starts unread. */
    private void storeMessages(int me) {
        // The array lets the callback hand back the reply; it stays null until one arrives.
        final Messages[] reply = new Messages[1];
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Preferences.getToken(prefs));
        // Asks for up to 30 messages, more than the stub holds for this account.
        params.put("size", "30");
        ApiClient.getInstance().messageLatest(params, new MessagesCallback() {
            @Override
            protected void onSuccess(Messages messages) {
                reply[0] = messages;
            }

            @Override
            protected void onFailure(BaseException exception) {
                // A server failure throws AssertionError from the callback rather than leaving
                // reply null silently.
                throw new AssertionError("messageLatest: " + exception.getStatusCode());
            }
        });
        await(() -> reply[0] != null);
        MessageDAO dao = new MessageDAO(context);
        for (Message message : reply[0].messages) {
            // The caller's own messages start read and the rest unread, which gives the four
            // unread counted later.
            message.read = message.sender_id == me;
            // create must report success for every row.
            assertTrue(dao.create(message));
        }
    }

    private static Set<Integer> ids(Integer... ids) {
        // TreeSet keeps ids sorted, so comparing sets ignores order.
        return new TreeSet<>(Arrays.asList(ids));
    }

    /**
     * Collects user ids; a repeated id collapses into one entry.
     */
    private static Set<Integer> idsOf(List<User> users) {
        Set<Integer> ids = new TreeSet<>();
        for (User user : users) {
            ids.add(user.id);
        }
        return ids;
    }

    private static Set<Integer> memberIds(Group group) {
        Set<Integer> ids = new TreeSet<>();
        for (Member member : group.members) {
            ids.add(member.id);
        }
        // Comparing set size to row count catches duplicate member rows, e.g. three ids over four
        // rows fails.
        assertEquals("member rows of group " + group.id, ids.size(), group.members.size());
        return ids;
    }
}
