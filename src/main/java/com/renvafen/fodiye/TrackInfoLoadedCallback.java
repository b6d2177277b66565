/*
 * Receives tags read for an item and shows them: it closes dialog 3, fills the owner's track info
 * fields from the tags and the item, refreshes them and opens dialog 2.
 */
package com.renvafen.fodiye;

final class TrackInfoLoadedCallback implements TrackTagsCallback
{
    final Audio425800 owner;
    final AudioItem item;
    
    TrackInfoLoadedCallback(Audio425800 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onTagsRead(TrackTags info)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = this.item.title;
        // With null tags the artist, album and year are set to empty strings, so the dialog shows
        // only the item's title and description.
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.hideTrackInfoPanel();
        owner.showDialog(2);
    }
}
