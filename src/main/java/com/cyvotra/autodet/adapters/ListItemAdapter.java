/*
 * Shows ListItem rows inflated from a layout the caller chooses. For any layout other than
 * category_item, it caches the row's child views in a ViewHolder stored as the view's tag. It then
 * fills those views from the item at that position, loading the image over the network through the
 * shared Volley ImageLoader. Rows made from category_item are returned as inflated, with nothing
 * bound to them.
 */
package com.cyvotra.autodet.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.cyvotra.autodet.R;

import java.util.List;

public class ListItemAdapter extends ArrayAdapter<ListItem> {
    Context context;
    int resource;
    List<ListItem> objects;
    ImageLoader imageLoader;
    public ListItemAdapter(Context context, int resource,  List<ListItem> objects, ImageLoader mImageLoader) {
        super(context, resource, objects);
        this.context = context;
        this.objects = objects;
        this.imageLoader = mImageLoader;
        this.resource = resource;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row is reused as it is; only a null view is inflated from the resource.
        View v = view;
        if(v == null){
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(resource, null);
        }

        if(resource != R.layout.category_item) {
            // The holder is created once per row view and recovered from its tag on reuse, which
            // avoids repeating the findViewById lookups.
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder == null) {
                holder = new ViewHolder(v);
                v.setTag(holder);
            }
            ListItem listItem = getItem(i);

            // Because rows are recycled, both branches set the image, so a reused row never keeps
            // the previous item's picture.
            if (listItem.getImage() != null) {
                holder.image.setImageUrl(listItem.getImage(), imageLoader);
            } else
                holder.image.setImageResource(android.R.drawable.ic_dialog_alert);

            // Long descriptions are cut to 37 characters plus an ellipsis, so a 45-character text
            // becomes 40 characters; a text of exactly 40 characters is shown whole.
            if (listItem.getDesc().length() > 40) {
                holder.descText.setText(listItem.getDesc().substring(0, 37) + "...");
            } else
                holder.descText.setText(listItem.getDesc());

            holder.nameText.setText(listItem.getName());

            holder.priceText.setText(listItem.getPrice());
            holder.idText.setText(listItem.getId());
            holder.dateText.setText(listItem.getDate());
            holder.rating.setRating(listItem.getRating());
        }

        return v;
    }

    /**
     * Holds references to the row's widgets; the constructor also attaches the holder as the
     * view's tag.
     */
    private class ViewHolder {
        TextView nameText;
        TextView descText;
        TextView priceText;
        TextView idText;
        TextView dateText;
        NetworkImageView image;
        RatingBar rating;

        public ViewHolder(View v){
            nameText = (TextView)v.findViewById(R.id.name_item_text);
            priceText = (TextView)v.findViewById(R.id.price_item_text);
            descText = (TextView)v.findViewById(R.id.description_item_text);
            idText = (TextView)v.findViewById(R.id.id_item_text);
            dateText = (TextView)v.findViewById(R.id.date_item_text);
            image = (NetworkImageView)v.findViewById(R.id.image_item);
            rating = (RatingBar)v.findViewById(R.id.common_rating_item);
            v.setTag(this);
        }
    }
}
