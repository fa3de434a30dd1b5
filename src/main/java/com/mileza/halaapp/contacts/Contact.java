/*
 * Holds one phone contact for the contacts list: name, number, contact id, label, avatar color and
 * whether the contact is a hala user. It is Serializable. Its fields are public and can also be
 * set directly. The getters for initials and color return fallbacks when those values are unset.
 */
package com.mileza.halaapp.contacts;

import com.mileza.halaapp.LinphoneHelper;

import java.io.Serializable;

public class Contact implements Serializable{

    public String name;
    public String number;
    public long id;
    public String initials;
    public String label;
    public int color;
    public Boolean halaUser = false;

    public Contact() {

    }

    public int getColor() {
        // A stored color of -1 is reported as 0. Any other value passes through unchanged.
        return color == -1 ? 0 : color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public void setNumber(String number) {
        {
            this.number = number;
        }
    }

    public String getNumber() {
        return number;
    }

    public long getId() {
        return id;
    }

    public void setHalaUser(Boolean halaUser) {
        this.halaUser = halaUser;
    }

    public Boolean getHalaUser() {
        return halaUser;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getInitials() {

        if (initials != null && !initials.isEmpty()) {
            return initials;
        } else {
            return "hala";
        }

    }

    /**
     * Builds initials from the first character of each space-separated word, so "Ana Lopez" gives
     * "AL". A null name, an empty name, or a leading or doubled space makes charAt(0) throw, and
     * the catch then stores "hala".
     */
    public void setInitials(String name) {
        try {
            String[] words = name.split(" ");
            String initials = "";

            for (String word : words) {
                initials += word.charAt(0);
            }
            this.initials = initials;
        } catch (Exception e) {
            e.printStackTrace();
            LinphoneHelper.log("CONTACT", "Exception @ setInitials @ Contact: " + e);
            this.initials = "hala";
        }
    }

    @Override
    public String toString() {
        return "Contact : name:" + getName() + " number:" + getNumber() + " id:" + getId() + " initials:" + getInitials();
    }

}
