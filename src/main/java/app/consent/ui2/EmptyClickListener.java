package app.consent.ui2;

import android.view.View;

/**
 * Placeholder for click listeners
 */
public class EmptyClickListener implements View.OnClickListener {
    /**
     * Constructor
     */
    public EmptyClickListener(final ConsentGroupViewHolder holder) {
    }

    /**
     * Clicks are consumed without effect; the holder passed to the constructor is ignored.
     */
    @Override
    public void onClick(final View v) {
        // Do nothing here.
    }
}
