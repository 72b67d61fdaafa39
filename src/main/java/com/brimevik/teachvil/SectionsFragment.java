/*
 * Shows the lesson sections in a searchable list and opens a section's lesson list when one is
 * tapped. On first view creation it starts an async download of a locale-specific sections JSON.
 * When the result arrives it appends the parsed Sections to the displayed list, snapshots them
 * into allSections and refreshes the adapter. The displayed list is shared by reference with the
 * adapter, so search filtering rebuilds it in place from allSections. The fragment registers
 * itself as its own section listener in onAttach, which runs before onCreateView builds the
 * adapter, and it clears that listener and cancels the download on detach.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 */
public class SectionsFragment extends Fragment implements OnDataDownloadedListener, OnSectionListFragmentInteractionListener, SearchView.OnQueryTextListener {

    /**
     * Set to this fragment in onAttach and handed to the adapter; null after detach.
     */
    private OnSectionListFragmentInteractionListener mListener;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    DownloadItemDetailsAsync listDownloader;
    /**
     * Rows currently shown. The adapter holds this same object, so once the adapter exists the
     * list must be mutated, not replaced.
     */
    ArrayList<Section> sections = new ArrayList<>();
    /**
     * The full downloaded set that search filters from.
     */
    ArrayList<Section> allSections = new ArrayList<>();
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SectionsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_list, container, false);

        setHasOptionsMenu(true);

        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
        } catch (Exception e) {
            Log.e("TITLE", e.getLocalizedMessage());
        }

        progressBar = view.findViewById(R.id.progress_bar);

        // A non-empty list means the fragment instance survived, for example on return from the
        // back stack, so its data is reused without a new download. An empty list, including one
        // emptied by a search with no matches, starts a fresh download.
        if (sections.size() == 0) {
            // The new lists are created before the adapter below, so the adapter is bound to the
            // list the download will fill.
            sections = new ArrayList<>();
            allSections = new ArrayList<>();

            String sectionsPath = "http://content.example/apps-data/lessons/sections_" + Utils.getLocaleString(getResources()) + ".json";
            listDownloader = new DownloadItemDetailsAsync(sectionsPath, this);
            listDownloader.execute();
            progressBar.setVisibility(View.VISIBLE);
        }
            Context context = view.getContext();
            recyclerView = view.findViewById(R.id.list);

            recyclerView.setLayoutManager(new LinearLayoutManager(context));


             // The adapter is rebuilt on every view creation because the RecyclerView is new each
             // time.
             recyclerView.setAdapter(new SectionRecyclerViewAdapter(sections, mListener));


        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = this;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        if (listDownloader != null) {
            listDownloader.cancel(true);
        }
        mListener = null;
    }

    @Override
    public void onDataDownloadedListener(JSONObject jsonObject) {

        try {
            progressBar.setVisibility(View.GONE);

            // Without a "sections" key nothing is added, but the snapshot and the refresh still
            // run.
            if (jsonObject.has("sections")) {
                JSONArray sectionsArray = jsonObject.getJSONArray("sections");

                for (int i = 0; i < sectionsArray.length(); i++) {
                    JSONObject dataObject = sectionsArray.getJSONObject(i);
                    // A missing or mistyped field throws, and the catch below logs it; sections
                    // parsed before it stay in the list.
                    Section section = new Section(dataObject.getInt("ident"), dataObject.getString("title"), dataObject.getInt("items_count"), dataObject.getInt("animation_interval"), dataObject.getString("icon_url"));
                    sections.add(section);
                }
            }

            // A copy, not an alias, so later in-place filtering of sections does not shrink
            // allSections.
            allSections = new ArrayList<>(sections);

            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }

        } catch (Exception ex) {
            Log.e("Error", ex.getLocalizedMessage());
        }
    }

    @Override
    public void onListFragmentInteraction(Section item) {

        Bundle data = new Bundle();
        // For ident 7 and a locale string "en" this gives "list_7_en.json"; the next fragment
        // reads the name from its arguments.
        data.putString("file_name", "list_" + String.valueOf(item.getIdent()) + "_" + Utils.getLocaleString(getResources()) + ".json");
        ListDownloadAndShow listDownloadAndShow = new ListDownloadAndShow();
        listDownloadAndShow.setArguments(data);
        // Added to the back stack so Back returns to this list.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, listDownloadAndShow).addToBackStack(null).commit();

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        final MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) myActionMenuItem.getActionView();

        // Search events come back to onQueryTextChange and onQueryTextSubmit in this fragment.
        searchView.setOnQueryTextListener(this);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Matching is a case-insensitive substring test; empty text matches every title and
        // restores the full list.
        sections.clear();
        newText = newText.toLowerCase();
        for (int i = 0; i < allSections.size(); i++) {
            if (allSections.get(i).getTitle().toLowerCase().contains(newText)) {
                sections.add(allSections.get(i));
            }
        }

        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        Log.e("QWERY SUBMIT", query);
        return false;
    }
}
