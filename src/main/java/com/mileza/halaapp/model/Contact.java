/*
 * Carries one History row into the detail list; every field is set once in the constructor and
 * nothing changes it afterwards.
 */
package com.mileza.halaapp.model;

/**
 * One call of a number, as HistoryDetailActivity reads it from a History row.
 */
public class Contact {

    private String name;
    private String sipUri;
    private String id;
    private String direction;
    private String duration;
    private String time;
    private String number;

    /**
     * @param name      History's displayName
     * @param sipUri    History's sipUri
     * @param id        History's ID
     * @param direction History's status: "Callincoming" or another direction
     * @param duration  History's callTime: the call's length
     * @param time      the call's time of day, already formatted
     * @param number    History's contactNo
     */
    public Contact(String name, String sipUri, String id, String direction, String duration, String time, String number) {
        // The arguments are stored as given, null included, with no formatting.
        this.name = name;
        this.sipUri = sipUri;
        this.id = id;
        this.direction = direction;
        this.duration = duration;
        this.time = time;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getDuration() {
        return duration;
    }

    public String getTime() {
        return time;
    }

    public String getDirection() {
        return direction;
    }

    @Override
    public String toString() {
        return "Contact{name=" + name + ", number=" + number + ", direction=" + direction + ", duration="
                + duration + ", time=" + time + "}";
    }
}
