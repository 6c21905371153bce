/*
 * Mutable model of one show in a park area: ids and labels, a thumbnail, a time type with a list
 * of performance times, detail info and a lottery flag. Unlike Attraction it defines no equals or
 * hashCode, so two shows are equal only when they are the same object.
 */
package com.zalratia.disney.infrastructure.model;

import com.zalratia.disney.infrastructure.model.gson.gen.ShowInfo;

import java.util.List;

public class Show {
    public int parkId;
    public int areaId;
    public String areaName;
    public String id;
    public String name;
    public String displayName;
    public String subDisplayName;
    public String thumbUrl;
    public int timeType;
    public List<HourMinute> times;
    public ShowInfo info;
    public boolean isLottery;

    @Override
    public String toString() {
        return "Show{" +
                "park=" + parkId +
                ", area=" + areaId +
                ", areaName='" + areaName + '\'' +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", displayName='" + displayName + '\'' +
                ", subDisplayName='" + subDisplayName + '\'' +
                ", thumbUrl='" + thumbUrl + '\'' +
                ", timeType=" + timeType +
                ", times=" + times +
                ", info=" + info +
                ", isLottery=" + isLottery +
                '}';
    }
}
