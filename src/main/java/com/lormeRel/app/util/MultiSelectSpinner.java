package com.lormeRel.app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import java.util.Collections;
import java.util.List;

/**
 * @ClassName :MultiSelectSpinner.java
 * @Description :Spinner whose tap opens a list of check boxes. The chosen names are shown joined
 * by commas, and the listener gets the checked state of every item when the list closes.
 */
public class MultiSelectSpinner extends AppCompatSpinner implements
        DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }

    private List<String> moItems = Collections.emptyList();
    private boolean[] mbSelected = new boolean[0];
    private MultiSpinnerListener moListener;

    public MultiSelectSpinner(Context foContext) {
        super(foContext);
    }

    public MultiSelectSpinner(Context foContext, AttributeSet foAttrs) {
        super(foContext, foAttrs);
    }

    /**
     * @MethodName : setItems.
     * @Description :Sets the names to choose from (none checked) and the listener to tell.
     */
    public void setItems(List<String> foItems, MultiSpinnerListener foListener) {
        moItems = foItems;
        mbSelected = new boolean[foItems.size()];
        moListener = foListener;
        showSelection();
    }

    @Override
    public void onClick(DialogInterface foDialog, int which, boolean isChecked) {
        mbSelected[which] = isChecked;
    }

    @Override
    public void onCancel(DialogInterface foDialog) {
        showSelection();
        if (moListener != null) {
            moListener.onItemsSelected(mbSelected);
        }
    }

    @Override
    public boolean performClick() {
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(moItems.toArray(new CharSequence[0]), mbSelected, this)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface foDialog, int which) {
                        foDialog.cancel();
                    }
                })
                .setOnCancelListener(this)
                .show();
        return true;
    }

    /**
     * @MethodName : showSelection.
     * @Description :Shows the checked names as the spinner's single entry.
     */
    private void showSelection() {
        StringBuilder loText = new StringBuilder();
        for (int i = 0; i < mbSelected.length; i++) {
            if (mbSelected[i]) {
                if (loText.length() > 0) {
                    loText.append(", ");
                }
                loText.append(moItems.get(i));
            }
        }
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item,
                new String[]{loText.toString()}));
    }
}
