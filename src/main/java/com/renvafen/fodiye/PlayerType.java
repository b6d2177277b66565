package com.renvafen.fodiye;

/**
 * How the player plays a track: streamed while it plays, or from a downloaded copy.
 */
enum PlayerType
{
    STREAM,
    DOWNLOAD
}
