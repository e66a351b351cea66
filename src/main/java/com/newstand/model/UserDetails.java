package com.newstand.model;

/**
 * The signed-in user as stored by DbHelper. A user without an id is a guest.
 */
public class UserDetails {

    private final String userID;
    private final String usrEmail;
    private final String storeID;

    public UserDetails(String userID, String usrEmail, String storeID) {
        this.userID = userID;
        this.usrEmail = usrEmail;
        this.storeID = storeID;
    }

    public String getUserID() {
        return userID;
    }

    public String getUsrEmail() {
        return usrEmail;
    }

    public String getStoreID() {
        return storeID;
    }
}
