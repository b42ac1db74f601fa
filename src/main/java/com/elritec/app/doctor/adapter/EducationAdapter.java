/*
 * Binds education records to list rows. Each row shows the college name, the speciality and degree
 * names joined by a space, and a date range built from the start and end strings. Each row view is
 * inflated once, and its text views are cached in a ViewHolder kept as the view's tag, so recycled
 * rows skip the lookups.
 */
package com.elritec.app.doctor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elritec.app.doctor.R;
import com.elritec.app.doctor.entity.Education;

import java.util.ArrayList;

public class EducationAdapter extends BaseListAdapter<Education> {
    private LayoutInflater mInflater;

    public EducationAdapter(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder orderHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_education, null);

            orderHolder = new ViewHolder();
            orderHolder.collegeText = (TextView) convertView.findViewById(R.id.college);
            orderHolder.specialityAndDegreeText = (TextView) convertView.findViewById(R.id.speciality_and_degree);
            orderHolder.beginAndEndText = (TextView) convertView.findViewById(R.id.begin_and_end);

            convertView.setTag(orderHolder);
        }
        else {
            orderHolder = (ViewHolder) convertView.getTag();
        }

        Education education = getItem(position);

        orderHolder.collegeText.setText(education.college.name);

        orderHolder.specialityAndDegreeText.setText(education.speciality.name + " " + education.degree.name);

        // Only the start date opens the range. With start "2001" and end "2005" it reads
        // 2001至2005. With only a start it is that start alone. An end without a start is dropped,
        // which leaves the buffer empty.
        StringBuffer educationsb = new StringBuffer("");

        if (!TextUtils.isEmpty(education.start_at)) {
            educationsb.append(education.start_at);

            if (!TextUtils.isEmpty(education.expiry_at)) {
                educationsb.append("至" + education.expiry_at);
            }
        }

        // An empty buffer, which means there is no start date, shows the fixed placeholder text
        // instead.
        orderHolder.beginAndEndText.setText(!TextUtils.isEmpty(educationsb) ? educationsb.toString() : "暂无纪录");

        return convertView;
    }

    @Override
    public void setData(ArrayList<Education> list) {
        super.setData(list);
    }

    static class ViewHolder {
        TextView collegeText;
        TextView specialityAndDegreeText;
        TextView beginAndEndText;
    }
}
