/*
 * Pager adapter that shows a list of image URLs as pages inside a popup Dialog. Each page is
 * inflated from view_page and added to the ViewPager, and Picasso loads its picture, fitted and
 * given 7dp rounded corners. Tapping the page's popup_img layout cancels the dialog. The page view
 * itself serves as the key object, so isViewFromObject compares identity and destroyItem removes
 * that same view.
 */
package com.brabevel.lunchkaki.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.activities.AbstractActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class ViewPagerAdapter extends PagerAdapter {
    private Context context;
    private Dialog popup_image;
    private LayoutInflater inflater;
    private List<String> list_image = new ArrayList<String>();

    public ViewPagerAdapter(Context context, List<String> list_image, Dialog popup_image) {
        this.context = context;
        this.list_image = list_image;
        this.popup_image = popup_image;
    }

    @Override
    public int getCount() {
        return list_image.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The cast means view_page must have a RelativeLayout root.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false and the view is added explicitly on the next line, because
        // PagerAdapter expects instantiateItem to add its page to the container.
        View itemView = inflater.inflate(R.layout.view_page, container, false);

        ((ViewPager) container).addView(itemView);
        ImageView picture = (ImageView) itemView.findViewById(R.id.picture);
        // convertDpToPx(7) gives the corner radius in pixels, and the transformation's second
        // argument sets a margin of 0.
        Picasso.with(AbstractActivity.gif_self).load(list_image.get(position))
                .fit()
                .transform(new RoundedCornersTransformation(AbstractActivity.gif_self.convertDpToPx(7), 0))
                .into(picture);

        RelativeLayout popup_img = (RelativeLayout) itemView.findViewById(R.id.popup_img);
        popup_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup_image.cancel();
            }
        });

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }
}
