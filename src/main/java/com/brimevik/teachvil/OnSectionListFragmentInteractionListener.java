/*
 * Callback told which section was tapped; same method name, Section argument.
 */
package com.brimevik.teachvil;

public interface OnSectionListFragmentInteractionListener {
    void onListFragmentInteraction(Section item);
}
