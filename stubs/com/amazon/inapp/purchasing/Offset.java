// Stand-in for Amazon's In-App Purchasing API v1, which no registry serves: a position in a
// user's purchase history, kept as text.
package com.amazon.inapp.purchasing;

public final class Offset {

    public static final Offset BEGINNING = new Offset("BEGINNING");

    private final String offset;

    public Offset(String offset) {
        this.offset = offset;
    }

    public static Offset fromString(String offset) {
        return new Offset(offset);
    }

    @Override
    public String toString() {
        return offset;
    }
}
