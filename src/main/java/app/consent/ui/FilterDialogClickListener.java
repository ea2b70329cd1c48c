package app.consent.ui;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public class FilterDialogClickListener implements View.OnClickListener {
    public final PCDetailsAdapter adapter;

    public FilterDialogClickListener(PCDetailsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // The adapter context must be an AppCompatActivity: a null context throws
        // NullPointerException, and any other type throws ClassCastException. Repeat clicks while the
        // list is shown are ignored.
        if (!adapter.filterDialog.isAdded()) {
            adapter.filterDialog.show((Objects.requireNonNull((AppCompatActivity) adapter.context)).getSupportFragmentManager(), adapter.filterDialog.getTag());
        }
    }
}
