/*
 * Closes the owner's dialog 3 and shows a long toast with the unable-to-get-track-info message.
 */
package com.renvafen.fodiye;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio425800 owner;
    
    TrackInfoErrorRunnable(Audio425800 owner)
    {
        this.owner = owner;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
