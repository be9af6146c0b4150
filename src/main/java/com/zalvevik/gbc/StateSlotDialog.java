package com.zalvevik.gbc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.a.i;
import android.view.KeyEvent;

import java.util.Arrays;

public class StateSlotDialog extends i implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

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
        dlg.g(args);
        return dlg;
    }

    public void addItem(int value, int label) {
        values[count] = value;
        labels[count] = a(label);
        count++;
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        count = 0;
        ((SlotPickerListener)i()).attach(this, h().getInt("parent", 0));
        return new AlertDialog.Builder(i())
                .setItems(Arrays.copyOf(labels, count), this)
                .setOnKeyListener(this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((SlotPickerListener)i()).onSlotSelected(values[which]);
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
            a();
            return true;
        }
        return false;
    }

    public interface SlotPickerListener {
        void attach(StateSlotDialog slotDialog, int parent);
        void onSlotSelected(int slot);
    }
}
