package com.britevio.eccalc.ichat.module.knowledge.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.britevio.eccalc.ichat.ui.tool.SingleImagePreviewActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The picture grid of a new post: the chosen pictures (a tap previews one, its corner "×" removes
 * it) followed by an "add" tile while fewer than the maximum are chosen.
 */
public class WriteIdeaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** The grid's actions; a removed picture's position is the one it had in the grid. */
    public interface OnPhotoActionListener {
        void onAddPhotoClick();

        void onRemovePhoto(int position);
    }

    private static final int TYPE_IMAGE = 0;
    private static final int TYPE_ADD = 1;

    private final Context context;
    private final int maxCount;
    private final List<String> paths = new ArrayList<>();
    private OnPhotoActionListener listener;

    public WriteIdeaAdapter(Context context, int maxCount) {
        this.context = context;
        this.maxCount = maxCount;
    }

    public void setOnPhotoActionListener(OnPhotoActionListener listener) {
        this.listener = listener;
    }

    public void addImage(String path) {
        if (paths.size() >= maxCount) {
            return;
        }
        paths.add(path);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return paths.size() < maxCount ? paths.size() + 1 : paths.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position < paths.size() ? TYPE_IMAGE : TYPE_ADD;
    }

    private int tileSize() {
        return (int) (96 * context.getResources().getDisplayMetrics().density);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FrameLayout tile = new FrameLayout(context);
        tile.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tileSize()));
        if (viewType == TYPE_ADD) {
            TextView add = new TextView(context);
            add.setText("+");
            add.setTextSize(36);
            add.setGravity(Gravity.CENTER);
            add.setBackgroundColor(0xFFEEEEEE);
            tile.addView(add, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            tile.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            TextView remove = new TextView(context);
            remove.setText("×");
            remove.setTextSize(18);
            remove.setTextColor(0xFFFFFFFF);
            remove.setBackgroundColor(0x88000000);
            remove.setGravity(Gravity.CENTER);
            int s = tileSize() / 4;
            tile.addView(remove, new FrameLayout.LayoutParams(s, s, Gravity.TOP | Gravity.END));
        }
        return new RecyclerView.ViewHolder(tile) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        FrameLayout tile = (FrameLayout) holder.itemView;
        if (getItemViewType(position) == TYPE_ADD) {
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAddPhotoClick();
                    }
                }
            });
            return;
        }
        final String path = paths.get(position);
        Glide.with(context).load(path).into((ImageView) tile.getChildAt(0));
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SingleImagePreviewActivity.class);
                intent.putExtra("image_uri", path);
                context.startActivity(intent);
            }
        });
        tile.getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION || pos >= paths.size()) {
                    return;
                }
                paths.remove(pos);
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onRemovePhoto(pos);
                }
            }
        });
    }
}
