/*
 * Binds each article in the given list to a row showing its title, and reports row taps and share
 * taps to listeners the caller sets. The adapter keeps the caller's list object and reads it on
 * every bind and count. Changes to that list therefore become visible only through the usual
 * RecyclerView notifications on the main thread.
 */
package com.talrilio.sharehelperc.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrilio.sharehelperc.R;
import com.talrilio.sharehelperc.http.ContentListResult;

import java.util.List;

/**
 * 首页文章列表
 */
public class ContentListAdapter extends RecyclerView.Adapter<ContentListAdapter.ViewHolder> {
    /**
     * The caller's own list object, not a copy.
     */
    private final List<ContentListResult.ContentListBean> contentList;
    private final Context context;
    /**
     * Optional; while null, taps are ignored. Both listeners are read at tap time, so setting one
     * after rows are bound still takes effect.
     */
    private ItemClickListener itemClickListener;
    private ShareClickListener shareClickListener;

    public ContentListAdapter(List<ContentListResult.ContentListBean> contentList, Context context) {
        this.contentList = contentList;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_content, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.titleText.setText(contentList.get(position).title);
        // Listeners are set again on every bind so a recycled holder never keeps the callbacks of
        // its previous row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // Uses the holder's current adapter position, not the one it was bound at, so
                    // a row moved after binding reports its new index. The position is passed as
                    // decimal text and is -1 when the row is no longer in the adapter.
                    itemClickListener.onItemClick(v, String.valueOf(holder.getAdapterPosition()));
                }
            }
        });
        holder.shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareClickListener != null) {
                    shareClickListener.onShareClick(v, String.valueOf(holder.getAdapterPosition()));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return contentList.size();
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setShareClickListener(ShareClickListener shareClickListener) {
        this.shareClickListener = shareClickListener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView shareText;

        ViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.content_title);
            shareText = (TextView) itemView.findViewById(R.id.content_share);
        }
    }

    /**
     * Receives the tapped view and the row's adapter position as a decimal string.
     */
    public interface ItemClickListener {
        void onItemClick(View view, String position);
    }

    public interface ShareClickListener {
        void onShareClick(View view, String position);
    }
}
