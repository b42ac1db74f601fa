/*
 * Binds a list of chat messages to seven row layouts: text, image and voice rows for each side,
 * plus a centred notice row. getItemViewType picks the layout from the message's meta.type and
 * from whether the sender's id equals the current user's id, so the user's own messages go right
 * and all others go left. getView inflates a layout only when no recycled row is given and caches
 * its child views in a ViewHolder stored as the row's tag. On every call it rebinds the avatar,
 * the send time and the content for that type. Tappable views carry their Message as a tag, and
 * four shared click listeners read it back and forward it to the ButtonOnClickHandler given to the
 * constructor.
 */
package com.elritec.app.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.entity.Message;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.util.CircleTransform;
import com.elritec.app.doctor.util.TimeUtil;

import java.util.ArrayList;

/**
 * 聊天消息适配器
 */
public class MessageAdapter extends BaseListAdapter<Message> {

    /**
     * Must be greater than the largest ITEM_ value (6), because the list view expects
     * getItemViewType to return values from 0 up to this count minus one.
     */
    private static final int VIEW_TYPE_COUNT = 7;  // 总item View类型

    /**
     * The ITEM_ values also index the list's per-type recycling pools, so they must stay distinct
     * and below VIEW_TYPE_COUNT.
     */
    private static final int ITEM_L_TEXT = 0;  // 左侧文本View类型
    private static final int ITEM_L_IMAGE = 1;  // 左侧图片View类型
    private static final int ITEM_L_VOICE = 2;  // 左侧语音View类型
    private static final int ITEM_R_TEXT = 3;  // 右侧文本View类型
    private static final int ITEM_R_IMAGE = 4;  // 右侧图片View类型
    private static final int ITEM_R_VOICE = 5;  // 右侧语音View类型
    private static final int ITEM_NOTICE = 6; // 居中通知View类型

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Current user; comparing its id with the sender's id decides which side a message is drawn
     * on.
     */
    private User mUser;
    /**
     * May be null; each click listener then ignores the tap.
     */
    private ButtonOnClickHandler mClickListener; // 按钮点击回调监听

    /**
     * 按钮点击回调接口
     */
    public interface ButtonOnClickHandler {
        void avatarOnClick(Message message);

        void textOnClick(Message message);

        void imageOnClick(Message message);

        /**
         * Unlike the other callbacks, this one also receives the tapped view, which is the voice
         * row's audioLayout.
         */
        void audioOnClick(View view, Message message);
    }

    /**
     * Keeps the context for Picasso and builds one inflater up front, so rows don't look it up on
     * each inflation.
     */
    public MessageAdapter(Context context, User user, ButtonOnClickHandler onClickListener) {
        super(context);
        mInflater = LayoutInflater.from(context);
        mUser = user;
        mContext = context;
        this.mClickListener = onClickListener;
    }

    /**
     * 返回item的View类型  根据消息类型和发送者判断
     */
    @Override
    public int getItemViewType(int position) {
        // Types 1, 2 and 3 map to text, image and voice on the side chosen by sender id, and 6
        // maps to the notice row, which has no side. Any other type falls back to a text row.
        // Example: meta.type 2 from a sender whose id equals mUser.id gives ITEM_R_IMAGE (4); from
        // any other sender it gives ITEM_L_IMAGE (1).
        Message message = getItem(position);
        if (message.meta.type == 1) {
            return mUser.id == message.sender.id ? ITEM_R_TEXT : ITEM_L_TEXT;
        } else if (message.meta.type == 2) {
            return mUser.id == message.sender.id ? ITEM_R_IMAGE : ITEM_L_IMAGE;
        } else if (message.meta.type == 3) {
            return mUser.id == message.sender.id ? ITEM_R_VOICE : ITEM_L_VOICE;
        } else if (message.meta.type == 6) {
            return ITEM_NOTICE;
        } else {
            return mUser.id == message.sender.id ? ITEM_R_TEXT : ITEM_L_TEXT;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Returning seven gives the list seven separate recycling pools, so a recycled view passed
        // to getView always has the layout of that position's type.
        return VIEW_TYPE_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // The switch runs only for fresh rows. Each case inflates the matching layout and
            // fills only the holder fields that layout has, leaving the rest null.
            switch (getItemViewType(position)) {
                case ITEM_L_TEXT: // 左侧文本消息
                    convertView = mInflater.inflate(R.layout.item_msg_l_text, null);
                    viewHolder.timeText = (TextView) convertView
                            .findViewById(R.id.send_time); // 消息发送时间
                    viewHolder.avatarImage = (ImageView) convertView
                            .findViewById(R.id.avatar); // 聊天对象的头像
                    viewHolder.nameText = (TextView) convertView
                            .findViewById(R.id.member_name); // 聊天对象的姓名
                    viewHolder.textText = (TextView) convertView.findViewById(R.id.msg_text);// 消息内容
                    viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

                    // The holder is stored on the row so a recycled convertView skips the
                    // findViewById lookups.
                    convertView.setTag(viewHolder);
                    break;
                case ITEM_L_IMAGE: // 左侧图片消息
                    convertView = mInflater.inflate(R.layout.item_msg_l_image, null);
                    viewHolder.timeText = (TextView) convertView
                            .findViewById(R.id.send_time); // 消息发送时间
                    viewHolder.avatarImage = (ImageView) convertView
                            .findViewById(R.id.avatar); // 聊天对象的头像
                    viewHolder.nameText = (TextView) convertView
                            .findViewById(R.id.member_name); // 聊天对象的姓名
                    viewHolder.imageImage = (ImageView) convertView
                            .findViewById(R.id.msg_image); // 消息图片
                    viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

                    convertView.setTag(viewHolder);
                    break;
                case ITEM_L_VOICE: // 左侧语音消息
                    convertView = mInflater.inflate(R.layout.item_msg_l_voice, null);
                    viewHolder.timeText = (TextView) convertView
                            .findViewById(R.id.send_time); // 消息发送时间
                    viewHolder.avatarImage = (ImageView) convertView
                            .findViewById(R.id.avatar); // 聊天对象的头像
                    viewHolder.nameText = (TextView) convertView
                            .findViewById(R.id.member_name); // 聊天对象的姓名
                    viewHolder.audioLayout = (FrameLayout) convertView.findViewById(R.id.voice_btn);
                    viewHolder.animImage = (ImageView) convertView.findViewById(R.id.animation_image);
                    viewHolder.audioTimeText = (TextView) convertView.findViewById(R.id.voice_time);
                    viewHolder.readStateImage = (ImageView) convertView.findViewById(R.id.read_state);
                    viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

                    convertView.setTag(viewHolder);
                    break;
                // Right-side rows never look up member_name, so nameText stays null for them; the
                // binding code below never touches it for right-side types.
                case ITEM_R_TEXT: // 右侧文本消息
                    convertView = mInflater.inflate(R.layout.item_msg_r_text, null);
                    viewHolder.timeText = (TextView) convertView
                            .findViewById(R.id.send_time); // 消息发送时间
                    viewHolder.avatarImage = (ImageView) convertView
                            .findViewById(R.id.avatar); // 聊天对象的头像
                    viewHolder.progress = (ProgressBar) convertView
                            .findViewById(R.id.progress_bar);
                    viewHolder.sendStateImage = (ImageView) convertView.findViewById(R.id.send_fail_flag);

                    viewHolder.textText = (TextView) convertView.findViewById(R.id.msg_text);// 消息内容
                    viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

                    convertView.setTag(viewHolder);
                    break;
                case ITEM_R_IMAGE: // 右侧图片消息
                    convertView = mInflater.inflate(R.layout.item_msg_r_image, null);
                    viewHolder.timeText = (TextView) convertView
                            .findViewById(R.id.send_time); // 消息发送时间
                    viewHolder.percentText = (TextView) convertView
                            .findViewById(R.id.percent); // 消息发送进度 百分比
                    viewHolder.avatarImage = (ImageView) convertView
                            .findViewById(R.id.avatar); // 聊天对象的头像
                    viewHolder.progress = (ProgressBar) convertView
                            .findViewById(R.id.progress_bar);
                    viewHolder.sendStateImage = (ImageView) convertView.findViewById(R.id.send_fail_flag);

                    viewHolder.imageImage = (ImageView) convertView
                            .findViewById(R.id.msg_image); // 消息图片
                    viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

                    convertView.setTag(viewHolder);
                    break;
                case ITEM_R_VOICE: // 右侧语音消息
                    convertView = mInflater.inflate(R.layout.item_msg_r_voice, null);
                    viewHolder.timeText = (TextView) convertView
                            .findViewById(R.id.send_time); // 消息发送时间
                    viewHolder.avatarImage = (ImageView) convertView
                            .findViewById(R.id.avatar); // 聊天对象的头像
                    viewHolder.progress = (ProgressBar) convertView
                            .findViewById(R.id.progress_bar);
                    viewHolder.sendStateImage = (ImageView) convertView.findViewById(R.id.send_fail_flag);
                    viewHolder.audioLayout = (FrameLayout) convertView.findViewById(R.id.voice_btn);
                    viewHolder.animImage = (ImageView) convertView.findViewById(R.id.animation_image);
                    viewHolder.audioTimeText = (TextView) convertView.findViewById(R.id.voice_time);
                    viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

                    convertView.setTag(viewHolder);
                    break;
                // The notice row gets only the time and notice text; avatarImage stays null, which
                // is why avatar binding is skipped for ITEM_NOTICE below.
                case ITEM_NOTICE: // 居中通知消息
                    convertView = mInflater.inflate(R.layout.item_msg_notice, null);
                    viewHolder.timeText = (TextView) convertView
                            .findViewById(R.id.send_time); // 消息发送时间
                    viewHolder.noticeText = (TextView) convertView
                            .findViewById(R.id.notice);
                    convertView.setTag(viewHolder);
                    break;

                // getItemViewType only returns 0 to 6, so this fallback builds the same holder as
                // ITEM_L_TEXT.
                default:
                    convertView = mInflater.inflate(R.layout.item_msg_l_text, null);
                    viewHolder.timeText = (TextView) convertView
                            .findViewById(R.id.send_time); // 消息发送时间
                    viewHolder.avatarImage = (ImageView) convertView
                            .findViewById(R.id.avatar); // 聊天对象的头像
                    viewHolder.nameText = (TextView) convertView
                            .findViewById(R.id.member_name); // 聊天对象的姓名
                    viewHolder.textText = (TextView) convertView.findViewById(R.id.msg_text);// 消息内容
                    viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

                    convertView.setTag(viewHolder);
                    break;
            }
        } else {
            // A recycled view reuses the holder cached when it was inflated.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Binding runs for new and recycled rows alike, so each value set below overwrites what
        // the row showed for its previous message.
        Message message = getItem(position);
        // 通知类的消息不需要头像
        if (getItemViewType(position) != ITEM_NOTICE) {
            // Picasso loads the sender's header image asynchronously, crops it to a circle and
            // shows the default avatar if loading fails. Loading into the same ImageView replaces
            // any request still pending for a recycled row.
            Picasso.with(mContext)
                    .load(message.sender.header_image_url)
                    .error(R.drawable.ic_avatar_default)
                    .transform(new CircleTransform())
                    .into(viewHolder.avatarImage);
            // The tag carries the message to avatarOnClickListener. It is rewritten on each bind,
            // so a recycled row reports the message it currently shows.
            viewHolder.avatarImage.setTag(message);
            viewHolder.avatarImage.setOnClickListener(avatarOnClickListener);
        }
        // created_at is parsed to a long by TimeUtil.string2Long, then formatted for display by
        // TimeUtil.timeFormat.
        String time = TimeUtil.timeFormat(TimeUtil.string2Long(message.created_at));
        viewHolder.timeText.setText(time);

        // Each branch fills only the views its layout has. getItemViewType is recomputed for each
        // comparison but gives the same value for a given position.
        if (getItemViewType(position) == ITEM_L_TEXT) {
            // The sender's name is shown only when the message belongs to a group; otherwise GONE
            // hides it so it takes no space.
            if (message.group != null) {
                viewHolder.nameText.setVisibility(View.VISIBLE);
                viewHolder.nameText.setText(message.sender.displayName());
            } else {
                viewHolder.nameText.setVisibility(View.GONE);
            }
            viewHolder.textText.setText(message.body.text);
            viewHolder.textText.setTag(message);
            viewHolder.textText.setOnClickListener(textOnClickListener);
        } else if (getItemViewType(position) == ITEM_L_IMAGE) {
            if (message.group != null) {
                viewHolder.nameText.setVisibility(View.VISIBLE);
                viewHolder.nameText.setText(message.sender.displayName());
            } else {
                viewHolder.nameText.setVisibility(View.GONE);
            }
            // Image rows load body.picture.thumb and show a default image if loading fails.
            Picasso.with(mContext)
                    .load(message.body.picture.thumb)
                    .error(R.drawable.ic_default_image)
                    .into(viewHolder.imageImage);
            viewHolder.imageImage.setTag(message);
            viewHolder.imageImage.setOnClickListener(imageOnClickListener);
        } else if (getItemViewType(position) == ITEM_L_VOICE) {
            if (message.group != null) {
                viewHolder.nameText.setVisibility(View.VISIBLE);
                viewHolder.nameText.setText(message.sender.displayName());
            } else {
                viewHolder.nameText.setVisibility(View.GONE);
            }
            // Only incoming voice rows have the unread marker: it is hidden when audios.read is
            // true and shown otherwise.
            if (message.body.audios.read) {
                viewHolder.readStateImage.setVisibility(View.GONE);
            } else {
                viewHolder.readStateImage.setVisibility(View.VISIBLE);
            }
            // The length gets a double-apostrophe suffix, e.g. a length of 8 displays as 8''.
            viewHolder.audioTimeText.setText(message.body.audios.length + "''");
            // The click handler receives both this container and the message.
            viewHolder.audioLayout.setTag(message);
            viewHolder.audioLayout.setOnClickListener(audioOnClickListener);
        } else if (getItemViewType(position) == ITEM_R_TEXT) {
            // Right-side text rows bind only the content and its click tag, with no sender name.
            viewHolder.textText.setText(message.body.text);
            viewHolder.textText.setTag(message);
            viewHolder.textText.setOnClickListener(textOnClickListener);
        } else if (getItemViewType(position) == ITEM_R_IMAGE) {
            Picasso.with(mContext)
                    .load(message.body.picture.thumb)
                    .error(R.drawable.ic_default_image)
                    .into(viewHolder.imageImage);
            viewHolder.imageImage.setTag(message);
            viewHolder.imageImage.setOnClickListener(imageOnClickListener);
        } else if (getItemViewType(position) == ITEM_R_VOICE) {
            // Right-side voice rows have no read marker to update.
            viewHolder.audioTimeText.setText(message.body.audios.length + "''");
            viewHolder.audioLayout.setTag(message);
            viewHolder.audioLayout.setOnClickListener(audioOnClickListener);
        } else if (getItemViewType(position) == ITEM_NOTICE) {
            // Notice rows display body.text and get no click handling.
            viewHolder.noticeText.setText(message.body.text);
        }

        return convertView;
    }

    /**
     * user avatar onClick event
     */
    private View.OnClickListener avatarOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener instance serves every row; the message comes from the tag set on the
            // view during getView.
            if (mClickListener != null) {
                Message message = (Message) v.getTag();
                mClickListener.avatarOnClick(message);
            }
        }
    };

    /**
     * message text onClick event
     */
    private View.OnClickListener textOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same lookup as the avatar listener, forwarded to textOnClick.
            if (mClickListener != null) {
                Message message = (Message) v.getTag();
                mClickListener.textOnClick(message);
            }
        }
    };

    /**
     * message image onClick event
     */
    private View.OnClickListener imageOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same lookup, forwarded to imageOnClick.
            if (mClickListener != null) {
                Message message = (Message) v.getTag();
                mClickListener.imageOnClick(message);
            }
        }
    };

    /**
     * message audio onClick event
     */
    private View.OnClickListener audioOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same lookup, but the tapped container is passed along with the message.
            if (mClickListener != null) {
                Message message = (Message) v.getTag();
                mClickListener.audioOnClick(v, message);
            }
        }
    };

    /**
     * Only delegates to BaseListAdapter; view types for the new messages are worked out on the
     * next getView calls.
     */
    @Override
    public void setData(ArrayList<Message> arrayList) {
        super.setData(arrayList);
    }

    /**
     * Holds whichever child views the row's layout contains; fields for other layouts stay null,
     * so only the branch matching the row's type may use them.
     */
    static class ViewHolder {
        TextView timeText; // 消息发送时间
        TextView percentText; // 消息发送百分比
        FrameLayout audioLayout; // 语音消息View
        TextView audioTimeText; // 语音长度
        ImageView animImage; // 语音动画
        ImageView readStateImage; // 语音消息是否已读
        ImageView sendStateImage; // 消息发送是否成功
        ImageView avatarImage; // 聊天对象的头像
        TextView nameText; // 聊天对象的姓名
        ImageView imageImage; // 消息图片
        ProgressBar progress;
        TextView textText; // 消息内容
        TextView noticeText; // 通知信息
        CheckBox checkBox;
    }
}
