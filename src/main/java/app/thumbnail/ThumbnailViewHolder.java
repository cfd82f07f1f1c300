/*
 * A RecyclerView row holder that keeps the row's image and text views, found by the adapter's ids,
 * and reports each click on the row with the clicked view and its adapter position.
 */
package app.thumbnail;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BiConsumer;

public final class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public final BiConsumer<View, Integer> clickListener;
    public final ImageView imageView;
    public final TextView textView;

    public ThumbnailViewHolder(ThumbnailAdapter adapter, View itemView, BiConsumer<View, Integer> clickListener) {
        super(itemView);
        this.imageView = itemView.findViewById(adapter.imageViewId);
        this.textView = itemView.findViewById(adapter.textViewId);
        this.clickListener = clickListener;
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // While the row is being removed this can be RecyclerView.NO_POSITION (-1), and that value
        // is passed on unchanged.
        var position = getAdapterPosition();
        clickListener.accept(view, position);
    }
}
