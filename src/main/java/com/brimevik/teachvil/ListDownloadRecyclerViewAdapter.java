/*
 * Binds each lesson of a given list to a fragment_item row showing its name, description and icon,
 * fades lessons that are not on the device, and reports taps through the listener.
 * ALPHA_NOT_LOADED is also read by the catalogue grid adapter, so both lists fade in the same way.
 */
package com.brimevik.teachvil;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} that displays the lessons of a downloaded list; lessons not on the
 * device are faded.
 */
public class ListDownloadRecyclerViewAdapter extends RecyclerView.Adapter<ListDownloadRecyclerViewAdapter.ViewHolder> {

    // Image alpha of a lesson that is not on the device, as LessonInfoFragment shows it
    static final int ALPHA_NOT_LOADED = 100;

    /**
     * The adapter keeps this list rather than a copy, so changes to it show only after the owner
     * notifies the adapter.
     */
    private final ArrayList<Item> items;
    private final OnListDownloadInteractionListener mListener;

    ListDownloadRecyclerViewAdapter(ArrayList<Item> items, OnListDownloadInteractionListener listener) {
        this.items = items;
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The click handler below reads holder.mItem at click time, so it reports the item the
        // holder is bound to at that moment.
        holder.mItem = items.get(position);
        holder.firstLine.setText(holder.mItem.getName());
        holder.secondLine.setText(holder.mItem.getDescription());
        Picasso.get().load(holder.mItem.getIcon_url()).placeholder(R.drawable.placeholder).into(holder.icon);
        // Set on every bind because recycled holders keep their previous alpha; a lesson whose
        // getIsLoaded is false shows at 100 of 255.
        holder.icon.setImageAlpha(holder.mItem.getIsLoaded() ? 255 : ALPHA_NOT_LOADED);
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener makes rows inert.
                if (null != mListener) {
                    mListener.onListDownloadInteraction(holder.mItem);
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
        final TextView secondLine;
        final ImageView icon;
        Item mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            firstLine = view.findViewById(R.id.firstLine);
            secondLine = view.findViewById(R.id.secondLine);
            icon = view.findViewById(R.id.icon);
        }
    }
}
