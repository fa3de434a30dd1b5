/*
 * Holds one call for the lists, filled through two sets of setters: one named after History
 * columns, one for room calls, both writing the same fields. setDisplayName and setUserName both
 * write name, and the same holds for number, direction and duration, so the last setter called
 * wins. The log type is not stored but derived from roomId. The photo, avatar and contact ids are
 * all the same value.
 */
package com.mileza.halaapp.model;

/**
 * One call shown in the call-log lists. A log read from the History table has no room id and is
 * of log type "3"; a log read from a chat room's call records carries its room id and is of type
 * "12", the type HistoryDetailActivity uses for rooms.
 */
public class CallLog {

    private int id;
    private String sipUri;
    private String name;
    private String number;
    private String direction;
    private String duration;
    /**
     * History calls fill timestamp and room calls fill time; nothing copies one into the other.
     */
    private String timestamp;
    private String time;
    private String endTime;
    /**
     * This stays -1 until setContactId is called, so such a log counts as no contact.
     */
    private int contactId = -1;
    private String roomId;
    private String callId;
    private String callStatus;
    private String fromUserId;
    private String toUserId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSipUri() {
        return sipUri;
    }

    public void setSipUri(String sipUri) {
        this.sipUri = sipUri;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    /** History's displayName column. */
    public void setDisplayName(String displayName) {
        this.name = displayName;
    }

    /** The other party's name of a room call. */
    public void setUserName(String userName) {
        this.name = userName;
    }

    public String getNumber() {
        return number;
    }

    /** History's contactNo column. */
    public void setContactNo(String contactNo) {
        this.number = contactNo;
    }

    /** The other party's number of a room call. */
    public void setUserNumber(String userNumber) {
        this.number = userNumber;
    }

    /** "Callincoming" or another direction, which the lists show as outgoing. */
    public String getDirection() {
        return direction;
    }

    /** History's status column: the call direction. */
    public void setStatus(String status) {
        this.direction = status;
    }

    public void setCallDirection(String callDirection) {
        this.direction = callDirection;
    }

    /** The call's length as "HH:mm:ss". */
    public String getDuration() {
        return duration;
    }

    /** History's callTime column: the call's length. */
    public void setCallTime(String callTime) {
        this.duration = callTime;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    /** History's callDate column: epoch milliseconds of the call. */
    public String getTimestamp() {
        return timestamp;
    }

    public void setCallDate(String callDate) {
        this.timestamp = callDate;
    }

    /** Start of a room call, epoch milliseconds. */
    public String getTime() {
        return time;
    }

    public void setStartTime(String startTime) {
        this.time = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /** Contacts-provider id of the number, -1 when the number is no contact. */
    public int getContactId() {
        return contactId;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    /** The contact photo is looked up by the contact id. */
    public int getPhotoId() {
        // Returns contactId itself, so -1 also means there is no photo.
        return contactId;
    }

    public int getAvatarId() {
        return contactId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    /** "3" for a History log, "12" for a room's call. */
    public String getLogType() {
        // Decided only by roomId: any non-null room id gives "12", and setRoomId(null) turns the
        // log back into type "3".
        return roomId == null ? "3" : "12";
    }

    public String getCallType() {
        return getLogType();
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setCallStatus(String callStatus) {
        this.callStatus = callStatus;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getToUserId() {
        return toUserId;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }

    @Override
    public String toString() {
        // Prints the History-side fields only; timestamp appears under the History name callDate.
        return "CallLog{id=" + id + ", name=" + name + ", number=" + number + ", direction=" + direction
                + ", duration=" + duration + ", callDate=" + timestamp + ", contactId=" + contactId + "}";
    }
}
