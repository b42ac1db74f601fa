/*
 * Supplies a fixed two-entry attachment menu, photo and camera, pairing each label in
 * attachmentText with the drawable at the same index in attachmentImage. getView inflates
 * item_msg_type only when no recycled cell is given, caches its text and image views in a
 * ViewHolder, and rebinds label and icon by position.
 */
package com.elritec.app.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elritec.app.doctor.R;

public class MsgTypeAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    /**
     * Parallel to attachmentImage: getCount uses this array's length, so both arrays must keep the
     * same length and order.
     */
    private String[] attachmentText = new String[]{
            "照片",
            "相机",
    };

    private int[] attachmentImage = new int[]{
            R.drawable.ic_attachment_photo,
            R.drawable.ic_attachment_camera,
    };

    public MsgTypeAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return attachmentText.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the drawable resource id at that position as a boxed Integer, not the label;
        // e.g. position 1 gives the camera icon id.
        return attachmentImage[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since the entries are fixed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder orderHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_msg_type, null);
            orderHolder = new ViewHolder();

            orderHolder.titleTV = (TextView) convertView.findViewById(R.id.text);
            orderHolder.imageView = (ImageView) convertView
                    .findViewById(R.id.image);

            convertView.setTag(orderHolder);
        } else {
            orderHolder = (ViewHolder) convertView.getTag();
        }

        orderHolder.titleTV.setText(attachmentText[position]);
        orderHolder.imageView.setImageResource(attachmentImage[position]);
        return convertView;
    }

    static class ViewHolder {
        TextView titleTV;
        ImageView imageView;
    }
}
