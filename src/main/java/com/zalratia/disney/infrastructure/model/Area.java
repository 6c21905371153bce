/*
 * Mutable holder for one area: its own id, the id of its park, a name and the attractions inside
 * it, with a toString for debugging.
 */
package com.zalratia.disney.infrastructure.model;

import java.util.List;

public class Area {
    public int id;
    public int parkId;
    public String name;
    public List<Attraction> attractions;

    @Override
    public String toString() {
        return "Area{" +
                "id=" + id +
                ", park=" + parkId +
                ", name='" + name + '\'' +
                ", attractions=" + attractions +
                '}';
    }
}
