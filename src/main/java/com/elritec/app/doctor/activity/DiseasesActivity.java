/*
 * Shows the disease list fetched from the server and assigns the tapped disease to one patient.
 * onCreate reads the patient id from the "user_id" extra, loads that patient from UserDAO and
 * requests the list; the callback fills the adapter through assign. A tap posts the disease id
 * with the token. Only when the server reports success is the patient updated locally and the
 * disease returned to the caller with RESULT_OK.
 */
package com.elritec.app.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elritec.app.doctor.BaseException;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.adapter.DiseaseAdapter;
import com.elritec.app.doctor.callback.DiseasesCallback;
import com.elritec.app.doctor.callback.StatusCallback;
import com.elritec.app.doctor.entity.Disease;
import com.elritec.app.doctor.entity.Diseases;
import com.elritec.app.doctor.entity.Status;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.persistence.Preferences;
import com.elritec.app.doctor.persistence.UserDAO;
import com.elritec.app.doctor.util.ToastUtil;

import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class DiseasesActivity extends BaseActivity {

    private ListView listView;
    private DiseaseAdapter diseaseAdapter;
    private TextView emptyText;
    private User patient;
    private UserDAO userDAO;
    private int patientId;

    /**
     * Handles the list request. A failure shows a toast built from the status code and leaves the
     * list empty.
     */
    private DiseasesCallback diseasesCallback = new DiseasesCallback() {
        @Override
        protected void onSuccess(Diseases diseases) {
            assign(diseases.diseases);
        }

        @Override
        protected void onFailure(BaseException exception) {
            ToastUtil.show(DiseasesActivity.this, exception.getStatusCode());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diseases);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Falls back to 0 when the extra is missing; the same id is used for the local lookup and
        // the server request.
        patientId=getIntent().getIntExtra("user_id",0);
        userDAO=new UserDAO(this);
        patient=userDAO.findById(patientId);
        init();
        // init must run first, because this callback writes to diseaseAdapter and emptyText.
        client.diseases(Preferences.getToken(prefs), diseasesCallback);
    }

    private void init() {
        listView = (ListView) findViewById(R.id.list_view);
        diseaseAdapter = new DiseaseAdapter(this);
        listView.setAdapter(diseaseAdapter);
        emptyText = (TextView) findViewById(R.id.empty_notice);


    }

    private void assign(ArrayList<Disease> diseases) {
        // The click listener is set only when rows exist; an empty result shows the notice text
        // instead.
        if (!diseases.isEmpty()) {
            diseaseAdapter.setData(diseases);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final Disease disease = (Disease) parent.getItemAtPosition(position);

                        RequestBody requestBody = new FormBody.Builder()
                                .add("token", Preferences.getToken(prefs))
                                .add("disease_id",String.valueOf(disease.id))
                                .build();

                        // Each tap builds its own callback that holds the tapped disease, so the
                        // success path knows which disease to store.
                        client.disease(requestBody,patientId, statusCallback(disease));

                }
            });
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText("暂无数据");
        }
    }

    /**
     * On success, the local patient record is updated before the result is set, so UserDAO and the
     * caller agree. A failure only shows a toast and keeps the screen open for another try.
     */
    private StatusCallback statusCallback(final Disease disease) {
        return new StatusCallback() {
            @Override
            protected void onSuccess(Status status) {
                patient.disease=disease;
                userDAO.update(patient);
                Toast.makeText(DiseasesActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
                Intent intent=new Intent();
                intent.putExtra("disease",disease);
                setResult(RESULT_OK,intent);
                finish();
            }

            @Override
            protected void onFailure(BaseException exception) {
                ToastUtil.show(DiseasesActivity.this, exception.getStatusCode());
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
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
