/*
 * Mutable holder for a url, a name and an optional JSON items array.
 */
package app.network.model;

import androidx.annotation.Nullable;

import org.json.JSONArray;

public class PayloadData {
    public String url;
    public String name;
    @Nullable
    public JSONArray items = null;
}
