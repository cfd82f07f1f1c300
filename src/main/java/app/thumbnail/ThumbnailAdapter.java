/*
 * A RecyclerView adapter that shows one row per string in items, inflating list_layout for each
 * row. On bind, it hides the row's text view, tags the image view with the item string, and asks
 * the loader to load that string into it.
 */
package app.thumbnail;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.soltevo.android.tdmpro.R;

import java.util.function.BiConsumer;

import app.dialog.ResultConsumer;

public final class ThumbnailAdapter extends RecyclerView.Adapter {
    public final String[] items;
    public final int layoutId;
    public final int textViewId;
    public final int imageViewId;
    public final BiConsumer<View, Integer> clickListener;
    public final ImageLoader loader;

    /**
     * The ResultConsumer is stored as a BiConsumer<View, Integer>, so it must implement that
     * interface.
     */
    public ThumbnailAdapter(String[] items, ResultConsumer clickListener, ImageLoader loader) {
        this.items = items;
        this.layoutId = R.layout.list_layout;
        this.imageViewId = R.id.image_view;
        this.textViewId = R.id.text_view;
        this.clickListener = clickListener;
        this.loader = loader;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        var view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        // Each holder finds its image and text views through the ids fixed in the constructor and
        // passes clicks to clickListener.
        return new ThumbnailViewHolder(this, view, clickListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        var viewHolder = (ThumbnailViewHolder) holder;
        viewHolder.textView.setVisibility(View.GONE);
        var key = items[position];
        // ThumbnailUpdater reads the view's tag, through ImageLoader.getTagUrl, and shows a bitmap
        // only if the tag matches the request key. The tag must therefore be set before load is
        // called.
        viewHolder.imageView.setTag(key);
        var url = items[position];
        loader.load(url, viewHolder.imageView, true, null);
    }

    @Override
    public int getItemCount() {
        return items.length;
    }
}
