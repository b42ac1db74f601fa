/*
 * Keeps one WebSocket connection to the push server and turns its frames into local data. Once the
 * socket opens, the session token goes out as the first frame. Each beat reply sets the beat text,
 * the alarm period and a list of notifications. Each notification is stored and handed to a
 * main-thread handler, which fetches the matching messages, friend requests, user or group over
 * HTTP, stores them, and acknowledges with an "n_id=" frame. Beats go out from a timer thread and
 * from alarm-driven ping intents, all through one write thread, and only while the connection flag
 * is set.
 */
package com.elritec.app.doctor.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elritec.app.doctor.ApiClient;
import com.elritec.app.doctor.BaseException;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.activity.LauncherActivity;
import com.elritec.app.doctor.callback.GroupCallback;
import com.elritec.app.doctor.callback.MessagesCallback;
import com.elritec.app.doctor.callback.RequestersCallback;
import com.elritec.app.doctor.callback.UserCallback;
import com.elritec.app.doctor.entity.Audio;
import com.elritec.app.doctor.entity.Beat;
import com.elritec.app.doctor.entity.Error;
import com.elritec.app.doctor.entity.Group;
import com.elritec.app.doctor.entity.Messages;
import com.elritec.app.doctor.entity.Notification;
import com.elritec.app.doctor.entity.Requester;
import com.elritec.app.doctor.entity.Requesters;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.persistence.GroupDAO;
import com.elritec.app.doctor.persistence.MessageDAO;
import com.elritec.app.doctor.persistence.NotificationDAO;
import com.elritec.app.doctor.persistence.Preferences;
import com.elritec.app.doctor.persistence.RequesterDAO;
import com.elritec.app.doctor.persistence.UserDAO;
import com.elritec.app.doctor.util.FileDownLoadTask;
import com.elritec.app.doctor.util.FileUtil;
import com.elritec.app.doctor.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.ws.WebSocket;
import okhttp3.ws.WebSocketCall;
import okhttp3.ws.WebSocketListener;

import okio.Buffer;

/**
 * Runs both as a started and bound Service and as the socket's listener, so socket callbacks and
 * service lifecycle calls touch the same fields from different threads.
 */
public class IMPushService extends Service implements WebSocketListener {

    /**
     * Used as the log tag and also as the wake-lock tag in onStartCommand and onMessage.
     */
    private static final String tag = IMPushService.class.getSimpleName();

    /**
     * onStartCommand only tells ping and close apart; any other action, including this one, is
     * just logged while connected.
     */
    private static final String ACTION_OPEN = "com.elritec.app.doctor.service.ACTION_OPEN";
    private static final String ACTION_PING = "com.elritec.app.doctor.service.ACTION_PING";
    private static final String ACTION_CLOSE = "com.elritec.app.doctor.service.ACTION_CLOSE";

    /**
     * Message codes for ServiceHandler: a stored notification to act on, a server error object, or
     * a plain text to log.
     */
    private final static int MSGNOTICE = 0x100;
    private final static int MSGERROR = 0x101;
    private final static int MSGUNKNOWN = 0x102;

    /**
     * Schedules the repeating ping intent that wakes the device and re-enters onStartCommand to
     * send a beat.
     */
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    /**
     * The timer's period is fixed when it is scheduled in onCreate, so later changes to interval
     * reach only the alarm, not this task.
     */
    private BeatTimerTask timerTask;
    private Timer timer;

    private MessageDAO messageDAO;
    private GroupDAO groupDAO;
    private UserDAO userDAO;
    private NotificationDAO notificationDAO;
    private RequesterDAO requesterDAO;

    /**
     * The signed-in user, loaded from the local store in onCreate; its id decides whether incoming
     * messages and audio start out read.
     */
    private User my;

    private SharedPreferences prefs;

    /**
     * Built in onCreate on the main thread, so its messages, and the HTTP calls they start, run on
     * the main looper.
     */
    private ServiceHandler serviceHandler;
    /**
     * Bound to the main looper as well; used to reach the listener and show toasts from the socket
     * thread.
     */
    private Handler mHandler;

    private ApiClient httpClient;
    private WebSocketCall webSocketCall;

    /**
     * Null until onOpen; each send and close() goes through it.
     */
    private WebSocket mWebSocket;

    /**
     * The ping PendingIntent last handed to the alarm; close cancels the alarm through it.
     */
    private PendingIntent operation;

    /**
     * Returned from every bind; a client in the same process calls getService on it to reach this
     * instance and set a listener.
     */
    private final IBinder mBinder = new Binder();

    /**
     * When null, a newly synced message becomes a system notification instead of a listener
     * callback.
     */
    private PushListener mListener;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class Binder extends android.os.Binder {
        public IMPushService getService() {
            return IMPushService.this;
        }
    }

    public synchronized void setListener(PushListener listener) {
        mListener = listener;
    }

    /**
     * The bundle holds either a "message" parcelable (the last synced message) or a "notice"
     * string (a server error text).
     */
    public interface PushListener {
        void newResponse(Bundle data);
    }

    /**
     * Set true in onOpen and false in onFailure and onClose; it gates every send and decides
     * whether onStartCommand opens a new connection.
     */
    private boolean isConnected = false;
    //定时心跳间隔时间单位秒
    private int interval = 30;


    /**
     * One thread keeps outgoing frames in call order and keeps socket writes off the main, timer
     * and reader threads.
     */
    private final Executor writeExecutor = Executors.newSingleThreadExecutor();

    /**
     * The three factories differ only in action; all target this service and are meant for
     * startService or a PendingIntent.
     */
    public static Intent openIntent(Context context) {
        Intent openIntent = new Intent(context, IMPushService.class);
        openIntent.setAction(ACTION_OPEN);
        return openIntent;
    }

    public static Intent pingIntent(Context context) {
        Intent pingIntent = new Intent(context, IMPushService.class);
        pingIntent.setAction(ACTION_PING);
        return pingIntent;
    }

    public static Intent closeIntent(Context context) {
        Intent closeIntent = new Intent(context, IMPushService.class);
        closeIntent.setAction(ACTION_CLOSE);
        return closeIntent;
    }

    /**
     * The beat text from the server's last successful reply; null before the first reply and after
     * a close, and sendBeatThroughWebSocket ignores null.
     */
    private String beatmsg;

    /**
     * When the socket is not connected, or there is no message yet, the frame is dropped rather
     * than queued, so nothing is resent after a reconnect.
     */
    private void sendBeatThroughWebSocket(final String message) {
        if (isConnected && message != null) {
            // The connection check happens now, on the caller's thread, but the write runs later
            // on the executor.
            writeExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        mWebSocket.sendMessage(RequestBody.create(WebSocket.TEXT, message));
                        // the login frame carries the session token, keep it out of the log
                        Log.d(tag, "sendBeat : " + (message != null && message.startsWith("token=") ? "token=***" : message));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Holds only a weak reference, so queued notices do not keep a destroyed service
        // reachable.
        serviceHandler = new ServiceHandler(this);
        mHandler = new Handler();
        httpClient = ApiClient.getInstance();

        // DAOs and the current user are set up only when a user id is stored. With id 0 they stay
        // null and the service stops itself.
        if (Preferences.getUserId(prefs) != 0) {

            notificationDAO = new NotificationDAO(getApplicationContext());
            userDAO = new UserDAO(getApplicationContext());
            groupDAO = new GroupDAO(getApplicationContext());
            requesterDAO = new RequesterDAO(getApplicationContext());
            messageDAO = new MessageDAO(getApplicationContext());
            my = userDAO.findById(Preferences.getUserId(prefs));

        } else {
            stopSelf();
        }

        // Daemon timer: the first beat fires 30 s after creation, then every 30 s. A beat is
        // dropped while disconnected or before beatmsg is known.
        timer = new Timer(true);
        timerTask = new BeatTimerTask();
        timer.schedule(timerTask, interval * 1000, interval * 1000);
    }

    @Override
    public void onDestroy() {
        // Stops only the timer beats; the socket and the alarm are left as they are.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(tag, "onStartCommand");

        // A partial wake lock keeps the CPU awake for the length of this call and is released
        // before it returns.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        wakelock.acquire();

        // enqueue connects asynchronously and reports through onOpen, onFailure, onMessage and
        // onClose of this listener.
        webSocketCall = httpClient.websocket();
        // While disconnected, every start (a ping alarm included) only tries to reconnect, and the
        // action is not read. After onFailure or onClose, the next alarm ping is what brings the
        // connection back.
        if (!isConnected) {
            webSocketCall.enqueue(this);
        } else {
            if (intent != null)
                if (ACTION_PING.equals(intent.getAction())) {
                    Log.d("action", "com.elritec.app.doctor.service.ACTION_PING");
                    if (beatmsg != null) {
                        sendBeatThroughWebSocket(beatmsg);
                    }
                } else if (ACTION_CLOSE.equals(intent.getAction())) {
                    Log.d("action", "com.elritec.app.doctor.service.ACTION_CLOSE");
                    // 4000 lies in the range the WebSocket standard leaves for application-defined
                    // close codes.
                    close(4000, "exit account close socket");
                    if (operation != null) alarmManager.cancel(operation);
                    // Clearing beatmsg makes any later timer or ping beat a no-op until a new beat
                    // reply arrives.
                    interval = 0;
                    beatmsg = null;
                    stopSelf();
                } else {
                    Log.d("action", "com.elritec.app.doctor.service.ACTION_OPEN");
                }
        }

        wakelock.release();


        // Service's default return value is START_STICKY (or its compatibility form), so the
        // system recreates the service after killing it; the flags argument passed here has no
        // effect on that.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        isConnected = true;
        mWebSocket = webSocket;
        if (response != null)
            Log.d("response-->", response.message());
        sendBeatThroughWebSocket("token=" + Preferences.getToken(prefs));
    }

    @Override
    public void onMessage(ResponseBody responseBody) throws IOException {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        // A reference-counted lock needs one release per acquire, which the finally below makes for
        // every frame.
        wakelock.setReferenceCounted(true);
        wakelock.acquire();
        try {
            // Binary and other non-text frames are only logged as hex.
            if (responseBody.contentType() == WebSocket.TEXT) {
                final JSONObject object = JSON.parseObject(responseBody.string().trim());
                Log.d("json", object.toString());
                if (object.containsKey("error")) {
                    int errorCode = object.getIntValue("error");
                    if (errorCode == 0) {
                        // The same object is parsed again into Beat to reach its typed flag and
                        // notification list.
                        Beat beat = JSONObject.parseObject(object.toJSONString(), Beat.class);
                        if (beat.flag != null) {
                            // The alarm period is five seconds shorter than the server's value: 60
                            // gives 55 s, that is 55000 ms below. A reply without a flag leaves
                            // both interval and beatmsg unchanged.
                            interval = beat.flag.interval - 5;
                            beatmsg = beat.flag.message;
                        }
                        if (beat.notifications != null) {
                            for (Notification notification : beat.notifications) {
                                // Each notification is saved before it is dispatched, and the
                                // handler deletes it again once its data has been fetched and
                                // acknowledged.
                                notificationDAO.create(notification);
                                Message msg = new Message();
                                msg.what = MSGNOTICE;
                                msg.obj = notification;
                                serviceHandler.sendMessage(msg);
                            }
                        }
                        // FLAG_NO_CREATE returns the ping PendingIntent that already exists for
                        // request code 0, or null. Both branches then reset the repeating alarm to
                        // start now with the current period, so every beat reply reschedules it.
                        operation = PendingIntent.getService(getApplicationContext(), 0, IMPushService.pingIntent(getApplicationContext()), PendingIntent.FLAG_NO_CREATE);
                        if (operation == null) {
                            operation = PendingIntent.getService(getApplicationContext(), 0, pingIntent(getApplicationContext()), PendingIntent.FLAG_UPDATE_CURRENT);
                            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval * 1000, operation);
                            Log.d(tag, "set new alarm");
                        } else {
                            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval * 1000, operation);
                            Log.d(tag, "alarm is seted");
                        }
                    } else {
                        // Non-zero codes are handed to the handler, which forwards only some of
                        // them to the listener.
                        Error error = JSON.parseObject(object.toJSONString(), Error.class);
                        Log.d("error--->", error.toString());
                        Message msg = new Message();
                        msg.what = MSGERROR;
                        msg.obj = error;
                        serviceHandler.sendMessage(msg);
                    }
                } else {
                    // This runs on the socket's reader thread, which has no Looper, so the toast is
                    // shown on the main thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(IMPushService.this, "返回数据格式错误:" + object.toString(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else {
                Log.d("onMessage--->", responseBody.source().readByteString().hex());
            }
        } finally {
            wakelock.release();
        }
        responseBody.close();
    }

    @Override
    public void onPong(Buffer buffer) {
        // Reading the buffer consumes it; a null buffer logs an empty line.
        Log.d("onPong-->", buffer != null ? buffer.readUtf8() : "");
    }

    @Override
    public void onFailure(IOException e, Response response) {
        // No reconnect is started here; the next onStartCommand does that because the flag is now
        // false.
        isConnected = false;
        if (response != null) Log.d(tag, "onFailure response--->" + response.toString());
        Log.d(tag, "onFailure IOException--->" + e.toString());
        e.printStackTrace();
    }

    @Override
    public void onClose(int code, String reason) {
        isConnected = false;
        Log.d(tag, "code : " + code + ",reason : " + reason);
    }

    /**
     * Cancels the pending call first, then sends a close frame on the open socket.
     */
    private void close(int code, String reason) {
        webSocketCall.cancel();
        try {
            mWebSocket.close(code, reason);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The callbacks below share one pattern: on success they store the fetched data, send the
     * "n_id=" acknowledgement and delete the local notification. On failure they only show the
     * status, so the notification row stays and the server gets no acknowledgement.
     */
    private RequestersCallback requestersCallback(final int nid) {
        return new RequestersCallback() {
            @Override
            protected void onSuccess(Requesters requesters) {
                for (Requester requester : requesters.users) {
                    requesterDAO.create(requester);
                }
                sendBeatThroughWebSocket("n_id=" + nid);
                notificationDAO.delete(nid);
            }

            @Override
            protected void onFailure(BaseException exception) {
                ToastUtil.show(getApplicationContext(), exception.getStatusCode());
            }
        };
    }

    private UserCallback userCallback(final int nid) {
        return new UserCallback() {
            @Override
            protected void onSuccess(User user) {
                userDAO.create(user);
                sendBeatThroughWebSocket("n_id=" + nid);
                notificationDAO.delete(nid);
            }

            @Override
            protected void onFailure(BaseException exception) {
                ToastUtil.show(getApplicationContext(), exception.getStatusCode());
            }
        };
    }

    private GroupCallback groupCallback(final int nid) {
        return new GroupCallback() {
            @Override
            protected void onSuccess(Group group) {
                groupDAO.create(group);
                sendBeatThroughWebSocket("n_id=" + nid);
                notificationDAO.delete(nid);
            }

            @Override
            protected void onFailure(BaseException exception) {

                // Status -3102 is acknowledged and removed as if it had succeeded; every other
                // failure leaves the notification in place.
                if (exception.getStatusCode() == -3102) {
                    sendBeatThroughWebSocket("n_id=" + nid);
                    notificationDAO.delete(nid);
                }

                ToastUtil.show(getApplicationContext(), exception.getStatusCode());
            }
        };
    }

    /**
     * Used for type 101 notifications; id is the notification id to acknowledge.
     */
    private MessagesCallback messagesCallback(final int id) {
        return new MessagesCallback() {
            @Override
            protected void onSuccess(final Messages messages) {

                if (messages != null && messages.messages != null && !messages.messages.isEmpty()) {
                    for (com.elritec.app.doctor.entity.Message message : messages.messages) {
                        // Storage may finish later, in a profile callback, when the message's
                        // group or user is not stored yet.
                        processMessage(message);
                    }
                }
                sendBeatThroughWebSocket("n_id=" + id);
                // The next type 101 fetch sends this value as message_sync_at, so it resumes after
                // the messages just received.
                Preferences.setMsgSyncAt(prefs, messages.message_sync_at);
                notificationDAO.delete(id);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            // new message
                            if (messages.messages != null && messages.messages.size() > 0) {
                                Bundle bundle = new Bundle();
                                // Only the newest message of the batch reaches the listener.
                                bundle.putParcelable("message", messages.messages.get(messages.messages.size() - 1));
                                mListener.newResponse(bundle);
                            }

                        } else {

                            // With no listener bound, the last message is shown as a system
                            // notification instead, once it is stored.
                            if (messages.messages != null && messages.messages.size() > 0) {

                                // The stored copy is looked up because storage may still be
                                // waiting on a profile fetch; in that case it is not found and no
                                // notification is shown.
                                com.elritec.app.doctor.entity.Message message = messageDAO.findMessageByMessageId(messages.messages.get(messages.messages.size() - 1).id);
                                if (message != null) notification(message);

                            }

                        }
                    }
                });
            }

            @Override
            protected void onFailure(BaseException exception) {
                ToastUtil.show(getApplicationContext(), exception.getStatusCode());
            }
        };
    }

    /**
     * Marks the message as delivered and sets read only for the user's own messages. It then makes
     * sure the group and the related user exist locally before storing it.
     */
    private void processMessage(com.elritec.app.doctor.entity.Message message) {

        message.send = 1;
        if (message.sender_id != my.id) {
            message.read = false;
        } else {
            message.read = true;
        }

        // Audio messages gain a local path and a duration before storage.
        if (message.meta.type == 3) {

            message = processAudio(message);

        }

        if (message.group_id != 0) {

            Group group = groupDAO.findById(message.group_id);

            // An unknown group is fetched first; groupProfileCallback stores it and then goes on
            // to the sender check.
            if (group == null) {

                HashMap<String, String> params = new HashMap<>();
                params.put("token", Preferences.getToken(prefs));
                params.put("group_id", String.valueOf(message.group_id));
                httpClient.groupProfile(params, groupProfileCallback(message));

            } else {
                storeWithUser(message, message.sender_id);
            }

        } else if (message.user_id != 0) {

            // Direct messages are keyed on user_id; a message with neither id is stored as is.
            storeWithUser(message, message.user_id);

        } else {

            messageDAO.create(message);

        }
    }

    /**
     * Stores the message once the given user (a direct message's other party, a group message's
     * sender) is stored, fetching an unknown user's profile first; group members need not be
     * friends.
     */
    private void storeWithUser(com.elritec.app.doctor.entity.Message message, int userId) {
        if (userDAO.findById(userId) == null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("token", Preferences.getToken(prefs));
            params.put("user_id", String.valueOf(userId));
            httpClient.userProfile(params, userProfileCallback(message));
        } else {
            messageDAO.create(message);
        }
    }

    /**
     * Starts the file download in the background and records both the cloud URL and the expected
     * cache path. Then it prepares a MediaPlayer on the remote URL, blocking until it is ready, to
     * read the length.
     */
    private com.elritec.app.doctor.entity.Message processAudio(com.elritec.app.doctor.entity.Message message) {
        new FileDownLoadTask(this, message.body.audio).execute();

        Audio audio = new Audio();
        audio.cloud = message.body.audio;
        try {
            // The cache file is named after the URL path's last segment: a path ending in /v/x.amr
            // gives x.amr in the "records" cache directory. A malformed URL leaves local unset.
            String fileName = new File(new URL(message.body.audio).getFile()).getName();
            File file = FileUtil.getDiskCacheDir(this, "records", fileName);
            audio.local = file.getAbsolutePath();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        MediaPlayer mediaPlayer = new MediaPlayer();
        try {

            mediaPlayer.setDataSource(message.body.audio);
            mediaPlayer.prepare();
            // getDuration is in milliseconds, and the seconds are rounded half up. For example,
            // 4700 ms becomes 5.
            audio.length = new BigDecimal(String.valueOf(mediaPlayer.getDuration() / 1000.0)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Released on both paths; if prepare failed, length keeps its default.
        mediaPlayer.release();

        if (message.sender_id != my.id) {
            audio.read = false;
        } else {
            audio.read = true;
        }

        message.body.audios = audio;

        return message;
    }

    /**
     * On success the message goes on to storeWithUser. On -3102 the group's stored messages are
     * deleted and this message is not stored; other failures only show the status.
     */
    private GroupCallback groupProfileCallback(final com.elritec.app.doctor.entity.Message message) {
        return new GroupCallback() {
            @Override
            protected void onSuccess(Group group) {
                groupDAO.create(group);
                storeWithUser(message, message.sender_id);
            }

            @Override
            protected void onFailure(BaseException exception) {

                if (exception.getStatusCode() == -3102) {

                    int row = messageDAO.deleteMessageByGroupId(message.group_id);
                    Log.d("message delete row", row + "");

                } else {

                    ToastUtil.show(IMPushService.this, exception.getStatusCode());
                }
            }
        };
    }

    /**
     * The message is stored only after its user is; on failure it is dropped and only the status
     * is shown.
     */
    private UserCallback userProfileCallback(final com.elritec.app.doctor.entity.Message message) {
        return new UserCallback() {
            @Override
            protected void onSuccess(User user) {

                userDAO.create(user);
                messageDAO.create(message);

            }

            @Override
            protected void onFailure(BaseException exception) {
                ToastUtil.show(IMPushService.this, exception.getStatusCode());
            }
        };
    }

    private static class ServiceHandler extends Handler {
        WeakReference<IMPushService> serviceWeakReference;

        ServiceHandler(IMPushService service) {
            serviceWeakReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message message) {
            final IMPushService service = serviceWeakReference.get();
            switch (message.what) {
                case MSGNOTICE: {
                    Notification notice = (Notification) message.obj;
                    int id = notice.id;
                    int type = notice.type;
                    // Dispatches on notice type: 101 fetches up to 30 messages after the saved
                    // sync point, 201 the friend requesters, 301 the friend's profile and 302 the
                    // group's profile. Each one acknowledges in its callback.
                    if (type == 101) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("token", Preferences.getToken(service.prefs));
                        params.put("message_sync_at", Preferences.getMsgSyncAt(service.prefs));
                        params.put("size", "30");
                        service.httpClient.messageLatest(params, service.messagesCallback(id));
                    } else if (type == 201) {

                        service.httpClient.requesters(Preferences.getToken(service.prefs), service.requestersCallback(id));

                    } else if (type == 301) {

                        HashMap<String, String> params = new HashMap<>();
                        params.put("token", Preferences.getToken(service.prefs));
                        params.put("user_id", String.valueOf(notice.friend_id));
                        service.httpClient.userProfile(params, service.userCallback(id));

                    } else if (type == 302) {

                        HashMap<String, String> params = new HashMap<>();
                        params.put("token", Preferences.getToken(service.prefs));
                        params.put("group_id", String.valueOf(notice.group_id));
                        service.httpClient.groupProfile(params, service.groupCallback(id));

                    } else {

                        // Unknown types are acknowledged at once so the server stops resending
                        // them; the local row is not deleted here.
                        Log.d(tag, "unknow notice id : " + type);
                        service.sendBeatThroughWebSocket("n_id=" + id);

                    }
                    break;
                }
                case MSGERROR: {
                    final Error error = (Error) message.obj;
                    // Only these two codes are shown to a bound listener as a notice; any other
                    // error is logged. With no listener, nothing is shown.
                    if (error.error == -2004 || error.error == -2005) {
                        service.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (service.mListener != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("notice", error.message);
                                    service.mListener.newResponse(bundle);
                                }
                            }
                        });
                    } else {
                        Log.d(tag, "error : " + error.message);
                    }

                    break;
                }

                case MSGUNKNOWN: {
                    String text = (String) message.obj;
                    Log.d(tag, "error : " + text);
                    break;
                }

                default: {
                    Log.d(tag, "unknown error");
                    break;
                }
            }

            super.handleMessage(message);
        }
    }

    /**
     * Runs on the timer's daemon thread and only queues a beat; beatmsg is read at each tick, so
     * it picks up the latest server text.
     */
    class BeatTimerTask extends TimerTask {
        @Override
        public void run() {
            sendBeatThroughWebSocket(beatmsg);
        }
    }

    /**
     * Opens the launcher when tapped. The text is the sender's display name for direct messages;
     * otherwise it is "group name:text", because the concatenation binds tighter than the
     * conditional.
     */
    private void notification(com.elritec.app.doctor.entity.Message message) {

        Intent intent = new Intent(this, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        android.app.Notification.Builder mBuilder =
                new android.app.Notification.Builder(this)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(
                                message.user != null ? message.user.displayName() : message.group.name + ":" + message.body.text
                        )
                        .setAutoCancel(true)
                        .setTicker(
                                message.user != null ? message.user.displayName() : message.group.name + ":" + message.body.text
                        )
                        .setDefaults(android.app.Notification.DEFAULT_LIGHTS | android.app.Notification.DEFAULT_SOUND)
                        .setVibrate(new long[]{0, 200, 300, 200})
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentIntent(pendingIntent);

        // The message id is the notification id, so each message gets its own entry and a repeat
        // id replaces the earlier one.
        notificationManager.notify(message.id, mBuilder.getNotification());

    }

}
