/*
 * Mine tab: IndexAdapter's four rows for the signed-in doctor. The rows open PatientsActivity,
 * QRCodeGenerateActivity, nothing for the lecture row, and PraisesActivity. The adapter is rebuilt
 * in onResume and refreshView, so its counts follow the stored data.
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

import com.elritec.app.doctor.R;
import com.elritec.app.doctor.activity.PatientsActivity;
import com.elritec.app.doctor.activity.PraisesActivity;
import com.elritec.app.doctor.activity.QRCodeGenerateActivity;
import com.elritec.app.doctor.adapter.IndexAdapter;
import com.elritec.app.doctor.entity.Doctor;
import com.elritec.app.doctor.persistence.Preferences;
import com.elritec.app.doctor.persistence.UserDAO;

public class TabMineFragment extends BaseFragment {

    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_mine, container, false);
        init(view);
        return view;
    }

    /**
     * Only the click listener is set here. The adapter is set in refreshView, which onResume
     * calls.
     */
    private void init(View view) {
        listView = (ListView) view.findViewById(R.id.list_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The positions follow IndexAdapter's row order: 0 patients, 1 QR code, 2
                // lectures, 3 praises. Any position without a case does nothing.
                switch (position) {
                    case 0:
                        startActivity(new Intent(getActivity(), PatientsActivity.class));
                        break;
                    case 1:
                        startActivity(new Intent(getActivity(), QRCodeGenerateActivity.class));
                        break;
                    case 3:
                        startActivity(new Intent(getActivity(), PraisesActivity.class));
                        break;
                    default:
                        // Row 2 (lectures) has no screen.
                        break;
                }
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
        // This skips a refreshView call that comes before onCreateView has found the list.
        if (listView == null) {
            return;
        }
        // The signed-in user's id comes from preferences. The doctor comes from that user's
        // locally stored record, so UserDAO must already hold the user, as sign-in stores it.
        int userId = Preferences.getUserId(PreferenceManager.getDefaultSharedPreferences(getActivity()));
        Doctor doctor = new UserDAO(getActivity()).findById(userId).doctor;
        // A new IndexAdapter is set on every refresh, so its rows are rebuilt from the doctor just
        // loaded.
        listView.setAdapter(new IndexAdapter(getActivity(), doctor));
    }
}
