/*
 * Renders Disease entities in a ListView. BaseListAdapter supplies the count and items from the
 * list given to setData. getView inflates item_disease only when no row can be recycled, and
 * caches its name view in a ViewHolder tag so a reused row only gets new text.
 */
package com.elritec.app.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elritec.app.doctor.R;
import com.elritec.app.doctor.entity.Disease;

/**
 * One disease name a row.
 */
public class DiseaseAdapter extends BaseListAdapter<Disease> {
    private LayoutInflater mInflater;

    public DiseaseAdapter(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means there is no row to recycle. Otherwise the holder saved in the
        // row's tag is reused.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_disease, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.name);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Disease disease = getItem(position);
        viewHolder.nameText.setText(disease.name);

        return convertView;
    }

    static class ViewHolder {
        TextView nameText;
    }
}
