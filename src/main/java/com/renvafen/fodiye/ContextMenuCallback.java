package com.renvafen.fodiye;

/**
 * Routes loaded track details for one item to the owner's track-info display.
 */
final class ContextMenuCallback implements TrackDetailsLoader.Listener
{
    final Audio425800 owner;
    final AudioItem item;
    
    ContextMenuCallback(Audio425800 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDetailsLoaded(TrackDetails menu)
    {
        owner.showTrackInfo(item, menu);
    }

    @Override
    public final void onMessage(String src, int command)
    {
        // Only codes -3 and -1 keep the text
        switch (command)
        {
        case -3:
        case -1:
            // This replaces any earlier stored text, and nothing is shown from here.
            owner.lastBadHtml = src;
            return;
        }
    }
}
