/*
 * Callback told which lesson the user tapped in the category list.
 */
package com.brimevik.teachvil;

public interface OnListFragmentInteractionListener {
    void onListFragmentInteraction(Item item);
}
