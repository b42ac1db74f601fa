/*
 * Binds groups to rows showing a round avatar and the group name followed by its member count. Row
 * views are cached in a ViewHolder tag. Avatars load through Picasso with a circle crop and fall
 * back to a default image on error.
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
import com.elritec.app.doctor.entity.Group;
import com.elritec.app.doctor.util.CircleTransform;

import java.util.ArrayList;

public class GroupAdapter extends BaseListAdapter<Group> {
    private LayoutInflater mInflater;
    private Context mContext;

    public GroupAdapter(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder orderHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_group, null);

            orderHolder = new ViewHolder();
            orderHolder.avatarImage = (ImageView) convertView.findViewById(R.id.avatar);
            orderHolder.nameText = (TextView) convertView.findViewById(R.id.name);

            convertView.setTag(orderHolder);
        }
        else {
            orderHolder = (ViewHolder) convertView.getTag();
        }

        Group group = getItem(position);

        Picasso.with(mContext).load(group.header_image_url).error(R.drawable.ic_avatar_default).transform(new CircleTransform()).into(orderHolder.avatarImage);
        // The name and the count join with no space, so a group "Ward" with 12 members reads
        // Ward(12).
        orderHolder.nameText.setText(group.name + "(" + group.members_count + ")");

        return convertView;
    }

    @Override
    public void setData(ArrayList<Group> arrayList) {
        super.setData(arrayList);
    }

    static class ViewHolder {
        ImageView avatarImage;
        TextView nameText;
    }
}
