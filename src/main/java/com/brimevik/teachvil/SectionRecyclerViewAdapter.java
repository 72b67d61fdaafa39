/*
 * Binds a list of Section objects to RecyclerView rows. Each row shows the title, the item count
 * as text and an icon that Picasso fetches, with a placeholder shown until it arrives. The adapter
 * keeps the caller's list by reference, so the owner edits that list and calls
 * notifyDataSetChanged rather than handing over a new one. Tapping a row passes the bound Section
 * to the listener given at construction.
 */
package com.brimevik.teachvil;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} that can display a {Section}.
 */
public class SectionRecyclerViewAdapter extends RecyclerView.Adapter<SectionRecyclerViewAdapter.ViewHolder> {

    private final ArrayList<Section> sections;
    private final OnSectionListFragmentInteractionListener mListener;

    /**
     * The list is not copied, so additions or removals by the caller appear on the next notify.
     */
    SectionRecyclerViewAdapter(ArrayList<Section> sections, OnSectionListFragmentInteractionListener listener) {
        this.sections = sections;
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
        // Holders are reused across positions, so mItem is reassigned on every bind. The click
        // handler reads it at click time and so gets the section the row currently shows.
        holder.mItem = sections.get(position);
        holder.firstLine.setText(holder.mItem.getTitle());
        // The count is an int, so it goes through String.valueOf; passing the int directly to
        // setText would be taken as a string resource id.
        holder.secondLine.setText(String.valueOf(holder.mItem.getItems_count()));
        Picasso.get().load(holder.mItem.getIcon_url()).placeholder(R.drawable.placeholder).into(holder.icon);
        Log.e("BIND SECTION", holder.secondLine.getText().toString());
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A null listener leaves rows unclickable without error.
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView firstLine;
        final TextView secondLine;
        final ImageView icon;
        Section mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            firstLine = view.findViewById(R.id.firstLine);
            secondLine = view.findViewById(R.id.secondLine);
            icon = view.findViewById(R.id.icon);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + firstLine.getText() + "'";
        }
    }
}
