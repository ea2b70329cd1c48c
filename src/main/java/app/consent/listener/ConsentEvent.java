package app.consent.listener;

/**
 * One consent UI event: its type code selects the OTEventListener callback, and the id and status
 * carry the purpose or vendor whose consent changed.
 */
public class ConsentEvent {
    public final int type;
    public String id;
    public int status;

    public ConsentEvent(int type) {
        this.type = type;
    }
}
