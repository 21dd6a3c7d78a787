/*
 * Builds the settings dialog. It inflates a form, binds each control, fills the controls from
 * static Store fields, and on OK writes every control back to Store, saves Store to shared
 * preferences and then calls Oskarek.setFrom(false). The integer Store.sgi is a bit set shown as
 * seven checkboxes and rebuilt from them using the same masks in both directions. Both listeners
 * act on the dialog id Oskarek.ID_DIALOG_SETUP: cancelling removes the dialog, while any button
 * click dismisses it.
 */
package cz.calnora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Serves as its own button listener, so onClick receives the OK press of the dialog it builds.
 */
public class Setup implements DialogInterface.OnClickListener {
    
    // dialogove controls
    private EditText editSrc ;
    private EditText editFrm ;
    private CheckBox checkboxSave ;
    private EditText editSgt ;
    private CheckBox checkboxSgiVf ;
    private CheckBox checkboxSgiVffree ;
    private CheckBox checkboxSgiTm ;
    private CheckBox checkboxSgiTmfree ;
    private CheckBox checkboxSgiO2 ;
    private CheckBox checkboxSgiO2free ;
    private CheckBox checkboxSgiSs ;
    private EditText editTus ;
    private EditText editTpw ;
    private Spinner spinnerTcf ;
    private EditText editVus ;
    private EditText editVpw ;
    private EditText editOus ;
    private EditText editOpw ;
    private CheckBox checkboxOdc ;
    private EditText editSus ;
    private EditText editSpw ;
    
    /**
     * Created once in the constructor, and getDialog returns this same object each time.
     */
    private AlertDialog dialog;
    
    private Activity activity;
    
    
    // Remove dialog on cancel
    DialogInterface.OnCancelListener listenerCancel = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface di) {   
           // removeDialog drops the managed dialog, so the next showDialog for this id builds a
           // new Setup that reads Store again and discards unsaved edits.
           activity.removeDialog(Oskarek.ID_DIALOG_SETUP);
        }           
    };
    
    /**
     * Every id looked up below must exist in R.layout.settings, or the setText and setChecked
     * calls that follow throw a NullPointerException.
     */
    Setup(Activity activity) {
        this.activity = activity;
        
        // create form
        LayoutInflater inflater = activity.getLayoutInflater();
        View messageView = inflater.inflate(R.layout.settings, null, false);
        
        // find dialog controls
        editSrc = (EditText) messageView.findViewById(R.id.src);
        editFrm = (EditText) messageView.findViewById(R.id.frm);
        checkboxSave = (CheckBox) messageView.findViewById(R.id.saveSent);
        editSgt = (EditText) messageView.findViewById(R.id.sgt);
        checkboxSgiTm = (CheckBox) messageView.findViewById(R.id.sgi_tm);
        checkboxSgiTmfree = (CheckBox) messageView.findViewById(R.id.sgi_tmfree);
        checkboxSgiVf = (CheckBox) messageView.findViewById(R.id.sgi_vf);
        checkboxSgiVffree = (CheckBox) messageView.findViewById(R.id.sgi_vffree);
        checkboxSgiO2 = (CheckBox) messageView.findViewById(R.id.sgi_o2);
        checkboxSgiO2free = (CheckBox) messageView.findViewById(R.id.sgi_o2free);
        checkboxSgiSs = (CheckBox) messageView.findViewById(R.id.sgi_ss);
        editTus = (EditText) messageView.findViewById(R.id.tus);
        editTpw = (EditText) messageView.findViewById(R.id.tpw);
        spinnerTcf = (Spinner) messageView.findViewById(R.id.tcf);
        editVus = (EditText) messageView.findViewById(R.id.vus);
        editVpw = (EditText) messageView.findViewById(R.id.vpw);
        editOus = (EditText) messageView.findViewById(R.id.ous);
        editOpw = (EditText) messageView.findViewById(R.id.opw);
        checkboxOdc = (CheckBox) messageView.findViewById(R.id.odc);
        editSus = (EditText) messageView.findViewById(R.id.sus);
        editSpw = (EditText) messageView.findViewById(R.id.spw);
     
        // Spinner "tcf"
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.tcf, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTcf.setAdapter(adapter);
        
        // fill controls with values from Store
        editSrc.setText(Store.src);
        editFrm.setText(Store.frm);
        
        checkboxSave.setChecked(Store.saveSent);
        
        editSgt.setText(Store.sgt);
        
        // Each checkbox reflects one bit of sgi. For example, sgi = 0x24 checks only Vf (0x20) and
        // Tm (0x04). Bits 0x01 and 0x10 have no checkbox.
        checkboxSgiVf.setChecked((Store.sgi & 0x20) != 0);   // hex 0x20 (oct 040)
        checkboxSgiVffree.setChecked((Store.sgi & 0x40)!=0); // hex 0x40 (oct 0100)
        checkboxSgiTm.setChecked((Store.sgi & 0x04) != 0);   // hex 0x04 (oct 04)   
        checkboxSgiTmfree.setChecked((Store.sgi & 0x08)!=0); // hex 0x08 (oct 010)   
        checkboxSgiO2.setChecked((Store.sgi & 0x80) != 0);   // hex 0x80 (oct 0200)   
        checkboxSgiO2free.setChecked((Store.sgi & 0x100)!=0);// hex 0x100 (oct 0400)   
        checkboxSgiSs.setChecked((Store.sgi & 0x02) != 0);   // hex 0x02 (oct 02)   
        
        editTus.setText(Store.tus);
        editTpw.setText(Store.tpw);

        // Store.tcf must be a valid position in R.array.tcf.
        spinnerTcf.setSelection(Store.tcf);
        
        editVus.setText(Store.vus);
        editVpw.setText(Store.vpw);

        editOus.setText(Store.ous);
        editOpw.setText(Store.opw);

        checkboxOdc.setChecked(Store.odc);

        editSus.setText(Store.sus);
        editSpw.setText(Store.spw);
        

        // create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Nastavení");
        builder.setPositiveButton("OK", this);
        builder.setView(messageView);
        // This listener fires only on a cancel, such as Back or a touch outside the dialog, and
        // not on the OK button.
        builder.setOnCancelListener(listenerCancel);
        dialog = builder.create();
        
    }

    public AlertDialog getDialog() {
       return dialog;
    }

    // Save form values to Store
    public void onClick(DialogInterface dialog, int which)
    {
          // Only OK writes values back; any other button goes straight to the dismissal below.
          if (which == DialogInterface.BUTTON_POSITIVE) {
            Log.println("OnClick u dialogu SETUP - OK BUTTON");
            
            Store.src = editSrc.getText().toString();
            Store.frm = editFrm.getText().toString();
            Store.saveSent = checkboxSave.isChecked();
            Store.sgt = editSgt.getText().toString();
            // sgi is cleared before the OR steps, so bits without a checkbox are lost. For
            // example, 0x35 is saved as 0x24 if no box is changed.
            Store.sgi = 0;
            Store.sgi |= checkboxSgiVf.isChecked() ? 0x20 : 0;     // hex 0x20 (oct 040)
            Store.sgi |= checkboxSgiVffree.isChecked() ? 0x40 : 0; // hex 0x40 (oct 0100)
            Store.sgi |= checkboxSgiTm.isChecked() ? 0x04 : 0;     // hex 0x04 (oct 04)
            Store.sgi |= checkboxSgiTmfree.isChecked() ? 0x08 : 0; // hex 0x08 (oct 010)
            Store.sgi |= checkboxSgiO2.isChecked() ? 0x80 : 0;     // hex 0x80 (oct 0200)
            Store.sgi |= checkboxSgiO2free.isChecked() ? 0x100 : 0;// hex 0x100 (oct 0400)
            Store.sgi |= checkboxSgiSs.isChecked() ? 0x02 : 0;     // hex 0x02 (oct 02)
            Store.tus = editTus.getText().toString();
            Store.tpw = editTpw.getText().toString();
            
            // ArrayAdapter uses the position as the item id, so this reads back the same index
            // that setSelection was given.
            Store.tcf = (int) spinnerTcf.getSelectedItemId();
            Store.vus = editVus.getText().toString();
            Store.vpw = editVpw.getText().toString();
            Store.ous = editOus.getText().toString();
            Store.opw = editOpw.getText().toString();
            Store.odc = checkboxOdc.isChecked();
            Store.sus = editSus.getText().toString();
            Store.spw = editSpw.getText().toString();
            // Persisted only after every field is assigned.
            Store.save(activity.getSharedPreferences(Store.PREFS_NAME, Activity.MODE_PRIVATE));
            Oskarek.setFrom(false);
           }
        // Runs for every button. dismissDialog keeps the managed dialog, so the next showDialog
        // for this id reuses this instance with its current control values instead of reading
        // Store again.
        activity.dismissDialog(Oskarek.ID_DIALOG_SETUP);
        // else - no action on cancel
    }


}
