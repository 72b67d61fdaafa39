/*
 * Callback told which lesson the user tapped in a downloaded list.
 */
package com.brimevik.teachvil;

public interface OnListDownloadInteractionListener {
    void onListDownloadInteraction(Item item);
}
