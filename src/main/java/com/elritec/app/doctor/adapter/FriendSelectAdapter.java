/*
 * Shows friends as selectable rows with an avatar, a name, a sex label, a check box and letter
 * headers from each user's sort key. Selection lives in a static map from row position to a
 * checked flag. The constructor replaces the map, setData fills one entry per position from the
 * ids given at construction, and getView reads it to set each box. Because the map is static,
 * every instance and any caller of getIsSelected or setIsSelected share it, and the newest
 * adapter's constructor resets it.
 */
package com.elritec.app.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.util.CircleTransform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FriendSelectAdapter extends BaseListAdapter<User> implements SectionIndexer {
    private ArrayList<Integer> mSelectedArrayList;
    private ArrayList<User> mArrayList;

    private LayoutInflater mInflater;
    private Context mContext;

    /**
     * Keyed by position rather than by user id, so the flags follow rows. Reordering or replacing
     * the list needs setData again to realign them.
     */
    private static HashMap<Integer, Boolean> isSelected;

    public FriendSelectAdapter(Context context, ArrayList<Integer> selectedArrayList) {
        super(context);
        mInflater = LayoutInflater.from(context);
        mContext = context;

        mSelectedArrayList = selectedArrayList;

        isSelected = new HashMap<Integer, Boolean>();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        return createViewFromResource(position, v, parent);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent) {
        User friend = getItem(position);

        ViewHolder holder;
        if (convertView == null) {
            // Passing parent with attach false lets the row root's layout attributes apply, while
            // the list stays in charge of adding the view.
            convertView = mInflater.inflate(R.layout.item_select_contacts, parent, false);

            holder = new ViewHolder();
            holder.sectionText = (TextView) convertView.findViewById(R.id.section);
            holder.avatarImage = (ImageView) convertView.findViewById(R.id.avatar);
            holder.nameText = (TextView) convertView.findViewById(R.id.name);
            holder.sexText = (TextView) convertView.findViewById(R.id.age);
            holder.remarksText = (TextView) convertView.findViewById(R.id.remarks);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        Picasso.with(mContext).load(friend.header_image_url).error(R.drawable.ic_avatar_default).transform(new CircleTransform()).into(holder.avatarImage);
        holder.nameText.setText(friend.displayName());

        // Same sex rule as the plain friend list: 1 is female, and any other value is male.
        if (friend.sex == 1) {
            holder.sexText.setText(mContext.getResources().getString(R.string.woman));
            holder.sexText.setTextColor(mContext.getResources().getColor(R.color.sex_female));
            holder.sexText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_female, 0, 0, 0);
            holder.sexText.setCompoundDrawablePadding(8);
        } else {
            holder.sexText.setText(mContext.getResources().getString(R.string.man));
            holder.sexText.setTextColor(mContext.getResources().getColor(R.color.sex_male));
            holder.sexText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_male, 0, 0, 0);
            holder.sexText.setCompoundDrawablePadding(8);
        }

        // Relies on setData having put an entry for this position.
        holder.checkBox.setChecked(getIsSelected().get(position));
        // The box stays unclickable (item_select_contacts.xml): a tap on it is the row's item click.

        int section = getSectionForPosition(position);
        // The header shows only on the first row whose upper-cased first letter matches. See
        // getPositionForSection.
        if (position == getPositionForSection(section)) {
            holder.sectionText.setVisibility(View.VISIBLE);
            holder.sectionText.setText(friend.sort);
        } else {
            holder.sectionText.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public void setData(ArrayList<User> arrayList) {
        super.setData(arrayList);

        mArrayList = arrayList;

        // Example: with selected ids [7] and users with ids 3 and 7, the map becomes {0: false, 1:
        // true}. Entries for positions past the new list's size, left from a longer earlier list,
        // are not removed.
        for (int i = 0; i < mArrayList.size(); i++) {
            if (mSelectedArrayList.contains(mArrayList.get(i).id)) {
                getIsSelected().put(i, true);
            }
            else {
                getIsSelected().put(i, false);
            }
        }
    }

    public static class ViewHolder {
        ImageView avatarImage;
        TextView nameText;
        TextView sexText;
        TextView sectionText;
        TextView remarksText;
        /**
         * Public so that callers outside the adapter can reach the row's check box through the
         * view tag.
         */
        public CheckBox checkBox;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        for (int i = 0; i < getCount(); i++) {
            String sortStr = mArrayList.get(i).sort;
            // An empty sort key throws here; the key is upper-cased as in getSectionForPosition.
            char firstChar = sortStr.toUpperCase(Locale.getDefault()).charAt(0);
            if (firstChar == sectionIndex) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the upper-cased first character of the sort key as an int, and
        // getPositionForSection compares against this value.
        return mArrayList.get(position).sort.toUpperCase(Locale.getDefault()).charAt(0);
    }

    public static HashMap<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    /**
     * Swaps the shared map for every instance, and getView then reads the flags from the new map.
     */
    public static void setIsSelected(HashMap<Integer, Boolean> isSelected) {
        FriendSelectAdapter.isSelected = isSelected;
    }
}
