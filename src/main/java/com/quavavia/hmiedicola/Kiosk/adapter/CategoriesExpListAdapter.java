/*
 * Two-level expandable list. Each top-level entry is either a plain Category, shown as a group row
 * with no icon and no children, or a CategoryGroup, whose Category children are listed beneath it.
 * Every method tells the two apart by exact runtime class comparison. Views carry tags for
 * whatever reads them on click: the category id on leaf group rows and child rows, and the string
 * "closed" on CategoryGroup rows. The open or closed icon follows the isExpanded value the list
 * passes in.
 */
package com.quavavia.hmiedicola.Kiosk.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavavia.hmiedicola.Kiosk.Kiosk;
import com.quavavia.hmiedicola.Kiosk.R;
import com.quavavia.hmiedicola.Kiosk.data.object.Category;
import com.quavavia.hmiedicola.Kiosk.data.object.CategoryGroup;

import java.util.ArrayList;

public class CategoriesExpListAdapter extends BaseExpandableListAdapter {

    private static final String _TAG = CategoriesExpListAdapter.class.getSimpleName();

    /**
     * Mixed list of Category and CategoryGroup objects, hence typed Object. The list order gives
     * the group positions.
     */
    private ArrayList<Object> categories;
    Context context;

    public CategoriesExpListAdapter(Context context, ArrayList<Object> categories) {
        this.categories = categories;
        this.context = context;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Exact class comparison, so a plain Category, or a subclass of CategoryGroup, returns
        // null.
        if (categories.get(groupPosition).getClass() == CategoryGroup.class) {
            return ((CategoryGroup) categories.get(groupPosition)).getCategories().get(childPosition);
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // All child ids are 0, consistent with hasStableIds returning false.
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View view,
                             ViewGroup parent) {

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_list_child_categories, parent, false);
        }

        // The list asks only for children of groups with a nonzero count, and getChildrenCount
        // gives that only to CategoryGroup entries.
        if (categories.get(groupPosition).getClass() == CategoryGroup.class) {
            Category category = ((CategoryGroup) categories.get(groupPosition)).getCategories().get(childPosition);

            view.setTag(category.getId());

            TextView textView = (TextView) view.findViewById(R.id.textViewCatName);
            textView.setTypeface(Kiosk.TYPE_FACE_NORMAL);

            textView.setText(category.getName());

        }
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A plain Category reports 0 children, so it shows as a group that has nothing to expand.
        if (categories.get(groupPosition).getClass() == CategoryGroup.class) {
            return ((CategoryGroup) categories.get(groupPosition)).getCategories().size();
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_list_group_categories, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.textViewCatName);
        textView.setTypeface(Kiosk.TYPE_FACE_NORMAL);

        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageViewIcon);


        // The icon is cleared because a recycled row may have come from a CategoryGroup and still
        // show its arrow.
        if (categories.get(groupPosition).getClass() == Category.class) {
            convertView.setTag(((Category) categories.get(groupPosition)).getId());
            textView.setText(((Category) categories.get(groupPosition)).getName());
            imageView.setImageDrawable(null);


        } else if (categories.get(groupPosition).getClass() == CategoryGroup.class) {
            // The same tag is set whether the group is expanded or not.
            convertView.setTag("closed");
            textView.setText(((CategoryGroup)categories.get(groupPosition)).getName());

            Resources resources = context.getResources();
            // The list redraws the group with the current state. For example, after a tap expands
            // it, the row is bound again with isExpanded true and shows the opened drawable.
            if (isExpanded) {
                imageView.setImageDrawable(resources.getDrawable(R.drawable.item_category_opened));
            } else {
                imageView.setImageDrawable(resources.getDrawable(R.drawable.item_category_closed));
            }
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // False because every group and child id is 0.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is selectable, so child clicks reach the list's child-click listener.
        return true;
    }
}
