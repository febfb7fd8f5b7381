/*
 * Grid adapter showing one image tile per Category. Each tile fades in and loads its image from
 * the category's image URL through UrlImageViewHelper. The click listener passed in is attached to
 * every tile's image. The image's tag joins the category id and name with "~", so that listener
 * can tell which category was tapped. The ids "all_pubs" and "altre" get no remote image.
 */
package com.quavavia.hmiedicola.Kiosk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quavavia.hmiedicola.Kiosk.R;
import com.quavavia.hmiedicola.Kiosk.data.UrlImageViewHelper;
import com.quavavia.hmiedicola.Kiosk.data.object.Category;

import java.util.ArrayList;

public class CategoriesGridViewAdapter extends BaseAdapter {

    private static final String _TAG = CategoriesGridViewAdapter.class.getSimpleName();

    private ArrayList<Category> categories;
    Context context;
    /**
     * One listener shared by all tiles and attached again on each bind.
     */
    View.OnClickListener clickListener;

    public CategoriesGridViewAdapter(Context context, ArrayList<Category> categories, View.OnClickListener clickListener) {
        this.context = context;
        this.categories = categories;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int i) {
        return categories.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0.
        return 0;
    }

    public View getView(int position, View view, ViewGroup parent) {
        final Category category = categories.get(position);

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_grid_view_categories, parent, false);
        }

        if (categories != null) {
            ImageView imageView = (ImageView) view.findViewById(R.id.imageViewCatImage);

            Animation fadeInAnimation = new AlphaAnimation(0f, 1f);
            fadeInAnimation.setInterpolator(new DecelerateInterpolator());
            fadeInAnimation.setDuration(1000);
            // A fresh animation on each bind, so a recycled tile fades in again.
            imageView.setAnimation(fadeInAnimation);

            // The built-in categories have no remote image; a reused tile drops the one it showed
            if (!category.getId().equals("all_pubs") && !category.getId().equals("altre")) {
                UrlImageViewHelper.setUrlDrawable(imageView, category.getImage());
            } else {
                UrlImageViewHelper.setUrlDrawable(imageView, null);
            }

            imageView.setOnClickListener(clickListener);
            // Set on every bind because the view may be recycled. For example, id "12" with name
            // "News" gives the tag "12~News".
            imageView.setTag(category.getId() + "~" + category.getName());
        }

        return view;
    }
}
