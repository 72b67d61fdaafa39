/*
 * Builds a two-column grid of one project's lessons, grouped under category headers, with
 * promoted-app entries, native ad slots, a banner and an occasional interstitial. onCreateView
 * reads the project ident from the arguments. parseJsonListData then fills allItems, mpItems
 * (lessons per category ident) and categories from localized asset JSON. sortItemsAndCategories
 * flattens those into sortedItemsAndCategories, the single list the adapter shows. loadData
 * inserts ad placeholders into that list and binds the adapter, and setAdProjects appends the
 * promoted block afterwards. A tap opens LessonInfoFragment and may show an interstitial, and
 * typing in the search view rebuilds the flat list from allItems.
 */
package com.brimevik.teachvil;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 */
public class ItemsListFragment extends Fragment
        implements OnGridFragmentInteractionListener,
        OnListFragmentInteractionListener, SearchView.OnQueryTextListener {

    /**
     * Set to the fragment itself in onAttach and cleared in onDetach.
     */
    private OnListFragmentInteractionListener mListener;
    /**
     * Number of content entries between two native ad slots; the adapter is given the same value.
     */
    private static final int spaceBetweenAds = 15;

    private String projectIdent;
    /**
     * Lessons grouped by category ident; in each group, base or downloaded lessons are kept ahead
     * of the others.
     */
    private SparseArray<ArrayList<Item>> mpItems = new SparseArray<>();
    /**
     * Category header items keyed by their ident, used to find the header for each mpItems key.
     */
    private SparseArray<Item> categories = new SparseArray<>();
    /**
     * The flat list the grid shows, in order: headers, lessons, AdNative placeholders and
     * AdProject entries, hence Object.
     */
    private ArrayList<Object> sortedItemsAndCategories = new ArrayList<>();
    /**
     * Every parsed lesson, unfiltered; search always filters from here, not from the current list.
     */
    private ArrayList<Item> allItems = new ArrayList<>();
    /**
     * Filled asynchronously by the AdLoader callback and handed to the adapter.
     */
    private ArrayList<UnifiedNativeAd> nativeAds = new ArrayList<>();

    private RecyclerView.Adapter mAdapter;
    private RecyclerView recyclerView;

    private static final String ADMOB_AD_UNIT_ID = "YOUR_ADMOB_AD_UNIT_ID";

    private ArrayList<UnifiedNativeAd> ads;

    /**
     * Stays null when either ad resource string is empty or setup throws; the runnable and the
     * listener check for null.
     */
    private InterstitialAd interstitial;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ItemsListFragment() {
    }

    @SuppressWarnings("unused")
    public static ItemsListFragment newInstance(int columnCount) {
        return new ItemsListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_list, container, false);
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments projectIdent stays null, the file names then contain "null",
            // opening the asset throws, and the lists stay empty.
            projectIdent = bundle.getString("project_ident");
        }

        // Must run after projectIdent is read, because it builds the asset file names from it.
        parseJsonListData();

        try {
            // Any failure here, such as a host that is not an AppCompatActivity or a missing
            // action bar, is only logged.
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();

            ab.setTitle(R.string.app_name);

        } catch (Exception e) {
            Log.e("TITLE", e.getLocalizedMessage());
        }

        recyclerView = view.findViewById(R.id.list);
        // Needs recyclerView assigned first; it also runs before setAdProjects, so placeholder
        // positions are computed without the promoted block.
        loadData();

        setAdProjects();

        //BANNER ADS
        try {
            String adAppId = getResources().getString(R.string.admob_app_id);
            String adBannerId = getResources().getString(R.string.banner_ad_identifier);

            // The banner is loaded only when both resource strings are non-empty; otherwise the
            // AdView is left unloaded.
            if (adAppId.length() > 0 && adBannerId.length() > 0) {
                AdView adView = view.findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        } catch (Exception e) {
            Log.e("Error:",e.getLocalizedMessage());
        }

       //INTERSTITIAL ADS
        try {
            String adAppId = getResources().getString(R.string.admob_app_id);
            String interstitialAdId = getResources().getString(R.string.interstitial_ad_identifier);

            if (adAppId.length() > 0 && interstitialAdId.length() > 0) {
                interstitial = new InterstitialAd(getContext());
                interstitial.setAdUnitId(getResources().getString(R.string.interstitial_ad_identifier));

                // The listener requests a new ad after each close, so a later tap can show one
                // again.
                interstitial.setAdListener(new InterstitialAdListener());

                AdRequest interstitialAdRequest = new AdRequest.Builder().build();

                interstitial.loadAd(interstitialAdRequest);
            }
        }  catch (Exception e) {
            Log.e("Error:",e.getLocalizedMessage());
        }

        return view;
    }

    private void setAdProjects() {
        //Заголовок блока
        Item adBlockHeader = new Item();
        // The block header reuses Item flagged as a category so it is laid out like the category
        // headers.
        adBlockHeader.setName((String) getContext().getResources().getText(R.string.ad_projects_block_title));
        adBlockHeader.setIsCategory(true);
        sortedItemsAndCategories.add(adBlockHeader);

        //Проекты
        sortedItemsAndCategories.add(new AdProject(R.string.ad_project_name_origami_animals, R.string.ad_project_url_origami_animals, R.mipmap.app_ad_banner_animals));
        sortedItemsAndCategories.add(new AdProject(R.string.ad_project_name_origami_birds, R.string.ad_project_url_origami_birds, R.mipmap.app_ad_banner_birds));
        sortedItemsAndCategories.add(new AdProject(R.string.ad_project_name_origami, R.string.ad_project_url_origami, R.mipmap.app_ad_banner_animals));
        sortedItemsAndCategories.add(new AdProject(R.string.ad_project_name_origami_seacreatures, R.string.ad_project_url_origami_seacreatures, R.mipmap.app_ad_banner_seacreatures));
    }

    /**
     * Inserts native ad placeholders into the list, requests native ads
     * and sets up the grid adapter.
     */
    private void loadData() {
        int adCount = 0;

        // The bound is re-read after each insert. Example with 40 entries: a slot goes in at 15
        // (size 41), then at 31 (size 42), and 47 exceeds 42, so it stops with adCount 2. Each
        // slot is followed by 15 entries, and fewer than 15 entries gives no slot.
        for (int count = spaceBetweenAds; count <= sortedItemsAndCategories.size(); count += (spaceBetweenAds + 1)) {
            AdNative ad = new AdNative();
            adCount++;
            sortedItemsAndCategories.add(count, ad);
        }

        AdLoader.Builder builder = new AdLoader.Builder(getActivity(), ADMOB_AD_UNIT_ID);

        builder.forUnifiedNativeAd(
                new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    // OnUnifiedNativeAdLoadedListener implementation.
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        // Ads arrive after loadAds returns, possibly after the adapter has been
                        // created.
                        nativeAds.add(unifiedNativeAd);
                        Log.e("ADD",unifiedNativeAd.toString());
                    }
                });

        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(false)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                Log.e("Error AD LOAD", errorCode.getDomain() + " / " + errorCode.getCode() + " / " + errorCode.getMessage() + " / " + errorCode.getCause());
            }
        }).build();

        AdRequest adRequest = new AdRequest.Builder().build();

        // Requests as many native ads as placeholders were inserted.
        adLoader.loadAds(adRequest,adCount);

        final Context context = getContext();
        final GridRecyclerViewAdapter adapter = new GridRecyclerViewAdapter(getContext(), sortedItemsAndCategories, this, spaceBetweenAds, nativeAds);
        final GridLayoutManager glm =  new GridLayoutManager(context, 2);

        recyclerView.setLayoutManager(glm);

        //Set span size for ad and header item
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                // Lessons and promoted apps take one of the two columns; every other type (headers,
                // ads) spans the full row.
                if (adapter.getItemViewType(position) == GridRecyclerViewAdapter.TYPE_LESSON || adapter.getItemViewType(position) == GridRecyclerViewAdapter.TYPE_AD_PROJECT) {
                    Log.e("POSITION TYPE", "0 " + position);
                    return 1;
                } else {
                    Log.e("POSITION TYPE", "1 " + adapter.getItemViewType(position) + " / " + position);
                    return 2;
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = this;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onListFragmentInteraction(Item item) {
        try {
            // new Handler() binds to the calling thread's looper. The runnable runs 500 ms later,
            // after this transaction has been committed.
            Handler handler = new Handler();
            int delay = 500;

            handler.postDelayed(runnable, delay);

            //Открываем информацию о выбранном уроке
            Bundle bundle = new Bundle();
            bundle.putInt("ident", item.getIdent());
            bundle.putBoolean("is_base", item.getIsBase());
            bundle.putBoolean("is_loaded", item.getIsLoaded());

            LessonInfoFragment linfo = new LessonInfoFragment();
            linfo.setArguments(bundle);

            // The transaction is added to the back stack, so Back returns to this list; any
            // exception on the way is only printed.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, linfo).addToBackStack(null).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onGridFragmentInteraction(Item item) {
        try {
            // Same flow as onListFragmentInteraction, reached through the grid listener.
            Handler handler = new Handler();
            int delay = 500;

            handler.postDelayed(runnable, delay);

            //Открываем информацию о выбранном уроке
            Bundle bundle = new Bundle();
            bundle.putInt("ident", item.getIdent());
            bundle.putBoolean("is_base", item.getIsBase());
            bundle.putBoolean("is_loaded", item.getIsLoaded());

            LessonInfoFragment linfo = new LessonInfoFragment();
            linfo.setArguments(bundle);

            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, linfo).addToBackStack(null).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Runnable runnable = new Runnable(){
        public void run() {
            // nextInt(4) gives 0 to 3, so only a value of 1, about one call in four, reaches the
            // interstitial.
            int randomAdNumber = new Random().nextInt(4);

            if (randomAdNumber == 1 && interstitial != null) {
                if (interstitial.isLoaded()) {
                    interstitial.show();
                } else {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitial.loadAd(adRequest);
                }
            }
        }
    };


    private class InterstitialAdListener extends AdListener {

        @Override
        public void onAdClosed() {
            // Guarded because the field is the shared fragment field, which stays null when setup
            // was skipped.
            if (interstitial != null) {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest);
            }
        }

        @Override
        public void onAdLoaded() {

        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.main, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);

        // The cast assumes the action_search item uses the AppCompat SearchView as its action
        // view.
        SearchView searchView = (SearchView) searchMenuItem.getActionView();

        searchView.setOnQueryTextListener(this);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Both heart actions are hidden on this screen; each lookup is checked because the menu
        // may not contain them.
        if (menu.findItem(R.id.action_heart_empty) != null) {
            menu.findItem(R.id.action_heart_empty).setVisible(false);
        }

        if (menu.findItem(R.id.action_heart_full) != null) {
            menu.findItem(R.id.action_heart_full).setVisible(false);
        }
    }

    @Override
    public boolean onQueryTextChange(String text) {
        // Matching is a case-insensitive substring test, so empty text matches every lesson and
        // regroups all of them.
        mpItems.clear();
        String query = text.toLowerCase();
        int categoryIdent;

        for (int i = 0; i < allItems.size(); i++) {
            if (allItems.get(i).getName().toLowerCase().contains(query)) {
                categoryIdent = allItems.get(i).getCategory_ident();

                Log.e("CATEGORY IDENT", "" + categoryIdent);

                if (mpItems.get(categoryIdent) == null) {
                    mpItems.put(categoryIdent, new ArrayList<>());
                }

                Log.e("INSERT ITEM", allItems.get(i).toString());

                if (allItems.get(i).getIsBase() || allItems.get(i).getIsLoaded()) {
                    // As in parsing, base or downloaded lessons go to the front of their category
                    // group.
                    mpItems.get(categoryIdent).add(0, allItems.get(i));
                } else {
                    mpItems.get(categoryIdent).add(allItems.get(i));
                }
            }
        }

        Log.e("MPITEMS QWERY", mpItems.toString());
        // This clears and rebuilds the flat list, so afterwards it holds only headers and matching
        // lessons.
        sortItemsAndCategories();

        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        Log.e("QUERY CHANGED", sortedItemsAndCategories.toString());

        // Returning false leaves the SearchView to perform its default handling as well.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.e("QWERY SUBMIT", query);
        return false;
    }

    private void sortItemsAndCategories() {
        // SparseArray iterates keys in ascending order, so categories appear sorted by ident, each
        // header followed by its lessons.
        sortedItemsAndCategories.clear();

        for (int i = 0; i < mpItems.size(); i++) {
            int key = mpItems.keyAt(i);

            ArrayList<Item> items = mpItems.get(key);

            // For an ident missing from categories, get returns null and a null entry is added
            // before that group's lessons.
            Item category = categories.get(key);

            sortedItemsAndCategories.add(category);
            sortedItemsAndCategories.addAll(items);
        }
    }

    public void parseJsonListData() {
        allItems = new ArrayList<>();
        mpItems = new SparseArray<>();

        // English names are the defaults. With language "de", for example, the localized names end
        // in "_de.json" and are used only if they exist in the asset root.
        String listFile = "list_project_" + projectIdent + "_en.json";
        String categoriesFile = "categories_en.json";
        String localizedListFile = "list_project_" + projectIdent + "_" + Locale.getDefault().getLanguage() + ".json";
        String localizedCategoriesFile = "categories_" + Locale.getDefault().getLanguage() + ".json";

        try {
            if (Arrays.asList(getActivity().getAssets().list("")).contains(localizedListFile)) {
                listFile = localizedListFile;
            }

            if (Arrays.asList(getActivity().getAssets().list("")).contains(localizedCategoriesFile)) {
                categoriesFile = localizedCategoriesFile;
            }

            JSONObject jsonObj = Utils.parseJSONFile(getActivity().getAssets().open(listFile));
            JSONArray json = jsonObj.getJSONArray("items");

            Item item;

            for (int i = 0; i < json.length(); i++) {
                JSONObject item_json = json.getJSONObject(i);

                item = new Item(item_json.getString("name"), item_json.getString("steps_count"), item_json.getInt("id"), item_json.getInt("ident"), item_json.getString("slug"), item_json.getString("icon_url"));
                item.setYoutube_identifier(item_json.getString("video_key"));

                // Base lessons count as loaded. Any other lesson counts as loaded only if its
                // downloaded file exists in storage, localized first and then English.
                if (item_json.getInt("is_base") == 1) {
                    item.setIsBase(true);
                    item.setIsLoaded(true);
                    item.setIsCategory(false);
                } else {
                    item.setIsBase(false);

                    item.setIsCategory(false);

                    File file = new File(Utils.getStoragePath(getActivity()), item_json.getString("ident") + "_" + Locale.getDefault().getLanguage() + ".json");

                    if (!file.exists()) {
                        file = new File(Utils.getStoragePath(getActivity()), item_json.getString("ident") + "_en.json");
                    }

                    if (file.exists()) {
                        item.setIsLoaded(true);
                    } else {
                        item.setIsLoaded(false);
                    }
                }

                int categoryIdent = item_json.getInt("category_ident");

                item.setCategory_ident(categoryIdent);
                item.setYoutube_identifier(item_json.getString("video_key"));

                // Inserting at index 0 stores allItems in the reverse of file order.
                allItems.add(0, item);

                if (mpItems.get(categoryIdent) == null) {
                    mpItems.put(categoryIdent, new ArrayList<>());
                }

                // Front inserts reverse the loaded lessons, while the others keep file order.
                // Example: A loaded, B not, C loaded gives [C, A, B].
                if (item.getIsBase() || item.getIsLoaded()) {
                    mpItems.get(categoryIdent).add(0, item);
                } else {
                    mpItems.get(categoryIdent).add(item);
                }
            }

            JSONObject categoriesJsonObj = Utils.parseJSONFile(getActivity().getAssets().open(categoriesFile));
            JSONArray categoriesJson = categoriesJsonObj.getJSONArray("sections");

            JSONObject category_json;
            Item category;

            if (categoriesJson.length() > 0) {
                for (int i = 0; i < categoriesJson.length(); i++) {
                    category_json = categoriesJson.getJSONObject(i);
                    // Categories reuse Item, with the title in the name slot and short_text in the
                    // second slot.
                    category = new Item(category_json.getString("title"), category_json.getString("short_text"), category_json.getInt("id"), category_json.getInt("ident"), category_json.getString("slug"), category_json.getString("icon_url"));

                    category.setIsBase(false);
                    category.setIsLoaded(false);
                    category.setIsCategory(true);
                    // A repeated ident replaces the earlier category, since put overwrites the
                    // key.
                    categories.put(category.getIdent(), category);
                }
            }

            // Runs only after categories are filled, because each group's header is looked up
            // there.
            sortItemsAndCategories();
        } catch (Exception e) {
            // Any failure, such as a missing asset or key, is only logged; entries parsed before
            // it stay in the lists.
            Log.e("JSON ERROR", "PARCE JSON ERROR");
            Log.e("ERROR MSG", e.getLocalizedMessage());
        }
    }
}
