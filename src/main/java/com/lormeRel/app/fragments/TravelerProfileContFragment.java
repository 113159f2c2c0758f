/*
 * Shows a traveler's profile details read from the fragment arguments, where the isApiCall flag
 * decides whether the Serializable under Response is a whole GetTravelerProfile or a single search
 * result entry. Both branches fill the same fields: integer flags become Yes or No, each tag
 * becomes a chip in a wrapping layout, and a magic box image is toggled. A scroll-to-top button
 * appears while the finger drags upward and is hidden while it drags down or after it is pressed.
 */
package com.lormeRel.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lormeRel.app.R;
import com.lormeRel.app.model.GetSearchTravelerProfile;
import com.lormeRel.app.model.GetTravelerProfile;
import com.lormeRel.app.util.AdjustableLayout;
import com.lormeRel.app.util.Log;

public class TravelerProfileContFragment extends Fragment {

    View moView ;
    String TAG = TravelerProfileContFragment.class.getSimpleName();
    boolean isCallAPI;
    GetTravelerProfile loGetTravelerProfile;
    GetSearchTravelerProfile.DataBeanX.DataBean loGetSearchTravelerProfile;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        moView = inflater.inflate(R.layout.fragment_traveler_proile_cont, container, false);
        init(moView);
        return  moView;
    }

    private void init(View loView) {
        if (getArguments() != null) {
            // The flag must match the object stored under Response, since each branch casts it to
            // a different type.
            isCallAPI  = getArguments().getBoolean("isApiCall");
            if (isCallAPI){
                loGetTravelerProfile = (GetTravelerProfile) getArguments().getSerializable("Response");
            }else {
                loGetSearchTravelerProfile = (GetSearchTravelerProfile.DataBeanX.DataBean) getArguments().getSerializable("Response");
            }
        }

        TextView txtProfileMustGO = loView.findViewById(R.id.txtProfileMustGO);
        TextView txtProfileShare = loView.findViewById(R.id.txtProfileShare);
        TextView txtProfileOriginReceipt = loView.findViewById(R.id.txtProfileOriginReceipt);
        TextView txtProfileDeliveryItem = loView.findViewById(R.id.txtProfileDeliveryItem);
        TextView txtProfileRefund = loView.findViewById(R.id.txtProfileRefund);
        // Assigned before the tag loops because addChipsView adds into it.
        moLlTagItem = loView.findViewById(R.id.llTagItem);
        if (isCallAPI){
            txtProfileMustGO.setText(loGetTravelerProfile.getData().getMust_buy_brands());
            txtProfileShare.setText(loGetTravelerProfile.getData().getItinerary());
            if (loGetTravelerProfile.getData().getTags()!=null){
                // Each tag contributes its English slug, and addChipsView skips empty slugs.
                for (int i =0 ; i < loGetTravelerProfile.getData().getTags().size() ; i++){
                    addChipsView(loGetTravelerProfile.getData().getTags().get(i).getSlug().getEn());
                }
            }
            // Only the value 1 means Yes and shows the image; 0 or any other value gives No and
            // removes the image from the layout.
            if (loGetTravelerProfile.getData().getMagicbox() ==1){
                txtProfileOriginReceipt.setText("Yes");
                loView.findViewById(R.id.imgMagicBox).setVisibility(View.VISIBLE);
            }else {
                loView.findViewById(R.id.imgMagicBox).setVisibility(View.GONE);
                txtProfileOriginReceipt.setText("No");

            }
            txtProfileDeliveryItem.setText(loGetTravelerProfile.getData().getDelivery_method());
                if (loGetTravelerProfile.getData().getFull_refund() ==1){
                    txtProfileRefund.setText("Yes");
                }else {
                    txtProfileRefund.setText("No");
                }
        }else {
            // A search result carries these fields directly on the entry rather than under
            // getData.
            txtProfileMustGO.setText(loGetSearchTravelerProfile.getMust_buy_brands());
            txtProfileShare.setText(loGetSearchTravelerProfile.getItinerary());
            if (loGetSearchTravelerProfile.getTags()!=null){
                for (int i =0 ; i < loGetSearchTravelerProfile.getTags().size() ; i++){
                    addChipsView(loGetSearchTravelerProfile.getTags().get(i).getSlug().getEn());
                }
            }
            if (loGetSearchTravelerProfile.getMagicbox() ==1){
                txtProfileOriginReceipt.setText("Yes");
                loView.findViewById(R.id.imgMagicBox).setVisibility(View.VISIBLE);
            }else {
                loView.findViewById(R.id.imgMagicBox).setVisibility(View.GONE);
                txtProfileOriginReceipt.setText("No");

            }
            txtProfileDeliveryItem.setText(loGetSearchTravelerProfile.getDelivery_method());
                if (loGetSearchTravelerProfile.getFull_refund() ==1){
                    txtProfileRefund.setText("Yes");
                }else {
                    txtProfileRefund.setText("No");
                }
        }

        final ScrollView loReturnListing = loView.findViewById(R.id.scrl);
        loView.findViewById(R.id.btnTopScroll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps to the top and hides the button, which stays hidden until the next upward
                // drag.
                loReturnListing.fullScroll(View.FOCUS_UP);
                moView.findViewById(R.id.btnTopScroll).setVisibility(View.GONE);
            }
        });
        // show the scroll-to-top button while dragging up, hide it while dragging down
        loReturnListing.setOnTouchListener(new View.OnTouchListener() {
                    // y1 holds the Y of the previous move event and y0 the current one; both
                    // persist across gestures, so the first move of a new drag is compared with
                    // where the last one ended, and the very first move is compared with 0.
                    float y0 = 0;
            float y1 = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    y0 = event.getY();
                    // A finger moving up lowers Y, so going from 400 to 380 gives 20 > 0 and shows
                    // the button; equal positions change nothing.
                    if (y1 - y0 > 0) {
                        Log.i("Y", "+");
                        moView.findViewById(R.id.btnTopScroll).setVisibility(View.VISIBLE);
                    } else if (y1 - y0 < 0) {
                        Log.i("Y", "-");
                        moView.findViewById(R.id.btnTopScroll).setVisibility(View.GONE);
                    }
                    y1 = event.getY();
                }

                // Returning false passes the event on to the ScrollView, so scrolling still works.
                return false;
            }
        });
    }

    private void addChipsView(String tag) {

        if(!TextUtils.isEmpty(tag)){
            // Each chip is inflated without a parent and then added to the tag layout, with its
            // remove icon hidden because these chips are only displayed.
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.view_chip_text, null);
            TextView tvName = v.findViewById(R.id.tvName);
            ImageView ivRemove = v.findViewById(R.id.ivRemove);
            ivRemove.setVisibility(View.GONE);
            tvName.setText(tag);
            moLlTagItem.addView(v);
        }
    }
    AdjustableLayout moLlTagItem;

}
