package com.ElnoBex.djmundur.alonalon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the section activities. onCreate sets the content view through the
 * {@link #setContentView()} hook and makes the layout's toolbar the action bar, with Up when a
 * parent activity is reachable. Once the activity is created, the toolbar's colours go to
 * {@link #onToolbarSwatchReady(int, int)} and the ad space is announced by
 * {@link #onDelayedAdLoad()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether one of an activity's parent activities, named in its
     * {@link #getParentClassNamesArray()}, is an activity of this app that Up can go to.
     */
    public static class NavigationHelper {

        /** The style argument names the navigation look; it does not change the answer. */
        public boolean isParentReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    Intent intent = new Intent().setClassName(activity, className);
                    if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /** The class names of the activities that are this activity's parents. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the activity's layout; it holds a Toolbar with the id toolbar. */
    protected abstract void setContentView();

    /** Called once the ad space of the layout is ready to take an ad. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's background colour and the colour of its text once the activity is
     * created; -1 stands for a colour that is not known.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if ((toolbar != null) && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary),
                    ThemeUtils.getPrimaryColor(toolbar.getContext()));
        }
        onDelayedAdLoad();
    }

    /** Shows the string resource titleId as the toolbar's title. */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends the sections' onCreateOptionsMenu(Menu) after they have inflated their menu with
     * inflater; every caller passes false as the last argument, and this base adds no items.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
