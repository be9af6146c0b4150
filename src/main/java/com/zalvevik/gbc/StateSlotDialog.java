/*
 * Shows a list of up to 20 slot choices, filled by the hosting activity through attach while
 * onCreateDialog runs. The chosen item's value goes back to the activity through onSlotSelected.
 * The parent number passed at creation is kept in the arguments and handed to attach.
 */
package com.zalvevik.gbc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import java.util.Arrays;

public class StateSlotDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

    /**
     * Parallel arrays indexed by item position, holding at most 20 entries.
     */
    private int[] values = new int[20];
    private CharSequence[] labels = new CharSequence[20];
    private int count;

    public static StateSlotDialog newInstance() {
        return newInstanceWithParent(0);
    }

    public static StateSlotDialog newInstanceWithParent(int parent) {
        final StateSlotDialog dlg = new StateSlotDialog();
        final Bundle args = new Bundle();
        args.putInt("parent",  parent);
        dlg.setArguments(args);
        return dlg;
    }

    /**
     * The label is a string resource id resolved with getString, so items are added while the
     * fragment is attached.
     */
    public void addItem(int value, int label) {
        values[count] = value;
        labels[count] = getString(label);
        count++;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The list is rebuilt from scratch each time the dialog is created; the activity must
        // implement SlotPickerListener and refill it in attach.
        count = 0;
        ((SlotPickerListener)getActivity()).attach(this, getArguments().getInt("parent", 0));
        // The copy keeps only the items actually added.
        return new AlertDialog.Builder(getActivity())
                .setItems(Arrays.copyOf(labels, count), this)
                .setOnKeyListener(this)
                .create();
    }

    /**
     * which is the tapped row's position, indexing the parallel values array.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((SlotPickerListener)getActivity()).onSlotSelected(values[which]);
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Pressing the Menu key closes the dialog; any other key is left to default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
            dismiss();
            return true;
        }
        return false;
    }

    public interface SlotPickerListener {
        void attach(StateSlotDialog slotDialog, int parent);
        void onSlotSelected(int slot);
    }
}
