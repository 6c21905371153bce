package com.zalratia.disney.infrastructure.model.gson.gen;

/**
 * A translated text together with its locale key.
 */
public class Translation {
    /**
     * The content is the actual translated value.
     */
    public String content;

    /**
     * Locale key of the content.
     */
    public int loc;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Translation that = (Translation) o;

        if (loc != that.loc) return false;
        return content != null ? content.equals(that.content) : that.content == null;

    }

    @Override
    public int hashCode() {
        int result = loc;
        result = 31 * result + (content != null ? content.hashCode() : 0);
        return result;
    }
}
