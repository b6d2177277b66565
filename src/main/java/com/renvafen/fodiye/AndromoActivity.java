package com.renvafen.fodiye;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: loads the content view, titles the action bar, hands the theme's
 * colors to the controls and keeps the ads area up to date.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Whether an ad network was looked for, and whether one was found.
     */
    public static class AdAvailability
    {
        boolean checked;
        boolean available;
    }

    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    protected abstract boolean hasAds();

    protected abstract void loadContentView();

    protected abstract void onControlsColorChanged(int primaryColor, int secondaryColor);

    /**
     * Called while the screen shows; subclasses add their ads to it.
     */
    public void updateAds()
    {
    }

    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);
        loadContentView();
        setTitle(getActivityTitle());
    }

    @Override
    protected void onPostCreate(Bundle state)
    {
        super.onPostCreate(state);
        // After the subclass's onCreate, so the controls it inflates exist. -1 asks for the text
        // color of the toolbar theme.
        onControlsColorChanged(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (hasAds())
        {
            updateAds();
        }
    }

    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }
}
