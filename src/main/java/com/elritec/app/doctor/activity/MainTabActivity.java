/*
 * Runs the main screen: a three-tab FragmentTabHost inside a navigation drawer, plus a binding to
 * IMPushService whose push bundles arrive in newResponse. onCreate builds the toolbar and drawer,
 * loads the signed-in user from UserDAO, and calls init to fill the drawer and build the tabs. It
 * then fires three client requests whose callbacks check for a newer build and store friends and
 * groups locally. A message push updates the first tab's unread badge, while a notice push shows a
 * dialog that signs the user out. onResume binds the service each time, and onDestroy detaches the
 * listener and unbinds.
 */
package com.elritec.app.doctor.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elritec.app.doctor.BaseException;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.callback.BuildCallback;
import com.elritec.app.doctor.callback.ErrorCallback;
import com.elritec.app.doctor.callback.GroupsCallback;
import com.elritec.app.doctor.callback.UsersCallback;
import com.elritec.app.doctor.entity.Build;
import com.elritec.app.doctor.entity.Error;
import com.elritec.app.doctor.entity.Group;
import com.elritec.app.doctor.entity.Groups;
import com.elritec.app.doctor.entity.Message;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.entity.Users;
import com.elritec.app.doctor.fragment.BaseFragment;
import com.elritec.app.doctor.fragment.TabMainFragment;
import com.elritec.app.doctor.fragment.TabMineFragment;
import com.elritec.app.doctor.fragment.TabPatientsFragment;
import com.elritec.app.doctor.persistence.DatabaseHelper;
import com.elritec.app.doctor.persistence.GroupDAO;
import com.elritec.app.doctor.persistence.MessageDAO;
import com.elritec.app.doctor.persistence.Preferences;
import com.elritec.app.doctor.persistence.UserDAO;
import com.elritec.app.doctor.service.IMPushService;
import com.elritec.app.doctor.util.CircleTransform;
import com.elritec.app.doctor.util.ToastUtil;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class MainTabActivity extends BaseActivity implements IMPushService.PushListener {

    /**
     * Log tag; newResponse prefixes it to the message log line.
     */
    private static final String tag = MainTabActivity.class.getSimpleName();
    /**
     * fragmentArray, imageIds and tabLabels are parallel arrays indexed by tab position, so tab i
     * uses all three at index i. They must keep the same length and order, since init loops over
     * fragmentArray.length and indexes the other two with the same i.
     */
    private Class<?> fragmentArray[] =
            {TabMainFragment.class, TabPatientsFragment.class, TabMineFragment.class};
    private int imageIds[] =
            {R.drawable.tab_msg_selector, R.drawable.tab_contacts_selector,
                    R.drawable.tab_mine_selector};
    /**
     * Each label string also becomes the tab id, and FragmentTabHost uses that id as the fragment
     * tag. onTabChanged and setNoticeVisibleState match against these same strings.
     */
    private int tabLabels[] =
            {R.string.home, R.string.patient, R.string.mine};
    private FragmentTabHost mTabHost;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private LinearLayout mDrawerList;
    private TextView notice1;
    private TextView notice2;
    private TextView notice3;
    /**
     * Created on the first notice push and reused afterwards, so repeated notices don't stack
     * dialogs; onDestroy dismisses it.
     */
    private AlertDialog alert;
    /**
     * setNoticeVisibleState uses it to find the tab fragments by their tab tag.
     */
    private FragmentManager manager;
    private MessageDAO messageDAO;
    private UserDAO userDAO;
    private User user;
    private GroupDAO groupDAO;
    /**
     * Set when the binding connects and cleared on disconnect; onResume and onDestroy check it
     * before touching the listener.
     */
    private IMPushService mService;
    /**
     * Holds the result of the latest bindService call; it is only logged and reset.
     */
    private boolean isBind = false;


    /**
     * IMPushService calls this through the listener registered in onServiceConnected. An empty
     * bundle is ignored. The "message" key is checked first, so a bundle carrying both keys never
     * reaches the notice branch.
     */
    @Override
    public void newResponse(Bundle bundle) {
        if (!bundle.isEmpty()) {
            if (bundle.containsKey("message")) {
                // 接收到消息
                Message message = bundle.getParcelable("message");
                Log.d(tag + "--->", message.toString());
                // Passing true also refreshes TabMainFragment, but only when tab 0 is the current
                // tab.
                setNoticeVisibleState(1, true);
            } else if (bundle.containsKey("notice")) {
                String notice = bundle.getString("notice");
                Log.d("notice--->", notice);
                // The dialog is built on the first notice and kept in alert, so later notices
                // reuse the same instance.
                if (alert == null) {
                    alert = createBuilder("您的帐号已在别的设备登录").create();
                }
                // While the dialog is already up, a second notice does not call show again.
                if (!alert.isShowing()) {
                    alert.show();
                }
            }
        }
    }

    /**
     * Casting the binder to IMPushService.Binder only works when the service runs in this process.
     * The listener must be set before onStartCommand so pushes from that start reach this
     * activity.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            IMPushService.Binder binder = (IMPushService.Binder) service;
            mService = binder.getService();
            mService.setListener(MainTabActivity.this);
            // The service's onStartCommand is called directly rather than through startService,
            // with a null intent and zero flags and startId.
            mService.onStartCommand(null, 0, 0);
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    /**
     * Handles the response to client.version, which is requested from onCreate and from the
     * check-update drawer entry. A notification is posted only when the remote version_code is
     * strictly greater than this package's versionCode. For example, remote 12 against installed
     * 11 posts it, while 11 against 11 does nothing.
     */
    private BuildCallback buildCallback = new BuildCallback() {

        @Override
        protected void onSuccess(Build build) {
            if (build.version_code > getVersionCode(MainTabActivity.this)) {
                Uri uri = Uri.parse(build.url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The notification's tap opens build.url through ACTION_VIEW. NEW_TASK is set
                // because the intent is launched from a PendingIntent.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // A fixed request code with FLAG_UPDATE_CURRENT means a later check updates the
                // same PendingIntent's extras instead of creating a new one.
                PendingIntent contentIntent = PendingIntent.getActivity(MainTabActivity.this,
                        R.string.app_name, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification.Builder mBuilder =
                        new Notification.Builder(MainTabActivity.this)
                                .setTicker("发现新版本")
                                .setContentTitle("发现新版本")
                                .setContentText(build.changelog)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setWhen(System.currentTimeMillis())
                                .setLargeIcon(BitmapFactory.decodeResource(
                                        MainTabActivity.this.getResources(),
                                        R.mipmap.ic_launcher))
                                .setAutoCancel(true)
                                .setContentIntent(contentIntent);
                NotificationManager nm = (NotificationManager) MainTabActivity.this
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id R.string.desc makes repeated checks replace the existing update
                // notification rather than add another.
                nm.notify(R.string.desc, mBuilder.getNotification());
            }
        }

        @Override
        protected void onFailure(BaseException exception) {
            // A failed version check only shows the status code.
            ToastUtil.show(MainTabActivity.this, exception.getStatusCode());
        }
    };

    /**
     * Stores each returned friend through userDAO.create; the boolean result is only logged.
     * userDAO is set in onCreate before the request is sent.
     */
    private UsersCallback usersCallback = new UsersCallback() {
        @Override
        protected void onSuccess(Users users) {
            for (User user : users.users) {
                boolean result = userDAO.create(user);
                Log.d("create", user.id + "--" + result);
            }
        }

        @Override
        protected void onFailure(BaseException exception) {
            ToastUtil.show(MainTabActivity.this, exception.getStatusCode());
        }
    };

    /**
     * Stores each returned group through groupDAO.create, logging the id and result the same way
     * as the friends callback.
     */
    private GroupsCallback groupsCallback = new GroupsCallback() {
        @Override
        protected void onSuccess(Groups groups) {
            for (Group group : groups.groups) {
                boolean result = groupDAO.create(group);
                Log.d("create", group.id + "--" + result);
            }
        }

        @Override
        protected void onFailure(BaseException exception) {
            ToastUtil.show(MainTabActivity.this, exception.getStatusCode());
        }
    };

    /**
     * Runs after the server accepts logout. The ping alarm is cancelled first, then the service is
     * told to close, the database helper is closed and preferences are wiped. Only after that does
     * it open LoginActivity and finish.
     */
    private ErrorCallback logoutCallback = new ErrorCallback() {

        @Override
        protected void onSuccess(Error error) {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // FLAG_NO_CREATE returns null when no matching ping PendingIntent exists, so
            // cancelling happens only if one was registered. The ping intent must match the one
            // used to schedule the alarm for am.cancel to remove it.
            PendingIntent operation = PendingIntent.getService(MainTabActivity.this, 0,
                    IMPushService.pingIntent(MainTabActivity.this),
                    PendingIntent.FLAG_NO_CREATE);
            if (operation != null) {
                am.cancel(operation);
                operation.cancel();
            }
            startService(IMPushService.closeIntent(getApplicationContext()));
            DatabaseHelper helper = DatabaseHelper.getHelper(getApplicationContext());
            helper.close();
            // Resets the user id to 0 and the token to null before clearing all preferences.
            Preferences.setUserId(prefs, 0);
            Preferences.setToken(prefs, null);
            Preferences.clear(prefs);
            // RESULT_OK reaches any caller that started this activity for a result.
            setResult(RESULT_OK);
            startActivity(new Intent(MainTabActivity.this, LoginActivity.class));
            finish();
        }

        @Override
        protected void onFailure(BaseException exception) {
            // On failure the user stays signed in and only sees the status code.
            ToastUtil.show(getApplicationContext(), exception.getStatusCode());
        }
    };


    /**
     * When an existing instance receives a new intent, it binds to the push service again so
     * onServiceConnected can register this activity as the listener.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        bindService(IMPushService.openIntent(getApplicationContext()), mConnection, BIND_AUTO_CREATE);
    }

    /**
     * syncState runs after state restore so the drawer icon matches the drawer's open or closed
     * state. mDrawerToggle is always created in onCreate, which runs before this.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    /**
     * The order of steps matters. The content view comes before every findViewById, and the
     * toolbar is ready before the drawer toggle takes it. user must be loaded before init reads
     * its avatar URL and nickname. The requests go last because their callbacks use userDAO and
     * groupDAO.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab_drawer_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_drawer);
        toolbar.setTitle(getResources().getString(R.string.home));
        setSupportActionBar(toolbar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (LinearLayout) findViewById(R.id.left_drawer);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // R.string.about and R.string.ok are passed as the toggle's open and close accessibility
        // descriptions.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.about, R.string.ok) {

            // The options menu is rebuilt whenever the drawer closes or opens.
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // The open flag is set true here and on each resume, and false in onStop and onDestroy.
        Preferences.setIsOpen(prefs, true);

        manager = getSupportFragmentManager();
        messageDAO = new MessageDAO(getApplicationContext());
        userDAO = new UserDAO(getApplicationContext());
        groupDAO = new GroupDAO(getApplicationContext());
        // Looks up the user by the inherited userId; init dereferences the result.
        user = userDAO.findById(userId);
        init();
        // The three requests are sent without waiting on each other, and the token is read from
        // prefs for each one.
        client.version(buildCallback);
        client.friends(Preferences.getToken(prefs), usersCallback);
        client.groups(Preferences.getToken(prefs), groupsCallback);
    }

    /**
     * Fills the drawer header with the user's avatar, cropped to a circle by CircleTransform with
     * a default drawable on load error, and the nickname. Each drawer entry opens its screen and
     * closes the drawer. The tabs are built after that.
     */
    private void init() {
        ImageView avatarImage = (ImageView) findViewById(R.id.avatar);
        Picasso.with(this)
                .load(user.header_image_url)
                .error(R.drawable.ic_avatar_default)
                .transform(new CircleTransform())
                .into(avatarImage);
        TextView nameText = (TextView) findViewById(R.id.name);
        nameText.setText(user.nick_name);
        findViewById(R.id.my_homepage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainTabActivity.this, HomepageActivity.class));
                mDrawerLayout.closeDrawers();
            }
        });
        findViewById(R.id.my_patients).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainTabActivity.this, PatientsActivity.class));
                mDrawerLayout.closeDrawers();
            }
        });
        findViewById(R.id.my_friends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainTabActivity.this, FriendsActivity.class));
                mDrawerLayout.closeDrawers();
            }
        });
        findViewById(R.id.my_qr_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainTabActivity.this, QRCodeGenerateActivity.class));
                mDrawerLayout.closeDrawers();
            }
        });
        // The schedules entry only closes the drawer.
        findViewById(R.id.my_schedules).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawers();
            }
        });
        findViewById(R.id.pwd_modify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainTabActivity.this, PwdModifyActivity.class));
                mDrawerLayout.closeDrawers();
            }
        });
        // The term entry and the about entry both open AboutUSActivity.
        findViewById(R.id.term).setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainTabActivity.this, AboutUSActivity.class));

                    mDrawerLayout.closeDrawers();
                }
        });

        // Reuses buildCallback, so when no newer build exists nothing is shown to the user.
        findViewById(R.id.check_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                client.version(buildCallback);
                mDrawerLayout.closeDrawers();
            }
        });
        findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainTabActivity.this, AboutUSActivity.class));

                mDrawerLayout.closeDrawers();
            }
        });
        // Asks for confirmation first. OK posts the stored token as a form body to logout, and
        // logoutCallback performs the sign-out on success. Cancel only dismisses the dialog.
        findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawers();
                new AlertDialog.Builder(MainTabActivity.this)
                        .setTitle("确定退出账号？")
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                RequestBody requestBody =
                                        new FormBody.Builder()
                                                .add("token", Preferences.getToken(prefs))
                                                .build();
                                client.logout(requestBody, logoutCallback);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create().show();
            }
        });

        notice1 = (TextView) findViewById(R.id.notice1);
        notice2 = (TextView) findViewById(R.id.notice2);
        notice3 = (TextView) findViewById(R.id.notice3);

        // setup must run before addTab; fragments are placed into the realtabcontent container.
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(getApplicationContext(), getSupportFragmentManager(), R.id.realtabcontent);
        mTabHost.setBackgroundColor(getResources().getColor(android.R.color.white));
        mTabHost.getTabWidget().setDividerDrawable(android.R.color.transparent);
        mTabHost.getTabWidget().setBackgroundColor(getResources().getColor(android.R.color.white));
        int count = fragmentArray.length;

        // Each tab is added with its label string as its id, and addTab creates no fragment
        // arguments since null is passed.
        for (int i = 0; i < count; i++) {
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec
                    (getResources().getString(tabLabels[i]))
                    .setIndicator(getIndicator(i));
            mTabHost.addTab(tabSpec, fragmentArray[i], null);
        }

        // Switching tabs sets the toolbar title to the tab label and clears that tab's badge.
        // Passing false means no fragment is refreshed. Tab 1 recomputes its unread count, which
        // hides the badge when the count is 0.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (tabId.equals(getResources().getString(R.string.home))) {
                    toolbar.setTitle(getResources().getString(R.string.home));
                    setNoticeVisibleState(1, false);
                } else if (tabId.equals(getResources().getString(R.string.patient))) {
                    toolbar.setTitle(getResources().getString(R.string.patient));
                    setNoticeVisibleState(2, false);
                } else if (tabId.equals(getResources().getString(R.string.mine))) {
                    toolbar.setTitle(getResources().getString(R.string.mine));
                    setNoticeVisibleState(3, false);
                }
            }
        });

    }

    /**
     * Inflates indicator_view, whose root must be a TextView for this cast to work. It sets the
     * label and places the tab icon above the text as a top compound drawable.
     */
    private View getIndicator(int position) {
        TextView indicator = (TextView) View.inflate(this, R.layout.indicator_view, null);
        indicator.setText(tabLabels[position]);
        indicator.setCompoundDrawablesWithIntrinsicBounds
                (0, imageIds[position], 0, 0);
        return indicator;
    }

    /**
     * The dialog cannot be cancelled, so only OK closes it, and back or an outside touch does
     * nothing. OK runs the same sign-out steps as logoutCallback but never contacts the server.
     */
    private AlertDialog.Builder createBuilder(String alertMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alertMsg)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                PendingIntent operation = PendingIntent.getService(MainTabActivity.this, 0,
                                        IMPushService.pingIntent(MainTabActivity.this), PendingIntent.FLAG_NO_CREATE);
                                if (operation != null) {
                                    am.cancel(operation);
                                    operation.cancel();
                                }
                                startService(IMPushService.closeIntent(getApplicationContext()));
                                DatabaseHelper helper = DatabaseHelper.getHelper(getApplicationContext());
                                helper.close();
                                Preferences.setUserId(prefs, 0);
                                Preferences.setToken(prefs, null);
                                Preferences.clear(prefs);
                                setResult(RESULT_OK);
                                startActivity(new Intent(MainTabActivity.this, LoginActivity.class));
                                finish();
                            }
                        });
        return builder;
    }

    /**
     * position is 1-based (1 to 3) while getCurrentTab is 0-based, so case 1 checks tab 0. Any
     * other position does nothing.
     */
    public void setNoticeVisibleState(int position, boolean isConversationUpdate) {
        switch (position) {
            case 1:
                // The tab 1 badge comes from the unread count in messageDAO. The tab 2 and tab 3
                // badges are driven only by the flag.
                long count = messageDAO.countUnreadMessage();
                if (count > 0) {
                    // Counts above 99 are shown as "...". For example, 7 gives "7" and 150 gives
                    // "...". The ternary mixes a String and a long, so the result is boxed and
                    // passed to String.valueOf(Object).
                    notice1.setText(String.valueOf((count > 99 ? "..." : count)));
                    notice1.setVisibility(View.VISIBLE);
                } else {
                    notice1.setVisibility(View.GONE);
                }

                // The fragment is looked up by its tab tag only while that tab is current.
                if (isConversationUpdate && mTabHost.getCurrentTab() == 0) {
                    BaseFragment fragment = (TabMainFragment)
                            manager.findFragmentByTag(getResources().getString(R.string.home));
                    fragment.refreshView();
                }
                break;
            case 2:
                // true shows the badge and false hides it; onTabChanged always passes false.
                notice2.setVisibility(isConversationUpdate ? View.VISIBLE : View.GONE);
                if (isConversationUpdate && mTabHost.getCurrentTab() == 1) {
                    BaseFragment fragment = (TabPatientsFragment)
                            manager.findFragmentByTag(getResources().getString(R.string.patient));
                    fragment.refreshView();
                }
                break;
            case 3:
                notice3.setVisibility(isConversationUpdate ? View.VISIBLE : View.GONE);
                if (isConversationUpdate && mTabHost.getCurrentTab() == 2) {
                    BaseFragment fragment = (TabMineFragment) manager.findFragmentByTag(getResources().getString(R.string.mine));
                    fragment.refreshView();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取Manifest版本号
     */
    protected int getVersionCode(Context context) {
        // Reads the versionCode of this app's own package. The checked NameNotFoundException is
        // rethrown wrapped as a RuntimeException.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Binds on every resume. When the service is already connected, the listener is also set right
     * away, because onServiceConnected is not called again for a connection that is already bound.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Preferences.setIsOpen(prefs, true);

        if (mService != null) {
            isBind = bindService(IMPushService.openIntent(getApplicationContext()), mConnection, BIND_AUTO_CREATE);
            Log.d("bind", isBind + "");
            mService.setListener(this);
        } else {
            isBind = bindService(IMPushService.openIntent(getApplicationContext()), mConnection, BIND_AUTO_CREATE);
            Log.d("bind", isBind + "");
        }
        // Refreshes the tab 1 unread badge on return without refreshing the fragment.
        setNoticeVisibleState(1, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the open flag whenever the activity leaves the foreground.
        Preferences.setIsOpen(prefs, false);
    }

    /**
     * The alert is dismissed and the listener removed before unbinding, so the service has no
     * reference back to this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        Preferences.setIsOpen(prefs, false);
        if (alert != null) {
            alert.dismiss();
        }
        if (mService != null) {
            mService.setListener(null);
        }
        unbindService(mConnection);
        isBind = false;
        super.onDestroy();
    }

}
