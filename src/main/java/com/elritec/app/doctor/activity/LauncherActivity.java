/*
 * Launch screen that shows a splash image, then after two seconds either reveals three swipeable
 * feature pages or routes straight on and closes. The Timer's task decides the route: while the
 * stored first flag is set it asks the main-thread Handler to swap the splash for the pages;
 * otherwise it opens the main tabs, the auth screen or the login screen from the saved token and
 * the stored user's doctor field. The entrance button on the last page runs the same routing and
 * clears the flag, so the pages reappear on later launches until that button is pressed.
 */
package com.elritec.app.doctor.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elritec.app.doctor.R;
import com.elritec.app.doctor.adapter.ViewPagerAdapter;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.persistence.Preferences;
import com.elritec.app.doctor.persistence.UserDAO;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LauncherActivity extends Activity {
    private ImageView entranceImage;
    private FrameLayout feturesLayout;
    private ViewPager viewPager;
    private LinearLayout indicatorLayout;
    private Button entranceButton;

    private Timer timer;

    // Hides the splash image and shows the feature pages
    private Handler handler = new Handler(){
        // The Handler is built with no Looper while the activity is constructed, so it posts to
        // the main thread; the TimerTask runs on the Timer's own thread and must not touch views
        // directly.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            entranceImage.setVisibility(View.GONE);
            feturesLayout.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Filled once in init and handed to the pager adapter; its order is the page order.
     */
    private ArrayList<View> pageViews = new ArrayList<>();
    private int[] images = new int[]{
            R.drawable.img_vp_1,
            R.drawable.img_vp_2,
            R.drawable.img_vp_3,
    };

    /**
     * Titles and subtitles are read by the same index as images, so all three arrays must stay the
     * same length as the page loop's count.
     */
    private String[] titles = new String[]{"管理患者","诊后随访","患教课程"};
    private String[] subTitles = new String[]{"全新模式 方便","在线沟通 即时","在线直播 分享"};

    /**
     * The indicator dot currently drawn as selected, kept so the next page change can reset it and
     * only one dot stays highlighted.
     */
    private ImageView mPreSelectedBt;

    public SharedPreferences prefs;
    private ViewPagerAdapter viewPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_launcher);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        NotificationManager  mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted, since the launcher is being opened again.
        mNotificationManager.cancelAll();
        // init must run before the timer is scheduled, because the Handler's message reads
        // entranceImage and feturesLayout, which init assigns.
        init();
        timer= new Timer();
        // One run after 2000 ms; the Timer's thread stays alive until onDestroy cancels it.
        timer.schedule(new LaunchRouteTask(), 2000);
    }

    class LaunchRouteTask extends TimerTask{
        @Override
        public void run() {
            // On the first-flag path the activity stays open and nothing is cleared; the pages
            // wait for the entrance button.
            if (Preferences.getFirst(prefs)){
                handler.sendEmptyMessage(0);
            } else {
                if (!TextUtils.isEmpty(Preferences.getToken(prefs))) {
                    UserDAO userDAO = new UserDAO(getApplicationContext());
                    User user = userDAO.findById(Preferences.getUserId(prefs));
                    // A stored user with a doctor record goes to the main tabs; one without goes
                    // to AuthActivity to finish that step.
                    if (user.doctor != null) {
                        startActivity(new Intent(LauncherActivity.this, MainTabActivity.class));
                    } else {
                        startActivity(new Intent(LauncherActivity.this,AuthActivity.class));
                    }
                } else {
                    startActivity(new Intent(LauncherActivity.this, LoginActivity.class));
                }
                // The flag is cleared and the screen finished only after a route is chosen, so
                // back navigation does not return here.
                Preferences.setFirst(prefs, false);
                finish();
            }
        }
    }

    private void init(){
        entranceImage = (ImageView) findViewById(R.id.entrance);
        feturesLayout = (FrameLayout) findViewById(R.id.fetures_layout);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        indicatorLayout = (LinearLayout) findViewById(R.id.number_layout);
        entranceButton = (Button) findViewById(R.id.entrance_button);
        // Hidden until the last page is selected in onPageSelected.
        entranceButton.setVisibility(View.GONE);
        entranceButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!TextUtils.isEmpty(Preferences.getToken(prefs))) {
                    UserDAO userDAO = new UserDAO(getApplicationContext());
                    User user = userDAO.findById(Preferences.getUserId(prefs));
                    if (user.doctor != null) {
                        startActivity(new Intent(LauncherActivity.this, MainTabActivity.class));
                    } else {
                        startActivity(new Intent(LauncherActivity.this, AuthActivity.class));
                    }
                } else {
                    startActivity(new Intent(LauncherActivity.this, LoginActivity.class));
                }
                Preferences.setFirst(prefs,false);
                finish();
            }
        });
        // The bound of 3 must match the images, titles and subTitles arrays, or indexing past
        // their end throws.
        for (int i = 0; i < 3; i++)
        {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_view_pager, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            imageView.setImageResource(images[i]);
            TextView subTitleView = (TextView) view.findViewById(R.id.subtitle);
            subTitleView.setText(subTitles[i]);
            TextView titleView = (TextView) view.findViewById(R.id.title);
            titleView.setText(titles[i]);
            pageViews.add(view);
        }

        // indicatorLayout's children must be ImageViews, one per page; the first is marked because
        // the pager opens on page 0.
        ImageView currentBt = (ImageView) indicatorLayout.getChildAt(0);
        currentBt.setImageResource(R.drawable.ic_indicator_selected);
        mPreSelectedBt = currentBt;

        viewPagerAdapter = new ViewPagerAdapter(pageViews);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                // Index 2 is the last page, where the entrance button takes the indicator's place.
                // For example, swiping from page 1 to 2 shows the button, hides the dots, resets
                // child 1 to normal and marks child 2.
                if (position == 2){
                    entranceButton.setVisibility(View.VISIBLE);
                    indicatorLayout.setVisibility(View.GONE);
                } else {
                    entranceButton.setVisibility(View.GONE);
                    indicatorLayout.setVisibility(View.VISIBLE);
                }
                // Guards the reset of the old dot in case no dot has been marked yet; init
                // normally sets one before the listener is added.
                if (mPreSelectedBt != null)
                {
                    mPreSelectedBt.setImageResource(R.drawable.ic_indicator_normal);
                }
                ImageView currentBt = (ImageView) indicatorLayout.getChildAt(position);
                currentBt.setImageResource(R.drawable.ic_indicator_selected);
                mPreSelectedBt = currentBt;
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A screen closed within the two seconds routes nowhere, and the Timer's thread ends.
        timer.cancel();
        super.onDestroy();
    }
}
