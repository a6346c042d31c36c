package app.compat;

import entry.Entry;
import entry.EntryValue;

/**
 * The constructor is protected, so only subclasses or app.compat classes construct it.
 */
public class CompatEntry extends Entry {
    protected CompatEntry(String firstName, EntryValue firstValue, String secondName, EntryValue secondValue) {
        super(firstName, firstValue, secondName, secondValue);
    }
}
