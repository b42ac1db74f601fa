/*
 * Shows the friend list as rows with an avatar, a name and a sex label, under letter headers taken
 * from each user's sort key. Taps on the avatar or the chat button go to a handler given at
 * construction. setData keeps the list that the SectionIndexer methods read, and getView shows a
 * header only on the first row of its section. Both clickable views share one listener, which
 * finds the user through the tag set on each bind.
 */
package com.elritec.app.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.util.CircleTransform;

import java.util.ArrayList;
import java.util.Locale;

public class FriendAdapter extends BaseListAdapter<User> implements SectionIndexer {
    private ArrayList<User> mArrayList;

    private LayoutInflater mInflater;
    private Context mContext;

    /**
     * May be null, in which case toChatOnClickListener ignores clicks.
     */
    private MessageOnClickHandler mClickListener;

    public FriendAdapter(Context context_, MessageOnClickHandler handler) {
        super(context_);
        mInflater = LayoutInflater.from(context_);
        mContext = context_;
        mClickListener = handler;
    }

    public interface MessageOnClickHandler {
        void onClickMessage(User user);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        User user = getItem(position);

        ViewHolder orderHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_friend, null);

            orderHolder = new ViewHolder();
            orderHolder.sectionText = (TextView) convertView.findViewById(R.id.section);
            orderHolder.avatarImage = (ImageView) convertView.findViewById(R.id.avatar);
            // Listeners attach only when a row is created, so a recycled row keeps them and relies
            // on the tags reset further down.
            orderHolder.avatarImage.setOnClickListener(toChatOnClickListener);

            orderHolder.nameText = (TextView) convertView.findViewById(R.id.name);
            orderHolder.sexText = (TextView) convertView.findViewById(R.id.age);
            orderHolder.remarksText = (TextView) convertView.findViewById(R.id.remarks);
            orderHolder.button = (ImageButton) convertView.findViewById(R.id.to_chat);
            orderHolder.button.setOnClickListener(toChatOnClickListener);

            convertView.setTag(orderHolder);
        }
        else {
            orderHolder = (ViewHolder) convertView.getTag();
        }

        // Recycled rows must point at the user currently shown
        orderHolder.avatarImage.setTag(user);
        orderHolder.button.setTag(user);

        Picasso.with(mContext).load(user.header_image_url).error(R.drawable.ic_avatar_default).transform(new CircleTransform()).into(orderHolder.avatarImage);
        orderHolder.nameText.setText(user.displayName());

        // A sex value of 1 gets the female label, colour and icon. Any other value, including 0,
        // takes the male branch. The drawable padding of 8 is in pixels.
        if (user.sex == 1) {
            orderHolder.sexText.setText(mContext.getResources().getString(R.string.woman));
            orderHolder.sexText.setTextColor(mContext.getResources().getColor(R.color.sex_female));
            orderHolder.sexText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_female, 0, 0, 0);
            orderHolder.sexText.setCompoundDrawablePadding(8);
        } else {
            orderHolder.sexText.setText(mContext.getResources().getString(R.string.man));
            orderHolder.sexText.setTextColor(mContext.getResources().getColor(R.color.sex_male));
            orderHolder.sexText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_male, 0, 0, 0);
            orderHolder.sexText.setCompoundDrawablePadding(8);
        }

        // Traced: with sort keys "a", "al", "b", rows 0 and 1 both have section 'A' (65), and
        // getPositionForSection(65) returns 0, so only row 0 shows a header. Row 2 is the first
        // 'B' and shows one. The header text is the raw sort string, not the upper-cased letter.
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
            orderHolder.sectionText.setVisibility(View.VISIBLE);
            orderHolder.sectionText.setText(user.sort);
        } else {
            orderHolder.sectionText.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public void setData(ArrayList<User> arrayList) {
        super.setData(arrayList);

        // This is the same list object that was passed to the base class. The section methods read
        // it directly, so it must be set before rows are drawn.
        mArrayList = arrayList;
    }

    static class ViewHolder {
        ImageView avatarImage;
        TextView nameText;
        TextView sexText;
        TextView sectionText;
        TextView remarksText;
        ImageButton button;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Linear scan, so every visible row costs up to getCount() lookups; the key is upper-cased
        // here as in getSectionForPosition.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = mArrayList.get(i).sort;
            char firstChar = sortStr.toUpperCase(Locale.getDefault()).charAt(0);
            // Compares the char code with sectionIndex and returns the first match only. In a list
            // not ordered by sort key, a letter that appears again later gets no header there.
            if (firstChar == sectionIndex) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // The section is the upper-cased first character of the sort key taken as an int, so 'b'
        // and 'B' fall in the same section.
        return mArrayList.get(position).sort.toUpperCase(Locale.getDefault()).charAt(0);
    }

    private View.OnClickListener toChatOnClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mClickListener != null) {
                User user = (User) v.getTag();
                mClickListener.onClickMessage(user);
            }
        }
    };
}
