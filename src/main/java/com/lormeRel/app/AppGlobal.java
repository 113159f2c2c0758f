package com.lormeRel.app;

import android.os.Bundle;

/**
 * @ClassName :AppGlobal.java
 * @Description :State shared by the screens while the app runs.
 */
public class AppGlobal {

    /** True while a chat screen is resumed; push messages are then broadcast to it. */
    public static boolean isActivityOnFront = false;

    /** Image path of the profile screen, kept while its view is recreated. */
    public static String lsImage;

    /** The request or offer card chosen to be sent into the chat; null when none waits. */
    private static Bundle moRequestCardData;
    private static Bundle moOfferCardData;

    public static Bundle getRequestCardData() {
        return moRequestCardData;
    }

    public static void setRequestCardData(Bundle foRequestCardData) {
        moRequestCardData = foRequestCardData;
    }

    public static Bundle getOfferCardData() {
        return moOfferCardData;
    }

    public static void setOfferCardData(Bundle foOfferCardData) {
        moOfferCardData = foOfferCardData;
    }
}
