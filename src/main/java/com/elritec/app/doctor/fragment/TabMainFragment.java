/*
 * Home tab: the latest message of each conversation from MessageDAO through LatestAdapter. A row
 * opens MessageActivity with its group or its user. The list reloads in onResume and whenever
 * MainTabActivity calls refreshView after a message push.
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
import com.elritec.app.doctor.activity.MessageActivity;
import com.elritec.app.doctor.adapter.LatestAdapter;
import com.elritec.app.doctor.entity.Message;
import com.elritec.app.doctor.persistence.MessageDAO;
import com.elritec.app.doctor.persistence.Preferences;

public class TabMainFragment extends BaseFragment {

    private ListView listView;
    private LatestAdapter latestAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_main, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        listView = (ListView) view.findViewById(R.id.list_view);
        // The adapter gets the signed-in user's id from the default preferences, the same store
        // the other tabs read.
        latestAdapter = new LatestAdapter(getActivity(),
                Preferences.getUserId(PreferenceManager.getDefaultSharedPreferences(getActivity())));
        listView.setAdapter(latestAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row item is the latest Message of one conversation.
                Message message = (Message) parent.getItemAtPosition(position);
                Intent intent = new Intent(getActivity(), MessageActivity.class);
                // A message that has a group opens that group's conversation, and only the "group"
                // extra is passed. Otherwise the conversation with its user opens, with only the
                // "user" extra.
                if (message.group != null) {
                    intent.putExtra("group", message.group);
                } else {
                    intent.putExtra("user", message.user);
                }
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume shows messages stored while another screen was in front.
        refreshView();
    }

    @Override
    public void refreshView() {
        // MainTabActivity can call refreshView before onCreateView has built the adapter. The null
        // check skips that call, and onResume loads the list later.
        if (latestAdapter != null) {
            // Each refresh queries a new MessageDAO, and its findLatest result replaces the
            // adapter's data.
            latestAdapter.setData(new MessageDAO(getActivity()).findLatest());
        }
    }
}
