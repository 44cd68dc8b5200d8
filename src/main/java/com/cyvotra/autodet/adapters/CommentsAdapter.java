/*
 * Binds a list of Comment objects to the rows of a list view. Each row is inflated from the
 * comment_item layout and shows the comment's name, text and date. The list is held by reference,
 * so rows reflect whatever the caller's list contains when they are requested.
 */
package com.cyvotra.autodet.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvotra.autodet.R;

import java.util.List;

public class CommentsAdapter extends BaseAdapter {

    private Context context;
    private List<Comment> commentsItems;

    public CommentsAdapter(Context context, List<Comment> commentsItems){
        this.context = context;
        this.commentsItems = commentsItems;
    }

    @Override
    public int getCount() {
        return commentsItems.size();
    }

    @Override
    public Object getItem(int position) {
        return commentsItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is also used as the id, so ids follow list order rather than identifying a
        // particular comment.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The position indexes the list directly, so it must be below getCount().
        Comment comment = commentsItems.get(position);
        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = mInflater.inflate(R.layout.comment_item, null);

        TextView nameText = (TextView) rowView.findViewById(R.id.comment_user);
        TextView commentText = (TextView) rowView.findViewById(R.id.comment_text);
        TextView dateText = (TextView) rowView.findViewById(R.id.comment_date);

        nameText.setText(comment.getName());
        commentText.setText(comment.getText());
        dateText.setText(comment.getDate());
        return rowView;
    }
}
