/*
 * Shows a grid of at most nine image resources from a KnowledgeItemBean. Each cell loads its image
 * with Glide into a square image view at a fixed small size.
 */
package com.britevio.eccalc.ichat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.KnowledgeItemBean;
import com.britevio.eccalc.ichat.util.ViewHolderUtils;
import com.britevio.eccalc.ichat.view.SquareCenterImageView;

import java.util.List;

public class KnowledgeImageAdapter extends BaseAdapter {

    private Context context;
    private List<KnowledgeItemBean.Resource> resources;

    public KnowledgeImageAdapter(Context context, List<KnowledgeItemBean.Resource> resources) {
        this.context = context;
        this.resources = resources;
    }

    @Override
    public int getCount() {
        // Caps the cell count at nine: twelve resources show the first nine, four show all four.
        if(resources.size() >= 9 ){
            return 9;
        }else{
            return resources.size();
        }
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the resource at that position.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Inflates a cell only when none is recycled; the image already in the view becomes the
        // Glide placeholder, so a recycled cell shows its old picture until the new one loads.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.row_mu_normal, viewGroup, false);
        }

        SquareCenterImageView squareCenterImageView = (SquareCenterImageView) ViewHolderUtils.get(view, R.id.muc_normal);

        // Loads the resource's getoUrl address, resized to 150 by 150 pixels.
        Glide.with(context).load(resources.get(i).getoUrl())
                .apply(new RequestOptions().override(150, 150).placeholder(squareCenterImageView.getDrawable()))
                .into(squareCenterImageView);

        return view;
    }
}
