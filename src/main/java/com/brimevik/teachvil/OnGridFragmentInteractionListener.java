/*
 * Callback told which lesson the user tapped in the grid.
 */
package com.brimevik.teachvil;

public interface OnGridFragmentInteractionListener {
    void onGridFragmentInteraction(Item item);
}
