package com.renvafen.fodiye;

/**
 * A lookup of a track's details.
 */
interface TrackDetailsLoader
{
    interface Listener
    {
        void onDetailsLoaded(TrackDetails details);

        /** A message about the lookup of uri; code -1 says it failed. */
        void onMessage(String uri, int code);
    }
}
