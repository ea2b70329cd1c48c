/*
 * When the search view closes, drops its focus and refilters the adapter with an empty query;
 * returning false keeps SearchView's default close handling.
 */
package app.consent.ui2;

import androidx.appcompat.widget.SearchView;

public class VendorSearchCloseListener implements SearchView.OnCloseListener {
    public final VendorListFragment fragment;

    public VendorSearchCloseListener(VendorListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onClose() {
        fragment.searchView.clearFocus();
        if (this.fragment.adapter != null) {
            this.fragment.adapter.getFilter().filter("");
        }
        return false;
    }
}
