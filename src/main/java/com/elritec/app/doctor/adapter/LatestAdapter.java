/*
 * Binds each Message in a latest-conversations list to a row showing avatar, name, time, an unread
 * badge and a one-line preview. getView takes the avatar and name from the group or else the user,
 * and asks MessageDAO for that conversation's unread count. It builds the preview from meta.type,
 * prefixing the sender's name in group chats when someone other than the viewer sent it. Rows are
 * recycled through a ViewHolder stored in each view's tag.
 */
package com.elritec.app.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconTextView;
import com.squareup.picasso.Picasso;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.entity.Message;
import com.elritec.app.doctor.persistence.MessageDAO;
import com.elritec.app.doctor.util.CircleTransform;
import com.elritec.app.doctor.util.TimeUtil;

import java.util.ArrayList;

public class LatestAdapter extends BaseListAdapter<Message> {
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * The viewer's own id: group messages whose sender id matches it get no sender prefix in the
     * preview.
     */
    private int userId;
    /**
     * Created once in the constructor and queried for an unread count each time a row is bound.
     */
    private MessageDAO messageDAO;

    public LatestAdapter(Context context, int userId) {
        super(context);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        this.userId = userId;
        messageDAO = new MessageDAO(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Only a fresh row is inflated and searched for its child views; a recycled row reuses the
        // holder saved in its tag, so every field below must be reset on each bind.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_latest, null);
            viewHolder = new ViewHolder();

            viewHolder.avatarImage = (ImageView) convertView.findViewById(R.id.avatar);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.name);
            viewHolder.messageText = (EmojiconTextView) convertView.findViewById(R.id.message);
            viewHolder.timeText = (TextView) convertView.findViewById(R.id.time);
            viewHolder.numPopText = (TextView) convertView.findViewById(R.id.num_pop);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Message message = getItem(position);
        long messageCount = 0;

        // Group wins when both group and user are set. When neither is set, avatar and name keep
        // whatever the recycled row last showed, and messageCount stays 0, so the badge is hidden.
        if (message.group != null) {
            Picasso.with(mContext).load(message.group.header_image_url)
                    .error(R.drawable.ic_avatar_default)
                    .transform(new CircleTransform()).into(viewHolder.avatarImage);
            viewHolder.nameText.setText(message.group.name);
            messageCount = messageDAO.countUnreadMessageByGroupId(message.group.id);
        } else if (message.user != null) {
            Picasso.with(mContext).load(message.user.header_image_url).error(R.drawable.ic_avatar_default)
                    .transform(new CircleTransform()).into(viewHolder.avatarImage);
            viewHolder.nameText.setText(message.user.displayName());
            messageCount = messageDAO.countUnreadMessageByUserId(message.user.id);
        }
        // created_at is parsed to a long by TimeUtil.string2Long before chatTimeFormat turns it
        // into display text.
        String time = TimeUtil.chatTimeFormat(TimeUtil.string2Long(message.created_at));
        viewHolder.timeText.setText(time);
        // The badge needs both conditions: read=false with a count of 3 shows "3", while read=true
        // hides it whatever the count. The else branch also clears a badge left on a recycled row.
        if (!message.read && messageCount != 0) {
            viewHolder.numPopText.setVisibility(View.VISIBLE);
            viewHolder.numPopText.setText(String.valueOf(messageCount));
        } else {
            viewHolder.numPopText.setVisibility(View.GONE);
        }

        // message types: 1 text, 2 image, 3 voice, 6 group invitation
        if (message.meta.type == 1){
            // A nonzero group_id marks a group message, where another sender's text becomes
            // "name:text"; one-to-one chats show the bare text.
            if (message.group_id != 0){
                if (message.sender.id == userId){
                    viewHolder.messageText.setText(message.body.text);
                }else {
                    viewHolder.messageText.setText(message.sender.displayName() + ":" + message.body.text);
                }
            }else {
                viewHolder.messageText.setText(message.body.text);
            }

        }else if (message.meta.type == 2){
            // Same group and sender rule as text, but with a fixed image placeholder in place of
            // the body.
            if (message.group_id != 0){
                if (message.sender.id == userId){
                    viewHolder.messageText.setText("[图片]");
                }else {
                    viewHolder.messageText.setText(message.sender.displayName() + ":[图片]");
                }
            }else {
                viewHolder.messageText.setText("[图片]");
            }
        }else if (message.meta.type == 3){
            // Same rule again, with a fixed voice placeholder.
            if (message.group_id != 0){
                if (message.sender.id == userId){
                    viewHolder.messageText.setText("[语音]");
                }else {
                    viewHolder.messageText.setText(message.sender.displayName() + ":[语音]");
                }
            }else {
                viewHolder.messageText.setText("[语音]");
            }
        }else if(message.meta.type == 6){
            // A group invitation shows its body text with no sender prefix, even inside a group.
            viewHolder.messageText.setText(message.body.text);
        }else {
            // Every other type falls back to a fixed label, so an unknown type never leaves a
            // recycled row's old preview.
            viewHolder.messageText.setText("未知消息类型");
        }
        return convertView;
    }

    @Override
    public void setData(ArrayList<Message> itemList) {
        super.setData(itemList);
    }

    /**
     * Holds one row's child views so getView looks them up only once per inflated row.
     */
    static class ViewHolder {
        ImageView avatarImage;
        TextView nameText;
        EmojiconTextView messageText;
        TextView timeText;
        TextView numPopText;
    }

}
