package com.lormeRel.app.interfaces;

/**
 * Told by NotificationAdapter which screen a tapped notification opens, by its payload type.
 */
public interface NotificationChat {

    /**
     * @MethodName : passID.
     * @Description :An order_status notification: the order id, traveller profile id and user id
     * of the payload.
     */
    void passID(int itemID, int FirebaseId, int ReceiverId);

    /**
     * @MethodName : ChatWindow.
     * @Description :A chat notification: traveller profile id, sender id, sender name and picture.
     */
    void ChatWindow(int itemID, int SenderId, String name, String ProfilePic);

    /**
     * @MethodName : TravelerProfile.
     * @Description :A profile_reminder notification: the traveller profile id.
     */
    void TravelerProfile(int itemID);
}
