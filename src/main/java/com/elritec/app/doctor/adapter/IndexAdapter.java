/*
 * Supplies a fixed four-row menu for a doctor, each row showing an icon, a title and a subtitle
 * taken from three parallel arrays indexed by position. Rows 0, 2 and 3 append a coloured count to
 * the title: the count from UserDAO, the doctor's lecture count and the doctor's praise count. Row
 * 1 shows its plain title. The UserDAO count is read once in the constructor, while the doctor's
 * counts are read on each getView.
 */
package com.elritec.app.doctor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elritec.app.doctor.R;
import com.elritec.app.doctor.entity.Doctor;
import com.elritec.app.doctor.persistence.UserDAO;

public class IndexAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    private Doctor mDoctor;
    private UserDAO userDAO;
    private long friendCount;

    /**
     * images, titles and subTitles must keep the same length and order, because getView indexes
     * all three with the same position and getCount returns a fixed 4.
     */
    private int[]  images = new int[]{
            R.drawable.ic_my_patient,
            R.drawable.ic_my_qr,
            R.drawable.ic_my_class,
            R.drawable.ic_my_praise
    };

    private String[] titles = new String[]{
            "我的患者",
            "我的二维码",
            "我的课堂",
            "收到的赞"
    };

    private String[] subTitles = new String[]{
            "点击查看患者",
            "扫二维码加好友",
            "我发布的课程",
            "共收到的赞许"
    };

    public IndexAdapter(Context context, Doctor doctor) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mDoctor = doctor;
        userDAO = new UserDAO(mContext);
        // Counted once here through UserDAO, so the first row's number does not change until a new
        // adapter is made.
        friendCount = userDAO.count();
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public Object getItem(int position) {
        // The item is the plain title string, without the counts that getView adds.
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder orderHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_index, null);

            orderHolder = new ViewHolder();
            orderHolder.lableImage = (ImageView) convertView.findViewById(R.id.lable);
            orderHolder.titleText = (TextView) convertView.findViewById(R.id.title);
            orderHolder.subTitleText = (TextView) convertView.findViewById(R.id.subtitle);

            convertView.setTag(orderHolder);
        }
        else {
            orderHolder = (ViewHolder) convertView.getTag();
        }

        orderHolder.lableImage.setImageResource(images[position]);

        // Each count row has its own colour: a red tone for the UserDAO count, green for lectures
        // and orange for praise.
        if (position == 0) {
            SpannableString spanString = new SpannableString(titles[position] + "(" + friendCount + ")");
            ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#FF5555"));
            // The span runs from character 4 to the end: after a four-character title it colours
            // the whole count, so "我的患者(5)" is coloured "(5)" and "(123)" whole.
            spanString.setSpan(span, 4, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            orderHolder.titleText.setText(spanString);
        }
        else if (position == 2) {
            // Same four-character title and span as the first row, applied here to the lecture
            // count.
            SpannableString spanString = new SpannableString(titles[position] + "(" + mDoctor.lecture_count + ")");
            ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#1AC964"));
            spanString.setSpan(span, 4, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            orderHolder.titleText.setText(spanString);
        }
        else if (position == 3) {
            // praise_count is read from the Doctor passed in, so a count changed on that same
            // object shows on the next redraw.
            SpannableString spanString = new SpannableString(titles[position] + "(" + mDoctor.praise_count + ")");
            ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#FFAB40"));
            spanString.setSpan(span, 4, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            orderHolder.titleText.setText(spanString);
        }
        else {
            // Row 1 has no count and shows its title without a span.
            orderHolder.titleText.setText(titles[position]);
        }

        orderHolder.subTitleText.setText(subTitles[position]);

        return convertView;
    }

    static class ViewHolder {
        ImageView lableImage;
        TextView titleText;
        TextView subTitleText;
    }
}
