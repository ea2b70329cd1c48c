/*
 * Mutable holder that pairs a string key with its PayloadData.
 */
package app.network.model;

public class NetworkPayload {
    public String key;
    public PayloadData payload;
}
