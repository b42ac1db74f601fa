/*
 * Renders Member entries as a name and an avatar. Ids -1 and -2 are action entries drawn with
 * fixed add and remove icons. Any other id gets its header image loaded by Picasso and cropped
 * with CircleTransform. Rows are recycled through a ViewHolder stored in the view tag.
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
import com.elritec.app.doctor.entity.Member;
import com.elritec.app.doctor.util.CircleTransform;

import java.util.ArrayList;

public class MemberActionAdapter extends BaseListAdapter<Member> {
    private LayoutInflater mInflater;
    private Context mContext;

    public MemberActionAdapter(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewholder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_member_action, null);
            viewholder = new ViewHolder();

            viewholder.nameText = (TextView) convertView.findViewById(R.id.name);
            viewholder.avatarImage = (ImageView) convertView.findViewById(R.id.avatar);
            viewholder.cornerImage = (ImageView) convertView.findViewById(R.id.corner);
            convertView.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) convertView.getTag();
        }

        // The action entries also take their label from nick_name, just like real members.
        Member data = getItem(position);
        viewholder.nameText.setText(data.nick_name);

        // A reused cell's pending avatar load would replace the add or remove icon.
        Picasso.with(mContext).cancelRequest(viewholder.avatarImage);
        // Sentinel ids are checked before any network load. Because of the cancel above, a cell
        // recycled from a member row keeps the icon.
        if (data.id == -1){
            viewholder.avatarImage.setImageResource(R.drawable.ic_member_add);
        }else if (data.id == -2){
            viewholder.avatarImage.setImageResource(R.drawable.ic_member_reduce);
        }else {
            // Real members get a circular avatar, with the default avatar when loading fails.
            Picasso.with(mContext).load(data.header_image_url).error(R.drawable.ic_avatar_default)
                    .transform(new CircleTransform()).into(viewholder.avatarImage);
        }
        return convertView;
    }

    @Override
    public void setData(ArrayList<Member> itemList) {
        // Only delegates to the base class.
        super.setData(itemList);
    }

    static class ViewHolder{
        ImageView avatarImage;
        ImageView cornerImage;
        TextView nameText;
    }
}
