/*
 * Holds one attraction in app form: identity, localized names, links, park and area, fast-pass
 * status, a bit set of visitor tags and a minimum height. parseTags fills flags and minHeightCm
 * from the server's tag object, and the six accessors read single bits back. equals and hashCode
 * cover every field, so two instances with the same data compare equal and hash alike.
 */
package com.zalratia.disney.infrastructure.model.gson.gen;

import com.zalratia.disney.infrastructure.model.gson.server.AttractionBasics;
import com.zalratia.disney.infrastructure.util.BitFlags;

import java.util.List;

public class AttractionInfo {
    /**
     * Each flag is a distinct power of two, so all six fit in flags together; a new flag must take
     * the next unused bit, 64.
     */
    public static final int FLAG_BABIES = 1;
    public static final int FLAG_CHILDREN_UNDER_3 = 2;
    public static final int FLAG_NO_EXPECTANT_MOTHERS = 4;
    public static final int FLAG_PARENT_CHILD_GRANDPARENTS = 8;
    public static final int FLAG_OK_ON_RAINY_DAYS = 16;
    public static final int FLAG_SINGLE_RIDERS = 32;

    public String id;
    public String name;
    public List<Translation> names;
    public String url;
    public String thumbUrl;
    public String mapUrl;
    public int park;
    public int area;
    public String areaName;
    public boolean isFastPass;
    public int flags;

    /**
     * Min height in cm, in case height restriction is specified as over XXXcm. NOT meant to
     * specify particular height. 0 means no height restrictions.
     */
    public int minHeightCm;

    public boolean forBabies() {
        return BitFlags.hasFlags(flags, FLAG_BABIES);
    }
    public boolean childrenUnder3() {
        return BitFlags.hasFlags(flags, FLAG_CHILDREN_UNDER_3);
    }
    public boolean noExpectantMothers() {
        return BitFlags.hasFlags(flags, FLAG_NO_EXPECTANT_MOTHERS);
    }
    public boolean parentChildGrandparents() {
        return BitFlags.hasFlags(flags, FLAG_PARENT_CHILD_GRANDPARENTS);
    }
    public boolean okOnRainyDays() {
        return BitFlags.hasFlags(flags, FLAG_OK_ON_RAINY_DAYS);
    }
    public boolean forSingleRiders() {
        return BitFlags.hasFlags(flags, FLAG_SINGLE_RIDERS);
    }

    /**
     * Tags must be non-null, since its fields are read directly. A tag counts when its field is
     * non-null, whatever its value. A null tag leaves flags unchanged, and the current flags value
     * is the starting point, so bits already set are passed back into combine.
     */
    public void parseTags(AttractionBasics.Tags tags) {
        if (tags.babies != null) {
            this.flags = BitFlags.combine(this.flags, FLAG_BABIES);
        }
        if (tags.childrenUnder3 != null) {
            this.flags = BitFlags.combine(this.flags, FLAG_CHILDREN_UNDER_3);
        }
        if (tags.notForExpectantMother != null) {
            this.flags = BitFlags.combine(this.flags, FLAG_NO_EXPECTANT_MOTHERS);
        }
        if (tags.parentChildGrandParents != null) {
            this.flags = BitFlags.combine(this.flags, FLAG_PARENT_CHILD_GRANDPARENTS);
        }
        if (tags.okOnRainyDays != null) {
            this.flags = BitFlags.combine(this.flags, FLAG_OK_ON_RAINY_DAYS);
        }
        if (tags.singleRiders != null) {
            this.flags = BitFlags.combine(this.flags, FLAG_SINGLE_RIDERS);
        }
        // Only one height applies: the checks run from 90 upward and stop at the first present
        // tag, so with both the 90 and 117 tags set, minHeightCm becomes 90. With none set,
        // minHeightCm keeps its prior value, 0 on a new object.
        if (tags.heightOver90Cm != null) {
            this.minHeightCm = 90;
        } else if (tags.heightOver102Cm != null) {
            this.minHeightCm = 102;
        } else if (tags.heightOver117Cm != null) {
            this.minHeightCm = 117;
        }
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof means a subclass instance never equals an
        // AttractionInfo.
        if (o == null || getClass() != o.getClass()) return false;

        AttractionInfo info = (AttractionInfo) o;

        if (flags != info.flags) return false;
        if (minHeightCm != info.minHeightCm) return false;
        if (area != info.area) return false;
        if (park != info.park) return false;
        if (isFastPass != info.isFastPass) return false;
        if (id != null ? !id.equals(info.id) : info.id != null) return false;
        if (name != null ? !name.equals(info.name) : info.name != null)
            return false;
        // List equality is order-sensitive and compares elements with Translation.equals, by
        // locale key and content.
        if (names != null ? !names.equals(info.names) : info.names != null)
            return false;
        if (url != null ? !url.equals(info.url) : info.url != null) return false;
        if (thumbUrl != null ? !thumbUrl.equals(info.thumbUrl) : info.thumbUrl != null)
            return false;
        if (mapUrl != null ? !mapUrl.equals(info.mapUrl) : info.mapUrl != null)
            return false;
        return areaName != null ? areaName.equals(info.areaName) : info.areaName == null;
    }

    @Override
    public int hashCode() {
        // Uses the same fields that equals compares, in a chain multiplied by 31, with null
        // counted as 0. When adding a field, update both methods, or equal objects could hash
        // differently.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (names != null ? names.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (thumbUrl != null ? thumbUrl.hashCode() : 0);
        result = 31 * result + (mapUrl != null ? mapUrl.hashCode() : 0);
        result = 31 * result + flags;
        result = 31 * result + minHeightCm;
        result = 31 * result + area;
        result = 31 * result + park;
        result = 31 * result + (areaName != null ? areaName.hashCode() : 0);
        // The boolean adds 1 or 0, so a fast-pass attraction hashes exactly one higher than an
        // otherwise identical one.
        result = 31 * result + (isFastPass ? 1 : 0);
        return result;
    }
}
