/*
 * Binds hospitals to rows that show only the hospital name. The row's single text view is cached
 * in a ViewHolder stored as the view tag.
 */
package com.elritec.app.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elritec.app.doctor.R;
import com.elritec.app.doctor.entity.Hospital;

import java.util.ArrayList;

public class HospitalAdapter extends BaseListAdapter<Hospital> {
    private LayoutInflater mInflater;

    public HospitalAdapter(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder orderHolder;
        if (convertView == null) {
            // Inflated with a null parent, so the item layout's root gets no layout params from
            // the list at inflation time.
            convertView = mInflater.inflate(R.layout.item_hospital, null);

            orderHolder = new ViewHolder();
            orderHolder.nameText = (TextView) convertView.findViewById(R.id.name);

            convertView.setTag(orderHolder);
        }
        else {
            orderHolder = (ViewHolder) convertView.getTag();
        }

        Hospital hospital = getItem(position);

        orderHolder.nameText.setText(hospital.name);

        return convertView;
    }

    @Override
    public void setData(ArrayList<Hospital> list) {
        super.setData(list);
    }

    static class ViewHolder {
        TextView nameText;
    }
}
