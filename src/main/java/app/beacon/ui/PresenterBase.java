/*
 * Common base for the panel presenters. attach stores the view and context that subclasses read
 * through getView. Subclass attach overrides call super.attach before setting up their own state,
 * and the result callbacks do nothing unless overridden.
 */
package app.beacon.ui;

import app.res.ColorRes;
import app.selection.FilterableArrayAdapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public abstract class PresenterBase {
    protected Context context;
    protected Object view;

    public abstract void refresh();
    
    public void attach(Object view, Context context) {
        this.view = view;
        this.context = context;
    }

    public void onActivityResult(int reqCode, int resCode, Intent data) {
    }

    public void onRequestPermissionsResult(int reqCode, String[] perms, int[] grantResults) {
    }

    protected void setViewVisible(View v, boolean visible) {
        // Hidden views use GONE, so they take no layout space.
        v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public FilterableArrayAdapter createAdapter(Context context, Collection data) {
        // Sorts a copy in natural order, leaving the caller's collection untouched; elements must
        // be mutually Comparable.
        ArrayList values = new ArrayList(data);
        Collections.sort(values);

        return new FilterableArrayAdapter(context, ColorRes.LIST_ITEM, values);
    }

    public Object getView() {
        return this.view;
    }
}
