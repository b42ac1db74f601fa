/*
 * Shows one patient, passed as the "user" extra: avatar, name, sex, mobile and disease. The set
 * disease button opens DiseasesActivity for a result and shows the disease it returns; the send
 * message button opens MessageActivity with the same user.
 */
package com.elritec.app.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.entity.Disease;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.util.CircleTransform;

public class PatientActivity extends BaseActivity {

    private static final int REQUEST_DISEASE = 1;

    private User user;

    private ImageView avatarImage;
    private TextView nameText;
    private TextView sexText;
    private TextView mobileText;
    private TextView diseaseText;
    private Button setDiseaseButton;
    private Button sendMsgButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        user = getIntent().getParcelableExtra("user");
        init();
        assign();
    }

    private void init() {
        avatarImage = (ImageView) findViewById(R.id.avatar);
        nameText = (TextView) findViewById(R.id.name);
        sexText = (TextView) findViewById(R.id.sex);
        mobileText = (TextView) findViewById(R.id.mobile);
        diseaseText = (TextView) findViewById(R.id.disease);
        setDiseaseButton = (Button) findViewById(R.id.set_disease_btn);
        sendMsgButton = (Button) findViewById(R.id.send_msg_btn);
    }

    private void assign() {
        Picasso.with(this)
                .load(user.header_image_url)
                .error(R.drawable.ic_avatar_default)
                .transform(new CircleTransform())
                .into(avatarImage);
        nameText.setText(user.displayName());
        // As in the adapters: 1 is female, anything else male.
        sexText.setText(getResources().getString(user.sex == 1 ? R.string.woman : R.string.man));
        mobileText.setText(user.mobile);
        diseaseText.setText(user.disease != null ? user.disease.name : "暂无");

        setDiseaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(PatientActivity.this, DiseasesActivity.class)
                        .putExtra("user_id", user.id), REQUEST_DISEASE);
            }
        });
        sendMsgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PatientActivity.this, MessageActivity.class).putExtra("user", user));
            }
        });
    }

    /**
     * DiseasesActivity has already stored the disease locally; only the shown text and the user
     * passed on to MessageActivity change here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DISEASE && resultCode == RESULT_OK && data != null) {
            Disease disease = data.getParcelableExtra("disease");
            if (disease != null) {
                user.disease = disease;
                diseaseText.setText(disease.name);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
