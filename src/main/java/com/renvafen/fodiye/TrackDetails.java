package com.renvafen.fodiye;

/**
 * Details a track-info lookup loaded for a track; a live stream's are its server's status.
 */
abstract class TrackDetails
{
}
