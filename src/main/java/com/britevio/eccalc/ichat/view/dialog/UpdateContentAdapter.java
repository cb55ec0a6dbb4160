/*
 * Lists update notes in a RecyclerView, with each row numbered from one. setItems copies the given
 * list into the adapter's own list and refreshes the view. Each new view holder binds its text
 * view through ButterKnife when it is created.
 */
package com.britevio.eccalc.ichat.view.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britevio.eccalc.ichat.R;

import java.util.ArrayList;
import java.util.List;

public class UpdateContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<String> items = new ArrayList<>(16);

    private Context context;

    public UpdateContentAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null list keeps the current items but still triggers a full refresh. Because the items are
     * copied, later changes to the caller's list do not reach the adapter.
     */
    public void setItems(List<String> items) {
        if (items != null) {
            this.items.clear();
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without a parent, so the layout parameters set on the XML root are
        // not applied.
        View item = View.inflate(context, R.layout.item_update_content, null);
        return new UpdateContentViewHolder(item);
    }

    /**
     * Prefixes the item with its one-based position: an item "Bug fixes" at position 0 shows as
     * "1.Bug fixes".
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((UpdateContentViewHolder) holder).mTextItem.setText((position + 1) + "." + items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class UpdateContentViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.text_view)
        TextView mTextItem;

        public UpdateContentViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
