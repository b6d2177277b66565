/*
 * Receives the tags read from an audio file.
 */
package com.renvafen.fodiye;

interface TrackTagsCallback
{
    void onTagsRead(TrackTags tags);
}
