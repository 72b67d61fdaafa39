/*
 * Binds a mixed list of catalogue entries to grid rows. The view type comes from each entry's
 * runtime class, and that type chooses both the layout and the binding. Lessons and promoted apps
 * share the grid_item layout. Headers and native-ad slots inflate layouts whose root is a single
 * TextView, which is why those cases cast mView. A tap on a lesson goes to the listener, and a tap
 * on a promoted app starts a view intent on its link. Native-ad text comes from a separate list
 * that is indexed by ad slot.
 */
package com.brimevik.teachvil;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} of the catalogue grid. View types, as ItemsListFragment's span
 * lookup expects them: 0 a lesson and 2 a promoted app take one column; 1 a category header (or a
 * null entry) and 3 a native-ad slot take the whole row.
 */
public class GridRecyclerViewAdapter extends RecyclerView.Adapter<GridRecyclerViewAdapter.ViewHolder> {

    static final int TYPE_LESSON = 0;
    static final int TYPE_HEADER = 1;
    static final int TYPE_AD_PROJECT = 2;
    static final int TYPE_AD_NATIVE = 3;

    private final Context context;
    private final ArrayList<Object> items;
    private final OnGridFragmentInteractionListener mListener;
    /**
     * Count of entries between two native-ad slots; onBindViewHolder divides a position by this
     * plus one to get the ad index.
     */
    private final int spaceBetweenAds;
    /**
     * Can hold fewer ads than there are slots, so every read is bounds-checked against its size.
     */
    private final ArrayList<UnifiedNativeAd> nativeAds;

    GridRecyclerViewAdapter(Context context, ArrayList<Object> items, OnGridFragmentInteractionListener listener,
                            int spaceBetweenAds, ArrayList<UnifiedNativeAd> nativeAds) {
        this.context = context;
        this.items = items;
        this.mListener = listener;
        this.spaceBetweenAds = spaceBetweenAds;
        this.nativeAds = nativeAds;
    }

    @Override
    public int getItemViewType(int position) {
        // AdProject and AdNative must be tested before the cast to Item below; any other non-null
        // object that is not an Item would throw ClassCastException there.
        Object object = items.get(position);
        if (object instanceof AdProject) {
            return TYPE_AD_PROJECT;
        }
        if (object instanceof AdNative) {
            return TYPE_AD_NATIVE;
        }
        // A null entry is checked before the cast, so a null stands for a header with no name.
        if (object == null || ((Item) object).getIsCategory()) {
            return TYPE_HEADER;
        }
        return TYPE_LESSON;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Lessons and promoted apps fall through to this grid_item default.
        int layout = R.layout.grid_item;
        if (viewType == TYPE_HEADER) {
            layout = R.layout.list_header;
        } else if (viewType == TYPE_AD_NATIVE) {
            layout = R.layout.list_ad;
        }
        return new ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Object object = items.get(position);

        switch (getItemViewType(position)) {
            case TYPE_HEADER:
                ((TextView) holder.mView).setText(object == null ? "" : ((Item) object).getName());
                break;

            // With spaceBetweenAds 15, the slot at position 15 reads nativeAds[0] (15 / 16 = 0)
            // and the slot at position 31 reads nativeAds[1] (31 / 16 = 1).
            case TYPE_AD_NATIVE:
                // Ads fill the slots in order as they arrive; a slot without one keeps "Ad"
                int slot = position / (spaceBetweenAds + 1);
                ((TextView) holder.mView).setText(slot < nativeAds.size() ? nativeAds.get(slot).getHeadline() : context.getString(R.string.ad));
                break;

            case TYPE_AD_PROJECT:
                final AdProject project = (AdProject) object;
                holder.firstLine.setText(project.getAppNameResourceId());
                holder.icon.setImageResource(project.getAppImageResourceId());
                holder.icon.setImageAlpha(255);
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAppUrl returns a string resource id, so the link is read from
                        // resources before it is parsed into the intent's data Uri.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(project.getAppUrl())));
                        context.startActivity(intent);
                    }
                });
                break;

            default:
                final Item item = (Item) object;
                holder.firstLine.setText(item.getName());
                // Picasso shows the placeholder until the icon URL loads, and it replaces any
                // earlier request for the same reused ImageView.
                Picasso.get().load(item.getIcon_url()).placeholder(R.drawable.placeholder).into(holder.icon);
                // Alpha is set in both branches because a reused holder keeps the alpha of the
                // lesson it showed before: 255 is opaque, and ALPHA_NOT_LOADED fades a lesson that
                // is not on the device.
                holder.icon.setImageAlpha(item.getIsLoaded() ? 255 : ListDownloadRecyclerViewAdapter.ALPHA_NOT_LOADED);
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no listener, taps on lessons are ignored.
                        if (null != mListener) {
                            mListener.onGridFragmentInteraction(item);
                        }
                    }
                });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * firstLine and icon are only read for lesson and promoted-app rows; header and ad rows use
     * mView alone.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView firstLine;
        final ImageView icon;

        ViewHolder(View view) {
            super(view);
            mView = view;
            firstLine = view.findViewById(R.id.firstLine);
            icon = view.findViewById(R.id.icon);
        }
    }
}
