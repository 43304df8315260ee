/*
 * A plain holder with getters and setters that RegisterActivity fills from the user object of a
 * registration response and hands to DatabaseHelper.saveUserLocally.
 */
package com.fendavel.obviouschoice.Classes;

public class User {
    /**
     * Read from org_user_id; 0 until set.
     */
    private int orgUserId;
    private String title;
    private String firstName;
    private String lastName;
    private String email;
    private String timezone;

    public int getOrgUserId() {
        return orgUserId;
    }

    public void setOrgUserId(int orgUserId) {
        this.orgUserId = orgUserId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }
}
