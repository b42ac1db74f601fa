/*
 * Binds users to rows that show a name and a round avatar. An entry with id -1 is drawn as an add
 * tile instead of a person. Views are cached in a ViewHolder tag. Avatars load through Picasso
 * with a circle transform and fall back to a default image on error.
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

import java.util.ArrayList;

public class FriendActionAdapter extends BaseListAdapter<User> {
    private LayoutInflater mInflater;
    private Context mContext;

    public FriendActionAdapter(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewholder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_friend_action, null);

            viewholder = new ViewHolder();
            viewholder.nameText = (TextView) convertView.findViewById(R.id.name);
            viewholder.avatarImage = (ImageView) convertView.findViewById(R.id.avatar);

            convertView.setTag(viewholder);
        }
        else {
            viewholder = (ViewHolder) convertView.getTag();
        }

        User user = getItem(position);

        viewholder.nameText.setText(user.displayName());

        // An id of -1 marks the add entry. It gets the fixed add icon, and no image request is
        // made for it.
        if (user.id == -1) {
            viewholder.avatarImage.setImageResource(R.drawable.ic_member_add);
        } else {
            // header_image_url is loaded asynchronously and cropped to a circle. If the load
            // fails, the default avatar is shown.
            Picasso.with(mContext).load(user.header_image_url).error(R.drawable.ic_avatar_default).transform(new CircleTransform()).into(viewholder.avatarImage);
        }

        return convertView;
    }

    @Override
    public void setData(ArrayList<User> list) {
        super.setData(list);
    }

    static class ViewHolder {
        ImageView avatarImage;
        TextView nameText;
    }
}
