/*
 * Base notification value, keyed by a type string and a park number. Both fields are final and set
 * once in the constructor, and equals and hashCode use exactly these two.
 */
package com.zalratia.disney.infrastructure.model.gson.notify;

/**
 * A notification for a park, identified by its type; subclasses add the details.
 */
public class Notifiable {
    /**
     * The two type values defined here; subclasses pass one of them to the constructor, as the
     * wait-time notification does.
     */
    public static final String TYPE_ATTRACTION_WAIT_TIME = "TYPE_ATTRACTION_WAIT_TIME";
    public static final String TYPE_ATTRACTION_REOPEN = "TYPE_ATTRACTION_REOPEN";

    public final String type;
    public final int park;

    public Notifiable(String type, int park) {
        this.type = type;
        this.park = park;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass keeps a subclass instance from equaling a base instance that has the same type
        // and park.
        if (o == null || getClass() != o.getClass()) return false;

        Notifiable that = (Notifiable) o;

        if (park != that.park) return false;
        return type != null ? type.equals(that.type) : that.type == null;

    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + park;
        return result;
    }
}
