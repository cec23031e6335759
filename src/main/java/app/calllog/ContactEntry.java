package app.calllog;

/**
 * A name and number read from the call log or the contacts (CallLogReader).
 */
public class ContactEntry {
    public String name = "";
    public String number = "";
}
