/*
 * Shows another user's profile and lets the current user add that user as a contact. onCreate
 * reads the "user_id" extra and requests the profile with the stored token. userCallback keeps the
 * returned User and calls assign, which fills the views and attaches the click handlers. The add
 * button posts a friend request through client.userAdd, either at once or after a verification
 * dialog, depending on the profile's verify_when_follow flag. addStatusCallback then reacts to the
 * returned status and closes this screen.
 */
package com.elritec.app.doctor.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.elritec.app.doctor.BaseException;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.callback.StatusCallback;
import com.elritec.app.doctor.callback.UserCallback;
import com.elritec.app.doctor.entity.Status;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.persistence.Preferences;
import com.elritec.app.doctor.util.ToastUtil;

import java.util.HashMap;

import okhttp3.FormBody;

public class PersonActivity extends BaseActivity {

    /**
     * Set only by userCallback and null until the profile request succeeds; assign and every click
     * handler it attaches read this object.
     */
    private User user;
    /**
     * Taken from the "user_id" extra and 0 when the extra is absent; it is sent as user_id for the
     * profile and as friend_id when adding.
     */
    private int userId;

    private ImageView avatarImage;
    private TextView nameText;
    private TextView nicknameText;
    private LinearLayout mobileLayout;
    private TextView mobileText;
    private LinearLayout emailLayout;
    private TextView emailText;
    private TextView signText;
    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // init must run before the request, because assign, reached from the callback, writes into
        // the views it looks up.
        init();

        userId = getIntent().getIntExtra("user_id", 0);

        HashMap<String, String> params = new HashMap<>();
        params.put("token", Preferences.getToken(prefs));
        params.put("user_id", String.valueOf(userId));

        // Asynchronous: until userCallback answers, the screen shows only the layout's defaults
        // and the add button has no listener.
        client.userProfile(params, userCallback);

    }

    private void init() {
        avatarImage = (ImageView)findViewById(R.id.avatar);
        nameText = (TextView)findViewById(R.id.name);
        nicknameText = (TextView)findViewById(R.id.nickname);
        mobileLayout = (LinearLayout)findViewById(R.id.mobile_layout);
        mobileText = (TextView)findViewById(R.id.mobile);
        emailLayout = (LinearLayout)findViewById(R.id.email_layout);
        emailText = (TextView)findViewById(R.id.email);
        signText = (TextView)findViewById(R.id.sign);
        button = (Button)findViewById(R.id.btn_send_msg);
    }

    private UserCallback userCallback = new UserCallback() {
        @Override
        public void onSuccess(User user) {
            PersonActivity.this.user = user;
            assign();
        }

        @Override
        public void onFailure(BaseException exception) {
            // On failure only a toast with the status code appears; user stays null and assign
            // never runs, so the add button does nothing.
            ToastUtil.show(getApplicationContext(), exception.getStatusCode());
        }
    };

    /**
     * Runs once for each successful profile response. An empty mobile, email or sign leaves the
     * layout's text in place, and for mobile and email no click listener is attached, so tapping
     * those rows does nothing.
     */
    private void assign() {
        // Picasso loads the avatar asynchronously and falls back to the default avatar drawable if
        // the load fails.
        Picasso.with(this)
                .load(user.header_image_url)
                .error(R.drawable.ic_avatar_default)
                .into(avatarImage);
        nameText.setText(user.displayName());
        // A sex value of 2 gets the male icon; every other value, including 0, gets the female
        // icon. Both branches use 6 pixels of padding between icon and name.
        if(user.sex == 2) {
            nameText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_sex_male), null, null, null);
            nameText.setCompoundDrawablePadding(6);
        } else {
            nameText.setCompoundDrawablePadding(6);
            nameText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_sex_female), null, null, null);
        }

        // For example, nick_name "Lee" shows as the nickname label followed by ":Lee". An empty
        // nickname hides the row entirely (GONE), while the mobile and email rows stay visible.
        if(!TextUtils.isEmpty(user.nick_name)) {
            nicknameText.setVisibility(View.VISIBLE);
            nicknameText.setText(getResources().getString(R.string.nickname) + ":" + user.nick_name);
        } else {
            nicknameText.setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(user.mobile)) {
            mobileText.setText(user.mobile);
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call,
            // so the user still confirms it.
            mobileLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent();
                    intent.setAction(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + user.mobile));
                    startActivity(intent);
                }
            });
        }
        if(!TextUtils.isEmpty(user.email)) {
            emailText.setText(user.email);
            emailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The send intent is wrapped in a chooser so the user picks a mail app on each
                    // tap, with a preset subject and body passed as extras. A mailto address with
                    // no type is what mail apps take for ACTION_SENDTO.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:" + user.email));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "标题");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "内容");

                    startActivity(Intent.createChooser(emailIntent, "请选择邮件发送软件"));
                }
            });
        }
        if(!TextUtils.isEmpty(user.sign)) {
            signText.setText(user.sign);
        }
        button.setText(getResources().getString(R.string.add_contacts));
        // This listener exists only after a profile has loaded, which is why the handler can read
        // user.verify_when_follow without a null check.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the profile requires verification, a dialog collects a message before the
                // request is sent. Otherwise the request goes out at once with only token and
                // friend_id.
                if(user.verify_when_follow) {
                    LayoutInflater factory = LayoutInflater.from(PersonActivity.this);
                    final View textEntryView = factory.inflate(R.layout.alert_dialog, null);
                    new AlertDialog.Builder(PersonActivity.this)
                            .setTitle("对方需要验证")
                            .setView(textEntryView)
                            .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // An empty message shows a toast and sends nothing. The
                                    // positive button still dismisses the dialog, so the user must
                                    // tap the add button again to retry.
                                    if(TextUtils.isEmpty(((EditText)textEntryView.findViewById(R.id.edit_text)).getText())) {
                                        Toast.makeText(PersonActivity.this, "验证消息不能为空", Toast.LENGTH_SHORT).show();
                                    } else {
                                        String verifyMessage = ((EditText)textEntryView.findViewById(R.id.edit_text)).getText().toString();
                                        FormBody.Builder builder = new FormBody.Builder();
                                        builder.add("token", Preferences.getToken(prefs));
                                        builder.add("friend_id", String.valueOf(userId));
                                        builder.add("verify_message", verifyMessage);
                                        client.userAdd(builder.build(), addStatusCallback);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .create()
                            .show();
                } else {
                    // No verification needed: the same request as the dialog path, without a
                    // verify_message field.
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("token", Preferences.getToken(prefs));
                    builder.add("friend_id", String.valueOf(userId));
                    client.userAdd(builder.build(), addStatusCallback);

                }
            }
        });
    }

    /**
     * Status 1 opens HomepageActivity with the loaded user as the "user" extra. Status 2 shows a
     * toast saying the request waits for the other side's confirmation. Any other value shows
     * nothing. finish runs on every successful response, so this screen closes in all three cases.
     */
    private StatusCallback addStatusCallback = new StatusCallback() {
        @Override
        public void onSuccess(Status status) {
            if(status.status == 1) {
                startActivity(new Intent(PersonActivity.this, HomepageActivity.class).putExtra("user", user));
            } else if(status.status == 2) {
                Toast.makeText(getApplicationContext(), "发送请求成功,等待对方确认！", Toast.LENGTH_SHORT).show();
            }
            finish();
        }

        @Override
        public void onFailure(BaseException exception) {
            // A failed add only shows the status-code toast and leaves the screen open, so the
            // user can try again.
            ToastUtil.show(getApplicationContext(), exception.getStatusCode());
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back by finishing; super is still called for all items.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
