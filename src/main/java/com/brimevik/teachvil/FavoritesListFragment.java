/*
 * Shows the lessons the user has marked as favourites, grouped under category headers. A search
 * box filters them by name, and tapping a lesson opens its info screen. onCreateView reads the
 * project ident first, because parseJsonListData builds asset file names from it.
 * parseJsonListData then keeps only favourite lessons that are base or found in storage, and
 * groups them by category ident in mpItems. sortItemsAndCategories flattens that grouping into the
 * list the RecyclerView adapter shows, and onQueryTextChange rebuilds the grouping from allItems
 * on each keystroke. Banner and interstitial ads load only when their resource ids are non-empty.
 */
package com.brimevik.teachvil;

import android.content.Context;
import android.content.SharedPreferences;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Фрагмент отображеющий список избранных уроков
 */
public class FavoritesListFragment extends Fragment implements OnListFragmentInteractionListener, SearchView.OnQueryTextListener {

    /**
     * Stays null when the interstitial resource ids are empty or setup throws, so every use checks
     * for null first.
     */
    private InterstitialAd interstitial;

    /**
     * Set to this fragment in onAttach and cleared in onDetach. Because onAttach runs before
     * onCreateView, the adapter receives a non-null listener, and taps come back to
     * onListFragmentInteraction.
     */
    private OnListFragmentInteractionListener mListener;
    // Уроки вместе с категориями для отображения
    private ArrayList<Item> sortedItemsAndCategories = new ArrayList<>();
    // Архив уроков
    private ArrayList<Item> allItems = new ArrayList<>();
    // Сгруппированные уроки
    private SparseArray<ArrayList<Item>> mpItems = new SparseArray<>();
    // Архив категорий
    private SparseArray<Item> categories = new SparseArray<>();

    // Идентификт проекта
    private String projectIdent;

    // Поле вывода списка компонентов архива
    private RecyclerView recyclerView;

    /**
     * Runs 500 ms after a lesson tap. nextInt(4) returns 0 to 3, so roughly one tap in four gets
     * past the first check. On such a tap, a loaded ad is shown; otherwise a new load is started
     * for a later tap.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            Random r = new Random();
            if (r.nextInt(4) == 1) { // from 0 to 3
                if (interstitial != null) {
                    if (interstitial.isLoaded()) {
                        interstitial.show();
                    } else {
                        // Load the interstitial ad.
                        AdRequest adRequest = new AdRequest.Builder().build();
                        interstitial.loadAd(adRequest);
                    }

                }
            }
        }
    };


    @SuppressWarnings("unused")
    public static ItemsListFragment newInstance(int columnCount) {
        return new ItemsListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_item_list, container, false);

        SharedPreferences prefs = getActivity().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);

        setHasOptionsMenu(true);

        // Must run before parseJsonListData, which puts projectIdent into the lesson file name.
        // With no arguments, projectIdent stays null.
        Bundle arguments = getArguments();
        if (arguments != null) {
            projectIdent = arguments.getString("project_ident");
        }
        parseJsonListData();

        // getSupportActionBar may return null, or the activity may not be an AppCompatActivity.
        // Either exception is caught and logged so the view is still built.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
        } catch (Exception e) {
            Log.e("TITLE", e.getLocalizedMessage());
        }

        // Set the adapter
        Context context = view.getContext();
        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter is given the sortedItemsAndCategories object itself. That list is only ever
        // cleared and refilled in place, never reassigned, so later notifyDataSetChanged calls
        // show the new contents.
        recyclerView.setAdapter(new MyItemRecyclerViewAdapter(sortedItemsAndCategories, mListener, getContext()));


        try {
            String adAppId = getResources().getString(R.string.admob_app_id);
            String bannerId = getResources().getString(R.string.banner_ad_identifier);

            // The banner request is made only when both the app id and banner id resources are
            // non-empty strings.
            if(adAppId.length()>0 && bannerId.length()>0)
            {
                AdView banner = view.findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                banner.loadAd(adRequest);
            }
        }
        catch (Exception ex)
        {
            Log.e("Error:", ex.getLocalizedMessage());
        }

        try {
            String adAppId = getResources().getString(R.string.admob_app_id);
            String interstitialId = getResources().getString(R.string.interstitial_ad_identifier);

            // Only here is the interstitial created. Its listener reloads an ad after each close,
            // so one is usually ready for the next lucky tap.
            if(adAppId.length()>0 && interstitialId.length()>0) {
                interstitial = new InterstitialAd(getContext());
                interstitial.setAdUnitId(getResources().getString(R.string.interstitial_ad_identifier));
                interstitial.setAdListener(new InterstitialAdListener());
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest);
            }
        }
        catch (Exception ex)
        {
            Log.e("Error:", ex.getLocalizedMessage());
        }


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
        mListener = null;
    }

    /**
     * Кнопка: просмотр урока
     *
     * @param item Ссылка на компонент архива
     */
    @Override
    public void onListFragmentInteraction(Item item) {
        try {
            Log.e("ONCLICK INTER", item.getIdent() + "");
            // Interstitial Ad logic

            Handler handler = new Handler();
            int delay = 500; //milliseconds
            // The no-argument Handler posts to the calling thread's Looper. The fragment
            // transaction below is committed without waiting, so any ad appears over the lesson
            // info screen.
            handler.postDelayed(runnable, delay);



            Bundle bundle = new Bundle();
            // These three keys are the arguments LessonInfoFragment receives; they come from the
            // tapped Item.
            bundle.putInt("ident", item.getIdent());
            bundle.putBoolean("is_base", item.getIsBase());
            bundle.putBoolean("is_loaded", item.getIsLoaded());
            LessonInfoFragment info = new LessonInfoFragment();
            info.setArguments(bundle);
            // addToBackStack lets the back button restore this list after the replace.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, info).addToBackStack(null).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate menu to add items to action bar if it is present.

        inflater.inflate(R.menu.main, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search)
                .getActionView();
        searchView.setOnQueryTextListener(this);

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Both heart actions in the shared main menu are hidden on this screen. The null checks
        // let the method work with a menu that lacks either item.
        MenuItem itemEmpty = menu.findItem(R.id.action_heart_empty);
        if (itemEmpty != null)
            itemEmpty.setVisible(false);

        MenuItem itemFull = menu.findItem(R.id.action_heart_full);
        if (itemFull != null)
            itemFull.setVisible(false);

    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // The grouping is rebuilt from allItems on every change, so deleting characters brings
        // earlier matches back.
        mpItems.clear();

        // Matching is a case-insensitive substring test. For example, "Dra" becomes "dra" and
        // matches "Drawing". An empty query is contained in every name, so clearing the box shows
        // all favourites again.
        String query = newText.toLowerCase();

        for (int i = 0; i < allItems.size(); i++) {
            if (allItems.get(i).getName().toLowerCase().contains(query)) {
                int categoryIdent = allItems.get(i).getCategory_ident();
                Log.e("CATEGORY IDENT", categoryIdent + "");
                if (mpItems.get(categoryIdent) == null)
                    mpItems.put(categoryIdent, new ArrayList<Item>());
                Log.e("INSERT ITEM", allItems.get(i).toString());
                // Base or downloaded lessons go to the front of their category group; others are
                // appended at the end.
                if (allItems.get(i).getIsBase() || allItems.get(i).getIsLoaded()) {
                    mpItems.get(categoryIdent).add(0, allItems.get(i));
                } else {
                    mpItems.get(categoryIdent).add(allItems.get(i));
                }
            }
        }

        Log.e("MPITEMS QWERY", mpItems.toString());

        sortItemsAndCategories();

        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        Log.e("QUERY CHANGED", sortedItemsAndCategories.toString());

        // Returning false from onQueryTextChange leaves the SearchView's default handling in
        // place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.e("QWERY SUBMIT", query);
        // Filtering already happened in onQueryTextChange, so submit only logs. Returning false
        // keeps the SearchView's default submit action.
        return false;
    }

    /**
     * Формирую массив данных для отображения на экране
     * (Категория + уроки)
     */
    private void sortItemsAndCategories() {
        sortedItemsAndCategories.clear();
        // SparseArray keeps its keys in ascending order, so category groups appear sorted by
        // category ident. Each group is its header Item followed by its lessons. For example, keys
        // 2 and 5 give header 2, lessons of 2, header 5, lessons of 5.
        for (int i = 0; i < mpItems.size(); i++) {
            int key = mpItems.keyAt(i);
            Log.e("KEY", key + "");
            ArrayList<Item> items = mpItems.get(key);
            // The header is looked up in categories. That map must be filled before this runs,
            // which is why parseJsonListData calls this only after reading the categories file.
            sortedItemsAndCategories.add(categories.get(key));
            sortedItemsAndCategories.addAll(items);

        }
    }


    /**
     * Парсинг JSON данных
     */
    private void parseJsonListData() {


        // Supplies the "favorites_<ident>" flags checked below.
        SharedPreferences prefs = getActivity().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);


        // Дефолтное значение списка уроков
        allItems = new ArrayList<>();
        // allItems and mpItems are replaced, but categories is not. Re-parsing on a new view puts
        // the same category idents again, overwriting entries rather than adding duplicates.
        mpItems = new SparseArray<>();

        // Дефолтное имя файла с данными
        String jsonFileName = "list_project_" + projectIdent + "_en.json";
        String categoriesFileName;

        // Any missing asset or missing JSON key throws, jumps to the catch, and skips
        // sortItemsAndCategories. The displayed list is then not rebuilt.
        try {
            // Если есть локализация - заменяем имя файла на локальный вариант текста
            if (Arrays.asList(getActivity().getAssets().list("")).contains("list_project_" + projectIdent + "_" + Locale.getDefault().getLanguage() + ".json"))
                jsonFileName = "list_project_" + projectIdent + "_" + Locale.getDefault().getLanguage() + ".json";

            // Locale.getDefault().getLanguage() gives a lowercase code. With "de",
            // categories_de.json is used if it is in the asset root; otherwise categories_en.json
            // is used. The lesson list file falls back to _en the same way.
            if (Arrays.asList(getActivity().getAssets().list("")).contains("categories_" + Locale.getDefault().getLanguage() + ".json"))
                categoriesFileName = "categories_" + Locale.getDefault().getLanguage() + ".json";
            else
                categoriesFileName = "categories_en.json";


            // парсим файл данных
            JSONObject obj = Utils.parseJSONFile(getActivity().getAssets().open(jsonFileName));
            // получаем список элементов архива
            JSONArray data = obj.getJSONArray("items");


            // проходим по списку элементов архива
            for (int i = 0; i < data.length(); i++) {
                // Получаем объект элемента архива
                JSONObject item = data.getJSONObject(i);
                // Создаем объект элемента архива, заполняем его параметрами
                Item dataItem = new Item(item.getString("name"), item.getString("steps_count"), item.getInt("id"), item.getInt("ident"), item.getString("slug"), item.getString("icon_url"));
                // getString throws on a missing "video_key", which ends parsing for all remaining
                // items.
                dataItem.setYoutube_identifier(item.getString("video_key"));

                // Если это базовый элемент архива
                if (item.getInt("is_base") == 1) {
                    // Base lessons count as loaded without any file check.
                    dataItem.setIsBase(true);
                    dataItem.setIsLoaded(true);
                    dataItem.setIsCategory(false);
                } else {
                    dataItem.setIsBase(false);
                    dataItem.setIsCategory(false);

                    // Проверяем наличие файла на диске
                    File file = new File(Utils.getStoragePath(getActivity()), item.getString("ident") + "_" + Locale.getDefault().getLanguage() + ".json");
                    // Storage is checked first for the language file, then for the English one.
                    // For ident 12 and language "de", that is 12_de.json and then 12_en.json; the
                    // lesson counts as loaded if either exists.
                    if (!file.exists())
                        file = new File(Utils.getStoragePath(getActivity()), item.getString("ident") + "_en.json");


                    if (file.exists())
                        dataItem.setIsLoaded(true);
                    else
                        dataItem.setIsLoaded(false);

                }

                // Every lesson gets its category ident, even one filtered out below.
                int cat_id = item.getInt("category_ident");
                dataItem.setCategory_ident(cat_id);

                // A lesson is kept only if its favourite flag is true and it is base or loaded.
                // For ident 12 the preference key is "favorites_12".
                if ((dataItem.getIsLoaded() || dataItem.getIsBase()) && prefs.getBoolean("favorites_" + dataItem.getIdent(), false)) {
                    // Добавляем в общий архив
                    allItems.add(0, dataItem);



                    // Если для данной категории ещё нет группы - создаем её
                    if (mpItems.get(cat_id) == null) {
                        mpItems.put(cat_id, new ArrayList<Item>());
                    }

                    // Если это базовый или скачанный урок - помещаем его в начало списка,
                    // если нет - помещаем в конец
                    if (dataItem.getIsBase() || dataItem.getIsLoaded()) {
                        // Inserting at index 0 reverses file order within a category. Entries A
                        // then B in the JSON become [B, A].
                        mpItems.get(cat_id).add(0, dataItem);
                    } else {
                        mpItems.get(cat_id).add(dataItem);
                    }
                }

            }

            // Categories are read after lessons from the "sections" array. Each becomes an Item
            // flagged as a category, keyed by its ident so that sortItemsAndCategories can look up
            // headers.
            obj = Utils.parseJSONFile(getActivity().getAssets().open(categoriesFileName));
            data = obj.getJSONArray("sections");
            if (data.length() > 0) {
                for (int i = 0; i < data.length(); i++) {
                    // Получаем объект элемента архива
                    JSONObject item = data.getJSONObject(i);
                    // Создаем объект элемента архива, заполняем его параметрами
                    Item dataItem = new Item(item.getString("title"), item.getString("short_text"), item.getInt("id"), item.getInt("ident"), item.getString("slug"), item.getString("icon_url"));
                    dataItem.setIsBase(false);
                    dataItem.setIsLoaded(false);
                    dataItem.setIsCategory(true);
                    categories.put(dataItem.getIdent(), dataItem);
                }
            }
            Log.e("CATS", categories.toString());
            // Called only once categories is filled, so each group gets its header Item.
            sortItemsAndCategories();
            Log.e("ITEMS DATA", "" + mpItems.toString());
        } catch (Exception e) {
            Log.e("JSON ERROR", "PARCE JSON ERROR");
            Log.e("ERROR MSG", e.getLocalizedMessage());
        }

    }

    /**
     * onAdLoaded does nothing; showing is left to the runnable, which checks isLoaded on each
     * lucky tap.
     */
    private class InterstitialAdListener extends AdListener {

        @Override
        public void onAdLoaded() {
        }

        @Override
        public void onAdClosed() {
            // A shown interstitial cannot be reused, so a fresh request is made as soon as it
            // closes.
            if (interstitial != null) {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest);
            }
        }
    }
}
