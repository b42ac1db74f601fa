/*
 * Shows a list of users as patient rows with an avatar, a display name and a sex label. getView
 * inflates item_patient only when no recycled row is given, caches its views in a ViewHolder, and
 * rebinds them on each call from the user at that position. Taps on the avatar go through one
 * shared listener, which reads the user from the avatar's tag and passes it to the
 * MessageOnClickHandler given to the constructor.
 */
package com.elritec.app.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.util.CircleTransform;

import java.util.ArrayList;

/**
 * 消息中心-好友列表适配器
 */
public class PatientAdapter extends BaseListAdapter<User> {

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * May be null; the listener then ignores taps.
     */
    private MessageOnClickHandler mClickListener; // 按钮点击回调监听

    static class ViewHolder {
        ImageView avatarImage;
        TextView nameText;
        TextView sexText;
        TextView remarksText;
        ImageButton button;
    }

    public interface MessageOnClickHandler {

        /**
         * Receives the user whose avatar was tapped.
         */
        void onClickMessage(User user);

    }

    public PatientAdapter(Context context_, MessageOnClickHandler handler) {
        super(context_);
        this.mInflater = LayoutInflater.from(context_);
        this.mContext = context_;
        this.mClickListener = handler;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        User user = getItem(position);
        ViewHolder orderHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_patient, null);
            orderHolder = new ViewHolder();

            orderHolder.avatarImage = (ImageView) convertView
                    .findViewById(R.id.avatar);
            orderHolder.nameText = (TextView) convertView.findViewById(R.id.name);
            orderHolder.sexText = (TextView) convertView.findViewById(R.id.age);

            orderHolder.remarksText = (TextView) convertView.findViewById(R.id.remarks);
            orderHolder.button = (ImageButton)convertView.findViewById(R.id.to_chat);

            // The listener is attached once when the row is created. It still works for recycled
            // rows because the user is read from the tag at click time, not captured here.
            orderHolder.avatarImage.setOnClickListener(toChatOnClickListener);

            convertView.setTag(orderHolder);
        } else {
            orderHolder = (ViewHolder) convertView.getTag();
        }
        // 复用的行也要绑定当前用户
        orderHolder.avatarImage.setTag(user);
        // Circle-cropped avatar; the default avatar shows if the URL fails to load.
        Picasso.with(mContext)
                .load(user.header_image_url)
                .error(R.drawable.ic_avatar_default)
                .transform(new CircleTransform())
                .into(orderHolder.avatarImage);

        orderHolder.nameText.setText(user.displayName());
        // A sex value of 1 shows the female label, colour and icon; any other value, including 0,
        // shows the male set. Both branches set all four properties, so a recycled row keeps
        // nothing from its previous user.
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

        return convertView;
    }

    @Override
    public void setData(ArrayList<User> arrayList) {
        super.setData(arrayList);
    }

    /**
     * button onClick event
     */
    private View.OnClickListener toChatOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the User set in getView for the row currently shown.
            if (mClickListener != null) {
                User user = (User) v.getTag();
                mClickListener.onClickMessage(user);
            }
        }
    };

}
