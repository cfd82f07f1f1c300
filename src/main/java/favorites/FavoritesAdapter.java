/*
 * Builds favorite rows from HashMap items itself instead of using SimpleAdapter's key-to-view
 * binding. Each row shows the "urlname" text cut to 84 characters and optionally colored, a second
 * line from "url" or an Allowed/Blocked label chosen by "category", and an icon loaded through
 * imageLoader or a checkmark for allowed items. imageLoader must be set before any row outside
 * category 3 that has an icon view is drawn.
 */
package favorites;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.soltevo.android.tdmpro.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.thumbnail.ImageLoader;

public final class FavoritesAdapter extends SimpleAdapter {

    public ImageLoader imageLoader;
    public boolean compact;

    public FavoritesAdapter(Context ctx, ArrayList<HashMap<String, Object>> rows, int resId, String[] fromKeys, int[] toViews) {
        super(ctx, rows, resId, fromKeys, toViews);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        }

        // A view is reused only when its holder's position is nonzero; the holder keeps the
        // position it was built for, so a row first made for position 0 is inflated again each
        // time.
        if (convertView != null && holder != null && holder.position != 0) {
            // reuse the existing row
        } else {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fav_row, null);

            holder = new ViewHolder();
            holder.position = position;
            holder.fileName = (TextView) convertView.findViewById(R.id.FILE_NAME);
            holder.filePath = (TextView) convertView.findViewById(R.id.FILE_PATH);
            holder.icon = (ImageView) convertView.findViewById(R.id.FILE_TYPE);
            convertView.setTag(holder);
        }

        HashMap data = (HashMap) getItem(position);
        String icon = (String) data.get("iconpath");
        String url = (String) data.get("urlname");
        Integer colorize = (Integer) data.get("colorizeUrlName");

        // A 100-character URL shows its first 84 characters and "..."; one of 84 characters or
        // fewer is shown whole.
        int urlLength = Math.min(url.length(), 84);
        String fileName = url.substring(0, urlLength) + (urlLength == url.length() ? "" : "...");

        // The SPANNABLE buffer lets getText be cast to Spannable for the color span.
        holder.fileName.setText(fileName, TextView.BufferType.SPANNABLE);
        Spannable changeColor = (Spannable) holder.fileName.getText();

        if (colorize != null) {
            changeColor.setSpan(new ForegroundColorSpan(colorize), 0, changeColor.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        holder.fileName.setTextSize(16.0f);
        // Compact mode hides the second line, but categories 2 and 3 show it again with their
        // label.
        if (this.compact) {
            holder.filePath.setVisibility(View.GONE);
        }
        
        url = (String) data.get("url");
        urlLength = Math.min(url.length(), 84);
        String filePath = url.substring(0, urlLength) + (urlLength != url.length() ? "..." : "");

        // category 3: allowed, 2: blocked
        int category = -1;
        // Without a category key, category stays -1 and the truncated url is shown.
        if (data.containsKey("category")) {
            category = ((Integer) data.get("category"));
            if (category == 3) {
                holder.filePath.setVisibility(View.VISIBLE);
                filePath = "Allowed";
            } else if (category == 2) {
                holder.filePath.setVisibility(View.VISIBLE);
                filePath = "Blocked";
            }
        }
        holder.filePath.setText(filePath);

        if (holder.icon != null) {
            holder.icon.setTag(icon);
            // Allowed items get a fixed checkmark; every other row loads its icon by path, after
            // the path is tagged on the view.
            if (category == 3) {
                holder.icon.setImageResource(R.drawable.checkmark2); 
            } else {
                imageLoader.load(icon, holder.icon, true, null);
            }
        }

        return convertView;
    }

    public static final class ViewHolder {

        public int position = -1;
        public TextView fileName;
        public TextView filePath;
        public ImageView icon;
    }
}
