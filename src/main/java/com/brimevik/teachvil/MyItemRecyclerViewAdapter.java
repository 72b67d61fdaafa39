/*
 * Shows lessons mixed with header rows. A null entry, or one whose getIsCategory is true, becomes
 * a list_header text row. Any other entry becomes a fragment_item row with a name and icon that
 * reports taps. Unlike the download list, it shows no description and does not fade lessons by
 * their loaded state.
 */
package com.brimevik.teachvil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} that displays lessons under their category headers; a null entry
 * is a header without a category.
 */
public class MyItemRecyclerViewAdapter extends RecyclerView.Adapter<MyItemRecyclerViewAdapter.ViewHolder> {

    /**
     * These values match the lesson and header types of GridRecyclerViewAdapter but are private to
     * this adapter.
     */
    private static final int TYPE_LESSON = 0;
    private static final int TYPE_HEADER = 1;

    private final ArrayList<Item> items;
    private final OnListFragmentInteractionListener mListener;
    private final Context context;

    MyItemRecyclerViewAdapter(ArrayList<Item> items, OnListFragmentInteractionListener listener, Context context) {
        this.items = items;
        this.mListener = listener;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        Item item = items.get(position);
        // The null test must come first, since a null entry has no getIsCategory to call.
        return (item == null || item.getIsCategory()) ? TYPE_HEADER : TYPE_LESSON;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_HEADER ? R.layout.list_header : R.layout.fragment_item;
        return new ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // For header rows this may be null; it is read only in the text below.
        holder.mItem = items.get(position);
        if (getItemViewType(position) == TYPE_HEADER) {
            ((TextView) holder.mView).setText(holder.mItem == null ? "" : holder.mItem.getName());
            // Returning here leaves header rows without a click listener, and since holders are
            // reused by view type, a header holder never carries a lesson's listener.
            return;
        }
        holder.firstLine.setText(holder.mItem.getName());
        // Picasso shows the placeholder until the icon URL has loaded.
        Picasso.get().load(holder.mItem.getIcon_url()).placeholder(R.drawable.placeholder).into(holder.icon);
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored when no listener was given.
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView firstLine;
        final ImageView icon;
        Item mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            firstLine = view.findViewById(R.id.firstLine);
            icon = view.findViewById(R.id.icon);
        }
    }
}
