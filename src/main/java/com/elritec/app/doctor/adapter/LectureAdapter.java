/*
 * Binds each Lecture to a row with an image, title, speaker and start time, reusing inflated rows
 * through a ViewHolder kept in the view tag. The image URL comes from UrlJointUtil.joint, applied
 * to the lecture's photograph with the argument 1024, and Picasso loads it with a default image on
 * error.
 */
package com.elritec.app.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.entity.Lecture;
import com.elritec.app.doctor.util.UrlJointUtil;

import java.util.ArrayList;

public class LectureAdapter extends BaseListAdapter<Lecture> {
    private LayoutInflater mInflater;
    private Context mContext;

    public LectureAdapter(Context context) {
        super(context);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Fresh rows are inflated and their child views found once; recycled rows reuse the holder
        // from their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_lecture, null);
            viewHolder = new ViewHolder();

            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image);
            viewHolder.titleText = (TextView) convertView.findViewById(R.id.title);
            viewHolder.speakerText = (TextView) convertView.findViewById(R.id.speaker);
            viewHolder.timeText = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Lecture lecture = getItem(position);
        String url = UrlJointUtil.joint(lecture.photograph, 1024);
        // On a load error, the error drawable replaces the image that a recycled row still shows.
        Picasso.with(mContext).load(url).error(R.drawable.ic_default_image).into(viewHolder.imageView);
        viewHolder.titleText.setText(lecture.title);
        viewHolder.speakerText.setText(lecture.speaker);
        // start_at is shown as the raw string, with no formatting.
        viewHolder.timeText.setText(lecture.start_at);
        return convertView;
    }

    @Override
    public void setData(ArrayList<Lecture> itemList) {
        // Only delegates to the base class.
        super.setData(itemList);
    }

    static class ViewHolder {
        ImageView imageView;
        TextView titleText;
        TextView speakerText;
        TextView timeText;
    }
}
