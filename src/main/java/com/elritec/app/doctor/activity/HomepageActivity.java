/*
 * Shows a doctor's profile page: avatar, authentication tag, praise toggle, counts, work and
 * education history, skill and honour text. When the intent carries a "user" extra, the page is
 * titled with that user's name and the request includes that user's id; otherwise only the token
 * is sent. One request fills the page through doctorHomeHandler. A praise or un-praise click goes
 * through errorHandler, whose success sends the same request again, so the page, icons and click
 * listeners are rebuilt from fresh data.
 */
package com.elritec.app.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.elritec.app.doctor.BaseException;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.callback.DoctorHomeCallback;
import com.elritec.app.doctor.callback.ErrorCallback;
import com.elritec.app.doctor.entity.DoctorHome;
import com.elritec.app.doctor.entity.Education;
import com.elritec.app.doctor.entity.Error;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.entity.Work;
import com.elritec.app.doctor.persistence.Preferences;
import com.elritec.app.doctor.util.CircleTransform;
import com.elritec.app.doctor.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class HomepageActivity extends BaseActivity {
    /**
     * Optional user from the intent. Null means no user_id is sent, and only then does a click on
     * the unauthenticated tag open TitleAuthActivity.
     */
    private User user;
    private ImageView avatarImage;
    private ImageView authImage;
    private ImageView praiseImage;
    private TextView serviceNumText;
    private TextView praiseNumText;
    private TextView scheduleNumText;
    private TextView nameText;
    private TextView titleText;
    private TextView hospitalText;
    private TextView workExperienceText;
    private TextView educationExperienceText;
    private TextView meritText;
    private TextView introduceText;
    /**
     * Binds every view from the response. The praise listeners capture this response, so they
     * always act on the doctor id from the most recent load.
     */
    private DoctorHomeCallback doctorHomeHandler = new DoctorHomeCallback() {
        @Override
        public void onSuccess(final DoctorHome doctorHome) {
            Picasso.with(HomepageActivity.this)
                    .load(doctorHome.user.header_image_url)
                    .error(R.drawable.ic_avatar_default)
                    .transform(new CircleTransform())
                    .into(avatarImage);

            if (doctorHome.doctor.authed) {
                authImage.setImageResource(R.drawable.ic_authed);
            } else {
                authImage.setImageResource(R.drawable.ic_unauthed);
                authImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The unauthenticated tag gets a listener, but it does nothing unless the
                        // page was opened without a user extra.
                        if (user == null) {
                            startActivity(new Intent(HomepageActivity.this, TitleAuthActivity.class));
                        }
                    }
                });
            }

            // The icon and listener are chosen together. A praised page sends a delete-praise
            // request, which passes the token both in the form body and as a separate argument. An
            // unpraised page sends a praise request. Both report through errorHandler, which
            // reloads the page, so the state flips after the server confirms it.
            if (doctorHome.praised) {
                praiseImage.setImageResource(R.drawable.ic_praised);
                praiseImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RequestBody requestBody = new FormBody.Builder()
                                .add("token", Preferences.getToken(prefs))
                                .build();
                        client.doctorDeletePraise(requestBody, doctorHome.user.id, Preferences.getToken(prefs), errorHandler);
                    }
                });
            } else {
                praiseImage.setImageResource(R.drawable.ic_unpraised);
                praiseImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RequestBody requestBody = new FormBody.Builder()
                                .add("token", Preferences.getToken(prefs))
                                .build();
                        client.doctorPraise(requestBody, doctorHome.user.id, errorHandler);
                    }
                });
            }

            nameText.setText(doctorHome.user.displayName());
            titleText.setText(doctorHome.doctor.title.name + " " + doctorHome.doctor.department.name);
            hospitalText.setText(doctorHome.doctor.hospital.name);
            // Concatenating with an empty string passes a String to setText; an int argument would
            // be treated as a string resource id.
            serviceNumText.setText(""+doctorHome.doctor.consultation_count);
            praiseNumText.setText(""+doctorHome.doctor.praise_count);
            scheduleNumText.setText(""+doctorHome.doctor.schedule_count);

            // For each work entry, a date line is written only when start_at is present, with "至"
            // and expiry_at appended when that is also present. The hospital, department and title
            // line follows. For example, start "2010" with expiry "2015" gives "2010至2015\n" and
            // then "H D T\n". With no entries the builder stays empty and the placeholder text is
            // shown.
            StringBuffer worksb = new StringBuffer("");
            for (Work work : doctorHome.doctor.works) {
                if (!TextUtils.isEmpty(work.start_at)) {
                    worksb.append(work.start_at);
                    if (!TextUtils.isEmpty(work.expiry_at)) {
                        worksb.append("至"+work.expiry_at);
                    }
                    worksb.append("\n");
                }
                worksb.append(work.hospital.name+" "+work.department.name+" "+work.title.name).append("\n");
            }
            workExperienceText.setText(!TextUtils.isEmpty(worksb) ? worksb.toString() : "暂无纪录");

            // Same layout as the work history, using college, speciality and degree names.
            StringBuffer educationsb = new StringBuffer("");
            for (Education education : doctorHome.doctor.educations) {
                if (!TextUtils.isEmpty(education.start_at)) {
                    educationsb.append(education.start_at);
                    if (!TextUtils.isEmpty(education.expiry_at)) {
                        educationsb.append("至"+education.expiry_at);
                    }
                    educationsb.append("\n");
                }
                educationsb.append(education.college.name+" "+education.speciality.name+" "+education.degree.name).append("\n");
            }
            educationExperienceText.setText(!TextUtils.isEmpty(educationsb) ? educationsb.toString() : "暂无纪录");

            // Skill and honour get a trailing newline whether the real text or the placeholder is
            // shown.
            meritText.setText(!TextUtils.isEmpty(doctorHome.doctor.skill) ? doctorHome.doctor.skill + "\n" : "暂无纪录\n");
            introduceText.setText(!TextUtils.isEmpty(doctorHome.doctor.honour) ? doctorHome.doctor.honour + "\n" : "暂无纪录\n");
            // On the own page the skill and honour texts open their editors.
            if (user == null) {
                meritText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(HomepageActivity.this, MeritActivity.class).putExtra("doctor", doctorHome.doctor));
                    }
                });
                introduceText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(HomepageActivity.this, IntroduceActivity.class).putExtra("doctor", doctorHome.doctor));
                    }
                });
            }
        }

        @Override
        public void onFailure(BaseException exception) {
            ToastUtil.show(HomepageActivity.this, exception.getStatusCode());
        }
    };
    /**
     * Used for praise and un-praise. A success rebuilds the same request as onCreate, including
     * user_id when a user extra was given, and reloads the page.
     */
    private ErrorCallback errorHandler = new ErrorCallback() {
        @Override
        public void onSuccess(Error error) {
            Map<String, String> map = new HashMap<>();
            map.put("token", Preferences.getToken(prefs));
            if (user != null) {
                map.put("user_id", String.valueOf(user.id));
            }
            client.doctorHome(map, doctorHomeHandler);
        }

        @Override
        public void onFailure(BaseException exception) {
            ToastUtil.show(HomepageActivity.this, exception.getStatusCode());
        }
    };
    /**
     * Shows a fixed toast on success and a toast built from the status code on failure.
     */
    private ErrorCallback setAliasCallback = new ErrorCallback() {
        @Override
        protected void onSuccess(Error error) {
            Toast.makeText(HomepageActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onFailure(BaseException exception) {
            ToastUtil.show(getApplicationContext(), exception.getStatusCode());
        }
    };
    /**
     * Same shape as setAliasCallback, with a different success toast text.
     */
    private ErrorCallback removeCallback = new ErrorCallback() {
        @Override
        protected void onSuccess(Error error) {
            Toast.makeText(HomepageActivity.this, "解除成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onFailure(BaseException exception) {
            ToastUtil.show(getApplicationContext(), exception.getStatusCode());
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage);

        user = getIntent().getParcelableExtra("user");
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        // Without a user extra, the toolbar keeps the title from the layout.
        if (user != null) {
            toolbar.setTitle(user.displayName() + "的主页");
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before the request is sent, so the view fields are assigned before
        // doctorHomeHandler writes to them.
        init();

        Map<String, String> map = new HashMap<>();
        map.put("token", Preferences.getToken(prefs));
        if (user != null) {
            map.put("user_id", String.valueOf(user.id));
        }
        client.doctorHome(map, doctorHomeHandler);
    }

    private void init() {
        avatarImage = (ImageView)findViewById(R.id.avatar);
        authImage = (ImageView)findViewById(R.id.auth_tag);
        praiseImage = (ImageView)findViewById(R.id.praise);
        serviceNumText = (TextView)findViewById(R.id.service_num);
        praiseNumText = (TextView)findViewById(R.id.praise_num);
        scheduleNumText = (TextView)findViewById(R.id.schedule_num);
        nameText = (TextView)findViewById(R.id.name);
        titleText = (TextView)findViewById(R.id.title);
        hospitalText = (TextView)findViewById(R.id.hospital);
        workExperienceText = (TextView)findViewById(R.id.work_experience);
        educationExperienceText = (TextView)findViewById(R.id.education_experience);
        meritText = (TextView)findViewById(R.id.merit);
        introduceText = (TextView)findViewById(R.id.introduce);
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
        return super.onCreateOptionsMenu(menu);
    }
}
