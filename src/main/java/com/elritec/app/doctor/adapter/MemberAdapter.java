/*
 * Lists members with an avatar, a name and a selection checkbox; the viewer's own row hides its
 * checkbox. Checked states live in a static map keyed by list position. setData fills that map
 * with false for every index, and getView reads it to restore a recycled row's box. Because the
 * map is static, every MemberAdapter shares it, and constructing a new adapter replaces it with an
 * empty map. setData must therefore run before rows are drawn.
 */
package com.elritec.app.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.entity.Member;
import com.elritec.app.doctor.util.CircleTransform;

import java.util.ArrayList;
import java.util.HashMap;

public class MemberAdapter extends BaseListAdapter<Member>{
    private LayoutInflater mInflater;
    private Context mContext;
    private int userId;
    /**
     * Keys are list positions, not member ids, so the map only matches the list that setData last
     * loaded.
     */
    private static HashMap<Integer, Boolean> isSelected;

    public MemberAdapter(Context context, int userId) {
        super(context);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        this.userId = userId;
        // Replaces the shared map for every instance, not just this one.
        isSelected = new HashMap<Integer, Boolean>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewholder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_member, null);
            viewholder = new ViewHolder();

            viewholder.nameText = (TextView) convertView.findViewById(R.id.name);
            viewholder.avatarImage = (ImageView) convertView.findViewById(R.id.avatar);
            viewholder.checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
            convertView.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) convertView.getTag();
        }

        Member data = getItem(position);

        Picasso.with(mContext).load(data.header_image_url).error(R.drawable.ic_avatar_default)
                .transform(new CircleTransform()).into(viewholder.avatarImage);
        viewholder.nameText.setText(data.nick_name);
        // The viewer's row hides its checkbox and makes it unclickable. The else branch makes the
        // box visible again, because this row may be a recycled one that was hidden.
        if (data.id == userId){
            viewholder.checkBox.setClickable(false);
            viewholder.checkBox.setVisibility(View.GONE);

        }else {
            viewholder.checkBox.setVisibility(View.VISIBLE);
            // get(position) must find an entry. A missing key returns null, and unboxing that null
            // throws.
            viewholder.checkBox.setChecked(getIsSelected().get(position));
        }
        return convertView;
    }

    public static HashMap<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    /**
     * Swaps the shared map for all instances; getView then reads checked states from the new map.
     */
    public static void setIsSelected(HashMap<Integer, Boolean> isSelected) {
        MemberAdapter.isSelected = isSelected;
    }

    @Override
    public void setData(ArrayList<Member> itemList) {
        super.setData(itemList);
        // Marks every position as unchecked, so three members give {0:false, 1:false, 2:false}.
        // Keys beyond the new size, left from a longer earlier list, stay in the map.
        for (int i = 0; i < itemList.size(); i++) {
            getIsSelected().put(i, false);
        }
    }

    public static class ViewHolder{
        public CheckBox checkBox;

        ImageView avatarImage;
        TextView nameText;
    }
}
