/*
 * Patient tab, also hosted by PatientsActivity: the signed-in doctor's patients from UserDAO
 * through PatientAdapter. A row opens PatientActivity and the adapter's avatar handler opens
 * MessageActivity, both with the "user" extra. An empty list shows a notice instead.
 */
package com.elritec.app.doctor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elritec.app.doctor.R;
import com.elritec.app.doctor.activity.MessageActivity;
import com.elritec.app.doctor.activity.PatientActivity;
import com.elritec.app.doctor.adapter.PatientAdapter;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.persistence.Preferences;
import com.elritec.app.doctor.persistence.UserDAO;

import java.util.ArrayList;

public class TabPatientsFragment extends BaseFragment {

    private ListView listView;
    private TextView emptyText;
    private PatientAdapter patientAdapter;

    /**
     * The adapter calls this when a row's message control is tapped. getActivity is read at click
     * time, so it starts from whichever activity hosts the fragment.
     */
    private PatientAdapter.MessageOnClickHandler handler = new PatientAdapter.MessageOnClickHandler() {
        @Override
        public void onClickMessage(User user) {
            startActivity(new Intent(getActivity(), MessageActivity.class).putExtra("user", user));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_patients, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        listView = (ListView) view.findViewById(R.id.list_view);
        emptyText = (TextView) view.findViewById(R.id.empty_notice);
        // The adapter receives the handler so that its rows can open the conversation.
        patientAdapter = new PatientAdapter(getActivity(), handler);
        listView.setAdapter(patientAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row item is a patient User, passed on under the "user" key that
                // PatientActivity reads.
                User user = (User) parent.getItemAtPosition(position);
                startActivity(new Intent(getActivity(), PatientActivity.class).putExtra("user", user));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshView();
    }

    @Override
    public void refreshView() {
        // This skips a refreshView call that comes before onCreateView has built the adapter and
        // found emptyText.
        if (patientAdapter == null) {
            return;
        }
        int userId = Preferences.getUserId(PreferenceManager.getDefaultSharedPreferences(getActivity()));
        // The patients are looked up by the signed-in doctor's id, read from preferences.
        ArrayList<User> patients = new UserDAO(getActivity()).findPatients(userId);
        patientAdapter.setData(patients);
        // The notice text is set again on each refresh while the list is empty.
        if (patients.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText("您还没有患者");
        } else {
            // Once there are patients, the notice is hidden, so it does not linger after the first
            // patient is added.
            emptyText.setVisibility(View.GONE);
        }
    }
}
