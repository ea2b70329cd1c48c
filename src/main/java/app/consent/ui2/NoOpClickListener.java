/*
 * Click listener that ignores every click and discards its holder argument.
 */
package app.consent.ui2;

import android.view.View;

public class NoOpClickListener implements View.OnClickListener {

    public NoOpClickListener(ConsentGroupViewHolder owner) {}

    @Override
    public void onClick(View v) {}

}
