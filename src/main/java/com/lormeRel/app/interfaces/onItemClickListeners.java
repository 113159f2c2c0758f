package com.lormeRel.app.interfaces;

/**
 * Told by the list adapters when the user opens a row or taps its favourite heart.
 */
public interface onItemClickListeners {

    /**
     * @MethodName : onItemClickListener.
     * @Description :position of the tapped row (ManageTravelerProfileAdapter passes its id).
     */
    void onItemClickListener(int position);

    /**
     * @MethodName : onFavoriteClickListener.
     * @Description :Each adapter sets the meaning: mostly the row position or the new favourite
     * flag (0/1), then the id of the row's item.
     */
    void onFavoriteClickListener(int position, int id);
}
