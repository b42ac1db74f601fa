/*
 * Renders User entities as list rows, each with a round avatar and a display name. Items come from
 * the list given to BaseListAdapter.setData. getView inflates item_praiser only when no row can be
 * recycled and keeps both child views in a ViewHolder tag. Avatars load asynchronously through
 * Picasso and are cropped by CircleTransform.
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
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.util.CircleTransform;

/**
 * The users who praised a doctor: round avatar and display name a row.
 */
public class PraiserAdapter extends BaseListAdapter<User> {
    private LayoutInflater mInflater;
    /**
     * Kept so that Picasso.with can be called for each row.
     */
    private Context mContext;

    public PraiserAdapter(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_praiser, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.avatarImage = (ImageView) convertView.findViewById(R.id.avatar);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.name);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        User user = getItem(position);

        // Picasso loads into the recycled ImageView, so a request still pending for that view is
        // replaced by this one. A failed load shows ic_avatar_default.
        Picasso.with(mContext).load(user.header_image_url).error(R.drawable.ic_avatar_default)
                .transform(new CircleTransform()).into(viewHolder.avatarImage);
        viewHolder.nameText.setText(user.displayName());

        return convertView;
    }

    static class ViewHolder {
        ImageView avatarImage;
        TextView nameText;
    }
}
