/*
 * Passes every query change and submit to the vendor adapter's filter, doing nothing while the
 * adapter is null; both return false, so SearchView keeps its default handling of each event.
 */
package app.consent.ui2;

import androidx.appcompat.widget.SearchView;

public class VendorSearchListener implements SearchView.OnQueryTextListener {
    public final VendorListFragment fragment;

    public VendorSearchListener(VendorListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (this.fragment.adapter != null) {
            this.fragment.adapter.getFilter().filter(query);
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (this.fragment.adapter != null) {
            this.fragment.adapter.getFilter().filter(newText);
        }
        return false;
    }
}
