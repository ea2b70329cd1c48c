/*
 * Keeps the fragment's allConsentEnabled flag in step with its all-consent switch and recolours
 * the switch on each change: accent thumb when on, content-text thumb when off, light grey track
 * in both cases.
 */
package app.consent.ui2;

import android.graphics.PorterDuff;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;

import com.onetrust.otpublishers.headless.R;

public class ConsentToggleListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Used to write the flag and to reach the fragment's switch and context.
     */
    public final VendorListFragment fragment;

    public ConsentToggleListener(VendorListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // On a tap this runs before the fragment's onClick, because a CompoundButton toggles
        // before delivering the click, so onClick reads the new value.
        this.fragment.allConsentEnabled = isChecked;
        if (isChecked) {
            fragment.allConsentToggle.getThumbDrawable().setColorFilter(ContextCompat.getColor(fragment.context, R.color.colorAccentOTUI), PorterDuff.Mode.SRC_IN);
            fragment.allConsentToggle.getTrackDrawable().setColorFilter(ContextCompat.getColor(fragment.context, R.color.light_greyOT), PorterDuff.Mode.SRC_IN);
        } else {
            fragment.allConsentToggle.getThumbDrawable().setColorFilter(ContextCompat.getColor(fragment.context, R.color.contentTextColorOT), PorterDuff.Mode.SRC_IN);
            fragment.allConsentToggle.getTrackDrawable().setColorFilter(ContextCompat.getColor(fragment.context, R.color.light_greyOT), PorterDuff.Mode.SRC_IN);
        }
    }
}
