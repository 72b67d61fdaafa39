/*
 * Hosts every screen in one container. On first creation it places the catalogue fragment there,
 * and menu choices replace it with the favourites, sections or profile fragment, adding each
 * change to the back stack. The catalogue and favourites fragments receive the project_ident
 * string resource as an argument; the sections and profile fragments receive none.
 */
package com.brimevik.teachvil;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * The launcher: shows the lesson catalogue; its menu opens favourites, more lessons and the
 * profile.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On recreation the fragment manager restores the fragment already in the container, so
        // adding the catalogue again would place a second one there.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, withProjectIdent(new ItemsListFragment()))
                    .commit();
        }
    }

    private Fragment withProjectIdent(Fragment fragment) {
        Bundle bundle = new Bundle();
        // Arguments must be set before the fragment is committed, which is why this runs inside
        // the transaction's replace call.
        bundle.putString("project_ident", getString(R.string.project_ident));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.navigation, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment;
        switch (item.getItemId()) {
            case R.id.nav_favorites:
                fragment = withProjectIdent(new FavoritesListFragment());
                break;
            case R.id.nav_sections:
                fragment = new SectionsFragment();
                break;
            case R.id.nav_profile:
                fragment = new AddUserAndPhotoFragment();
                break;
            // Ids not handled here, such as the fragments' own search and heart entries, are
            // passed to the superclass so they can be handled elsewhere.
            default:
                return super.onOptionsItemSelected(item);
        }
        // addToBackStack lets Back, or popBackStack in the tests, return to the previous screen.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
        return true;
    }
}
