package ru.belnorel.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the cached feed; a tap hands the post to the listener.
 */
class FeedPostAdapter extends RecyclerView.Adapter<FeedPostAdapter.Holder> {

    interface OnPostClick {
        void onClick(FeedPost post);
    }

    private final OnPostClick listener;
    private final List<FeedPost> posts = new ArrayList<>();

    FeedPostAdapter(OnPostClick listener) {
        this.listener = listener;
    }

    void submit(List<FeedPost> items) {
        posts.clear();
        posts.addAll(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_feed_post, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        FeedPost post = posts.get(position);
        holder.author.setText(post.author);
        holder.text.setText(post.text);
        holder.meta.setText(post.time + " · ♥ " + post.likes + " · 💬 " + post.comments);
        holder.imageHint.setVisibility(post.image.isEmpty() ? View.GONE : View.VISIBLE);
        holder.imageHint.setText("🖼");
        holder.itemView.setOnClickListener(v -> listener.onClick(post));
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView author;
        final TextView text;
        final TextView meta;
        final TextView imageHint;

        Holder(View view) {
            super(view);
            author = view.findViewById(R.id.feed_post_author);
            text = view.findViewById(R.id.feed_post_text);
            meta = view.findViewById(R.id.feed_post_meta);
            imageHint = view.findViewById(R.id.feed_post_image_hint);
        }
    }
}
