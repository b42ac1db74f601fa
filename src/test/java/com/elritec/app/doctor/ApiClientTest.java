/*
 * Drives ApiClient against the stub that StubServerTest starts. Each request is sent with a
 * callback that stores its result in a one-element array, and await runs the main looper until
 * that array is filled. The first test sends three logins that fail in different ways. The second
 * test signs two accounts in, forwards one message between them, and reads the receiver's latest
 * messages before and after.
 */
package com.elritec.app.doctor;

import com.alibaba.fastjson.JSON;
import com.elritec.app.doctor.callback.MessageCallback;
import com.elritec.app.doctor.callback.MessagesCallback;
import com.elritec.app.doctor.callback.UserCallback;
import com.elritec.app.doctor.entity.Message;
import com.elritec.app.doctor.entity.Messages;
import com.elritec.app.doctor.entity.Meta;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.persistence.Preferences;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.HashMap;

import okhttp3.FormBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * ApiClient and its callbacks against the stub: how failures reach onFailure, and a forwarded
 * message reaching the other account.
 */
public class ApiClientTest extends StubServerTest {

    @Test
    public void failuresReachOnFailureWithTheirCode() throws Exception {
        // a reply whose "error" is not 0
        assertEquals(-2002, loginFailure("wrong-password"));

        // a failed HTTP status
        String stubUrl = ApiClient.baseUrl;
        // The extra path segment makes the login miss the stub's routes. baseUrl is static, so it
        // stays changed for the rest of this test, and startStub resets it before the next one.
        ApiClient.baseUrl = stubUrl + "missing/";
        assertEquals(404, loginFailure("123456"));

        // no reply at all: nothing listens on the port
        ServerSocket socket = new ServerSocket(0);
        // Port 0 lets the system pick a free port. Closing the socket at once leaves a port that
        // refuses connections.
        int closedPort = socket.getLocalPort();
        socket.close();
        ApiClient.baseUrl = "http://127.0.0.1:" + closedPort + "/";
        // With no connection at all, the test expects onFailure to get -1001 rather than an HTTP
        // status.
        assertEquals(-1001, loginFailure("123456"));
    }

    @Test
    public void forwardedMessageReachesTheOtherAccountThroughLatest() {
        // Each signIn overwrites the stored token, so each token is read right after its own
        // sign-in.
        int sender = signIn("13800000001");
        String senderToken = Preferences.getToken(prefs);
        int receiver = signIn("13800000002");
        String receiverToken = Preferences.getToken(prefs);
        // The receiver's cursor is taken before the forward, so the later read returns only newer
        // messages.
        String cursor = latest(receiverToken, null).message_sync_at;

        // account 1 forwards the patient's question (message 5) to account 2, as MessageForwardActivity does
        Meta meta = new Meta();
        meta.type = 1;
        // A one-element array lets the anonymous callback hand its result back, and await polls
        // it.
        final Message[] forwarded = new Message[1];
        ApiClient.getInstance().messageForward(new FormBody.Builder()
                .add("token", senderToken)
                .add("receiver_id", String.valueOf(receiver))
                .add("receiver_type", "1")
                .add("message_id", "5")
                .add("meta", JSON.toJSONString(meta))
                .build(), new MessageCallback() {
            @Override
            protected void onSuccess(Message message) {
                forwarded[0] = message;
            }

            @Override
            protected void onFailure(BaseException exception) {
                throw new AssertionError("forward: " + exception.getStatusCode());
            }
        });
        await(() -> forwarded[0] != null);
        // In the forward reply, user_id is the receiving account and sender_id is the sender.
        assertEquals(receiver, forwarded[0].user_id);
        assertEquals(sender, forwarded[0].sender_id);

        Messages messages = latest(receiverToken, cursor);
        assertEquals(1, messages.messages.size());
        Message received = messages.messages.get(0);
        assertEquals(forwarded[0].id, received.id);
        // On the receiver's side, user_id is the other party, the sender, and group_id 0 marks a
        // direct message.
        assertEquals(sender, received.user_id);
        assertEquals(sender, received.sender_id);
        assertEquals(0, received.group_id);
        assertEquals(1, received.meta.type);
        assertEquals("张医生，我最近血压有点高，需要调药吗？", received.body.text);
        // The cursor moves forward, and a read with the new cursor returns nothing, so the message
        // arrives once.
        assertNotEquals(cursor, messages.message_sync_at);
        assertEquals(0, latest(receiverToken, messages.message_sync_at).messages.size());
    }

    /** The code onFailure gets for a sign-in of 13800000001 with this password. */
    private int loginFailure(String password) {
        // The code stays 0 until onFailure stores one, so await depends on every failure code
        // being non-zero.
        final int[] code = new int[1];
        ApiClient.getInstance().login(new FormBody.Builder()
                .add("mobile", "13800000001")
                .add("password", password)
                .build(), new UserCallback() {
            @Override
            protected void onSuccess(User user) {
                throw new AssertionError("signed in");
            }

            @Override
            protected void onFailure(BaseException exception) {
                code[0] = exception.getStatusCode();
            }
        });
        await(() -> code[0] != 0);
        return code[0];
    }

    /** messageLatest as IMPushService calls it. */
    private Messages latest(String token, String syncAt) {
        final Messages[] reply = new Messages[1];
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        // The first read passes null and later reads pass the cursor from the previous reply.
        params.put("message_sync_at", syncAt);
        // At most 30 messages are asked for in one call.
        params.put("size", "30");
        ApiClient.getInstance().messageLatest(params, new MessagesCallback() {
            @Override
            protected void onSuccess(Messages messages) {
                reply[0] = messages;
            }

            @Override
            protected void onFailure(BaseException exception) {
                throw new AssertionError("messageLatest: " + exception.getStatusCode());
            }
        });
        await(() -> reply[0] != null);
        return reply[0];
    }
}
