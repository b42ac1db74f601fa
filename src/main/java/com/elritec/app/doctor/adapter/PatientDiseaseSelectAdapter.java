/*
 * Lists users for multi-selection, with alphabetical section headers. setData marks each position
 * as selected or not, depending on whether its user is in the pre-selected list. The flags go into
 * a static map keyed by position, which getView reads to draw the tick image and the checkbox.
 * Sections are the uppercased first character of each user's sort string, and a row shows its
 * header only when getPositionForSection finds it as the first row of that section. setData must
 * run before getView, because getView and the section methods read mArrayList and unbox the flag
 * for each position.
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

/**
 * 选择联系人列表适配器
 */
public class PatientDiseaseSelectAdapter extends BaseListAdapter<User> implements SectionIndexer {

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Static, so all instances share one map, and each constructor replaces it with an empty one.
     * Keys are list positions, not users.
     */
    private static HashMap<Integer, Boolean> isSelected;
    /**
     * The list last passed to setData; the section lookups index into it.
     */
    private ArrayList<User> mArrayList;
    private ArrayList<User> mSelectedArrayList;


    public static class ViewHolder {
        TextView sectionText;
        ImageView avatarImage;
        TextView nameText;
        TextView sexText;
        TextView remarksText;
        public CheckBox checkBox;
        public ImageView selectImage;
    }

    /**
     * selectedArrayList holds contacts chosen earlier. The adapter only reads it; the screen adds
     * and removes picks.
     */
    public PatientDiseaseSelectAdapter(Context context, ArrayList<User> selectedArrayList) {
        super(context);
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mSelectedArrayList = selectedArrayList;
        // Replaces the shared map, dropping flags set through any earlier instance.
        isSelected = new HashMap<Integer, Boolean>();
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {

        // Delegates every row to createViewFromResource.
        return createViewFromResource(position, v, parent);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        User friend = getItem(position);
        if (convertView == null) {
            // Inflating with the parent but attachToRoot false keeps the layout's own LayoutParams
            // and leaves attaching the row to the list.
            convertView = mInflater.inflate(R.layout.item_select_contacts, parent, false);
            holder = new ViewHolder();

            holder.sectionText = (TextView)convertView.findViewById(R.id.section);
            holder.avatarImage = (ImageView) convertView
                    .findViewById(R.id.avatar);
            holder.nameText = (TextView) convertView.findViewById(R.id.name);
            holder.sexText = (TextView) convertView.findViewById(R.id.age);

            holder.remarksText = (TextView) convertView.findViewById(R.id.remarks);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            holder.selectImage = (ImageView)convertView.findViewById(R.id.select_image);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Picasso.with(mContext)
                .load(friend.header_image_url)
                .error(R.drawable.ic_avatar_default)
                .transform(new CircleTransform())
                .into(holder.avatarImage);

        holder.nameText.setText(friend.displayName());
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

        // get unboxes the Boolean, so a position with no entry in the map throws a
        // NullPointerException. The tick image and the checkbox are both set from this same flag.
        if (getIsSelected().get(position)) {
            holder.selectImage.setBackgroundResource(R.drawable.ic_selector_selected);
        } else {
            holder.selectImage.setBackgroundResource(R.drawable.ic_selector_default);
        }
        holder.checkBox.setChecked(getIsSelected().get(position));
        // The box stays unclickable (item_select_contacts.xml): a tap on it is the row's item click.
        // The section is the first character of sort. A header is shown only when this row is the
        // first one found for that section.
        int section = getSectionForPosition(position);

        // Example: with sorts "an", "Bo", "bi", position 2 is in section 'B' (66), and
        // getPositionForSection(66) returns 1, so only row 1 shows a header. The header text is
        // that row's full sort string.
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
        // mArrayList holds the same list object the caller passed in, so later changes to that
        // list show up in the section lookups.
        mArrayList = arrayList;
        // Each position in the new list gets an explicit true or false, so getView never unboxes
        // null for them; e.g. if the pre-selected list holds the user at index 3, key 3 maps to
        // true.
        for (int i = 0; i < mArrayList.size(); i++) {
            // contains() relies on User.equals; a contact already in the list is only marked.
            if (mSelectedArrayList.contains(mArrayList.get(i))) {
                getIsSelected().put(i, true);
            } else {
                getIsSelected().put(i, false);
            }
        }
    }

    @Override
    public Object[] getSections() {
        // No section labels are supplied; only the mapping between positions and sections is
        // implemented.
        return null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Scans from the top and returns the first row whose uppercased first sort character
        // equals sectionIndex, or -1 when no row has it.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = mArrayList.get(i).sort;
            char firstChar = sortStr.toUpperCase(Locale.getDefault()).charAt(0);
            if (firstChar == sectionIndex) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // The section index is the char code of the uppercased first sort character, e.g. 'A'
        // gives 65, as getPositionForSection compares it. An empty sort throws.
        return mArrayList.get(position).sort.toUpperCase(Locale.getDefault()).charAt(0);
    }


    /**
     * Static accessor to the shared map; a flag changed through it takes effect on the next
     * getView.
     */
    public static HashMap<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    /**
     * Replaces the map for all instances; it must hold an entry for every displayed position,
     * since getView unboxes each one.
     */
    public static void setIsSelected(HashMap<Integer, Boolean> isSelected) {
        PatientDiseaseSelectAdapter.isSelected = isSelected;
    }


}
