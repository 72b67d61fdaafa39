/*
 * Callback reporting download progress and then the finished item's ident.
 */
package com.brimevik.teachvil;

public interface OnItemDataDownloadedListener {
    void onItemDataDownloaded(int ident);

    void setProgress(int progress);
}
