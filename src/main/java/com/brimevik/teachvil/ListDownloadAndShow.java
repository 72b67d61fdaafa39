/*
 * Fetches a remote lesson list whose file name arrives in the file_name argument. Each entry
 * becomes an Item, marked loaded when a matching local JSON file exists, and is shown in a
 * RecyclerView. Two lists cooperate: items is the list the adapter displays, and allItems is a
 * full copy. The search box refills items from allItems on each keystroke. Tapping a row opens
 * LessonInfoFragment for that lesson, and leaving the screen cancels a running download.
 */
package com.brimevik.teachvil;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListDownloadAndShow extends Fragment implements OnDataDownloadedListener, OnListDownloadInteractionListener, SearchView.OnQueryTextListener {

    /**
     * The adapter holds this very list object, so it is changed in place and followed by
     * notifyDataSetChanged, never reassigned once the adapter exists.
     */
    ArrayList<Item> items = new ArrayList<>();
    /**
     * Full copy taken after the download, so that clearing items during a search does not lose
     * entries.
     */
    ArrayList<Item> allItems = new ArrayList<Item>();
    DownloadItemDetailsAsync listDownloader;
    /**
     * Set to this fragment in onAttach, which runs before onCreateView, so the adapter receives a
     * non-null listener.
     */
    private OnListDownloadInteractionListener mListener;

    RecyclerView recyclerView;
    ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_item_list, container, false);

        // Activate the Menu
        setHasOptionsMenu(true);

        try {
            AppCompatActivity mActivity = ((AppCompatActivity) getActivity());
            ActionBar actionBar = mActivity.getSupportActionBar();
            actionBar.setTitle(R.string.app_name);
        }
        catch (Exception e) {
            Log.e("TITLE", e.getLocalizedMessage());
        }

        this.progressBar = view.findViewById(R.id.progress_bar);

        // Do the download process for the targeted file
        Bundle args = getArguments();
        if (args != null) {

            String fileName = args.getString("file_name");

            // Downloads only when nothing is held yet; when the view is rebuilt, for example on
            // returning from the back stack, the fields still hold the list and no new download
            // starts.
            if (items.size() == 0) {
                items = new ArrayList<>();
                allItems = new ArrayList<>();

                // Do the downloading process for the list file
                listDownloader = new DownloadItemDetailsAsync("https://content.example/apps-data/lessons/" + fileName, this);
                // The result arrives in onDataDownloadedListener, which also hides the progress
                // bar shown next.
                listDownloader.execute();
                this.progressBar.setVisibility(View.VISIBLE);
            }
        }

        // Set the adapter
        Context context = view.getContext();
        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter is built on items as it stands now; the download fills that same list later.
        recyclerView.setAdapter(new ListDownloadRecyclerViewAdapter(items, mListener));

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Row taps are handled by this fragment itself through onListDownloadInteraction.
        mListener = this;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (listDownloader != null) {
            // Cancelling stops a pending list download from reaching onDataDownloadedListener
            // after detach.
            listDownloader.cancel(true);
        }
        mListener = null;
    }

    /*
        AsyncTask event - list download finished
     */
    @Override
    public void onDataDownloadedListener(JSONObject listJSON) {

        try {
            // Hide the progress bar
            this.progressBar.setVisibility(View.GONE);

            // Get the elements
            if (listJSON.has("items")) {
                // Without an items key the list stays as it is, but the copy and refresh below
                // still run.
                JSONArray itemsJSON = listJSON.getJSONArray("items");

                for (int i=0; i < itemsJSON.length(); i++) {

                    // Convert json object to Item object
                    JSONObject itemJSON = itemsJSON.getJSONObject(i);

                    Item item = new Item(itemJSON.getString("name"),
                            itemJSON.getString("text"),
                            itemJSON.getInt("id"),
                            itemJSON.getInt("ident"),
                            itemJSON.getString("slug"),
                            itemJSON.getString("icon_url"));
                    // Downloaded list entries are never bundled lessons or categories.
                    item.setIsBase(false);
                    item.setIsCategory(false);

                    // Mark whether the lesson is already loaded to the device
                    File localJSONFile = new File(Utils.getStoragePath(getActivity()), itemJSON.getString("ident") + "_" + Locale.getDefault().getLanguage() + ".json");
                    if (!localJSONFile.exists()) {
                        localJSONFile = new File(Utils.getStoragePath(getActivity()), itemJSON.getString("ident") + "_en.json");
                    }
                    if (localJSONFile.exists()) {
                        item.setIsLoaded(true);
                    }
                    else {
                        item.setIsLoaded(false);
                    }

                    item.setIsCategory(false);
                    item.setIsBase(false);

                    items.add(item);
                }
            }

            // Fill the allItems array for fast searching
            allItems = new ArrayList<>(items);

            // Any failure, such as a missing key in one entry, is logged; entries added before it
            // remain in the list.
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        catch (Exception e) {
            Log.e("Error", e.getLocalizedMessage());
        }
    }

    @Override
    public void onListDownloadInteraction(Item item) {

        try {
            // Prepare the Bundle data
            Bundle args = new Bundle();
            // These keys tell LessonInfoFragment whether to read a local file or start a download.
            args.putInt("ident", item.getIdent());
            args.putBoolean("is_base", item.getIsBase());
            args.putBoolean("is_loaded", item.getIsLoaded());

            // Create the new Fragment
            LessonInfoFragment fragment = new LessonInfoFragment();
            fragment.setArguments(args);

            // Do the fragment switch
            FragmentManager fm = this.getActivity().getSupportFragmentManager();
            fm.beginTransaction()
                    .replace(R.id.container, fragment)
                    .addToBackStack(null)
                    .commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
        Activate Menu Options Icons
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.main, menu);

        // Set the search action
        MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        // The search view from the shared menu layout reports each keystroke to onQueryTextChange.
        SearchView searchView = (SearchView) myActionMenuItem.getActionView();
        searchView.setOnQueryTextListener(this);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onQueryTextChange(String s) {

        // Matching is a case-insensitive substring test against the full copy: "kno" matches
        // "Basic Knots", and an empty query matches every item, since every string contains the
        // empty string.
        items.clear();
        s = s.toLowerCase();
        for (int i=0; i < allItems.size(); i++) {
            String itemName = allItems.get(i).getName().toLowerCase();
            if (itemName.contains(s)) {
                items.add(allItems.get(i));
            }
        }

        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        // Returning false leaves the search view's default behaviour in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {

        Log.e("QWERY SUBMIT", s);

        // Submitting the query only logs it; filtering already happens while typing.
        return false;
    }
}
