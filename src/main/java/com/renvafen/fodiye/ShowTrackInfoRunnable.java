/*
 * Shows an item's info without reading tags: it closes dialog 3, resets the owner's track info
 * fields to the item's title and description with empty tag fields, refreshes them, and opens
 * dialog 2.
 */
package com.renvafen.fodiye;

final class ShowTrackInfoRunnable implements Runnable
{
    final Audio425800 owner;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Audio425800 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    @SuppressWarnings("deprecation")
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.hideTrackInfoPanel();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.refreshTrackInfo();
        // Set only after refreshTrackInfo, just before the dialog opens.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
