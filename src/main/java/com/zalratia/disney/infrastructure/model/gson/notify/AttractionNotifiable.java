/*
 * Adds an attraction id to a park notification, so equality and hashing cover type, park and id.
 */
package com.zalratia.disney.infrastructure.model.gson.notify;

public class AttractionNotifiable extends Notifiable {
    public final String id;

    public AttractionNotifiable(String type, int park, String id) {
        super(type, park);
        this.id = id;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        // super.equals has already rejected null and objects of a different class, so o is
        // non-null here.
        if (getClass() != o.getClass()) return false;

        AttractionNotifiable that = (AttractionNotifiable) o;

        return id != null ? id.equals(that.id) : that.id == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return result;
    }
}
