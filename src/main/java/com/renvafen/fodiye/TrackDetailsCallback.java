/*
 * Passes a track-details lookup's outcome back to owner: loaded details are shown for the item
 * this callback was made with, and a message with code -3 or -1 records its uri in owner's
 * lastBadHtml.
 */
package com.renvafen.fodiye;

final class TrackDetailsCallback implements TrackDetailsLoader.Listener
{
    final Audio425800 owner;
    final AudioItem item;
    
    TrackDetailsCallback(Audio425800 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDetailsLoaded(TrackDetails details)
    {
        owner.showTrackInfo(item, details);
    }

    @Override
    public final void onMessage(String uri, int code)
    {
        // Only codes -3 and -1 keep the text
        switch (code)
        {
        case -3:
        case -1:
            owner.lastBadHtml = uri;
            return;
        }
    }
}
