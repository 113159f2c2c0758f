package com.lormeRel.app.interfaces;

import com.lormeRel.app.model.GetSearchTravelerProfile;

import java.util.ArrayList;

/**
 * Told by SearchFlightResultDetailsAdapter when the user contacts a traveller or sends an offer.
 */
public interface OpenChat {

    /**
     * @MethodName : openChat.
     * @Description :position of the traveller profile in the shown list.
     */
    void openChat(int position, ArrayList<GetSearchTravelerProfile.DataBeanX.DataBean> moGetSearchTravelerArrayList);

    /**
     * @MethodName : offerCard.
     * @Description :id of the traveller profile to send an offer card for.
     */
    void offerCard(int mTravellerId);
}
