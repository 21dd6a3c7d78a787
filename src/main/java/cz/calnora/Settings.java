/*
 * Edits the app's settings, which live in static fields of Store, in one inflated layout screen.
 * onCreate copies Store into text fields, checkboxes, a spinner and three seek bars. save() copies
 * them back and persists them when the back key is pressed. The LED seek bars select positions in
 * fixed value tables (COLORS, TIMES), with labels kept current by onProgressChanged. The sound
 * button opens the system ringtone picker, and onActivityResult stores the chosen URI.
 */
package cz.calnora;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

public class Settings extends Activity implements OnClickListener, OnSeekBarChangeListener
{		
	/**
	 * Each text field is filled from the Store field with the same suffix in onCreate and copied
	 * back in save(), so adding a field means changing both places.
	 */
	private EditText 	editSrc,
						editFrm,
						editSgt,
						editTus,
						editTpw,
						editVus,
						editVpw,
						editOus,
						editOpw,
						editSus,
						editSpw;
	
	/**
	 * The seven checkboxSgi boxes together encode the single bitmask Store.sgi; each other box
	 * mirrors one boolean of Store.
	 */
	private CheckBox	checkboxVibra,
						checkboxSound,
						checkboxLED,
						checkboxNotify,
						checkboxSave,
						checkboxSgiTm,
						checkboxSgiTmfree,
						checkboxSgiVf,
						checkboxSgiVffree,
						checkboxSgiO2,
						checkboxSgiO2free,
						checkboxSgiSs,
						checkboxOdc;
	
	private Spinner spinnerTcf;
	
	private Button buttonSound;
	
	/** Request code of the ringtone picker. */
	private static final int PICK_SOUND = 1;
	
	private SeekBar seekbarLedColor, seekbarLedOn, seekbarLedOff;
	
	private TextView textviewLedColor, textviewLedOn, textviewLedOff;

	/** LED times in milliseconds, colors and color names selectable by the seek bars. */
	private static final int[] TIMES = new int[] {1,2,3,4,5,6,7,8,9,10,20,30,40,50,60,70,80,90,100,200,300,400,500,600,700,800,900,1000,2000,3000,4000,5000,6000,7000,8000,9000,10000};
	/**
	 * COLORS and CNAMES are parallel: color position i stores COLORS[i] and shows CNAMES[i], so
	 * both arrays must keep the same length and order.
	 */
	private static final int[] COLORS = new int[] {Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.WHITE};
	private static final String[] CNAMES = new String[] {"červená","fialová","modrá","tyrkysová","zelená","žlutá","bílá"};
	
	/**
	 * On activity created.
	 */
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		View view = getLayoutInflater().inflate(R.layout.settings, null, false);
		setContentView(view);
		
		// INFORMACNI 
		editSrc = (EditText) view.findViewById(R.id.src);
		editFrm = (EditText) view.findViewById(R.id.frm);
		checkboxSave = (CheckBox) view.findViewById(R.id.saveSent);

		// MESSAGE TYPE
		editSgt = (EditText) view.findViewById(R.id.sgt);
		checkboxSgiTm = (CheckBox) view.findViewById(R.id.sgi_tm);
		checkboxSgiTmfree = (CheckBox) view.findViewById(R.id.sgi_tmfree);
		checkboxSgiVf = (CheckBox) view.findViewById(R.id.sgi_vf);
		checkboxSgiVffree = (CheckBox) view.findViewById(R.id.sgi_vffree);
		checkboxSgiO2 = (CheckBox) view.findViewById(R.id.sgi_o2);
		checkboxSgiO2free = (CheckBox) view.findViewById(R.id.sgi_o2free);
		checkboxSgiSs = (CheckBox) view.findViewById(R.id.sgi_ss);
		
		// T-MOBILE
		editTus = (EditText) view.findViewById(R.id.tus);
		editTpw = (EditText) view.findViewById(R.id.tpw);
		spinnerTcf = (Spinner) view.findViewById(R.id.tcf);

		// VODAFONE
		editVus = (EditText) view.findViewById(R.id.vus);
		editVpw = (EditText) view.findViewById(R.id.vpw);

		// O2
		editOus = (EditText) view.findViewById(R.id.ous);
		editOpw = (EditText) view.findViewById(R.id.opw);
		checkboxOdc = (CheckBox) view.findViewById(R.id.odc);

		// SIMPLE SMS
		editSus = (EditText) view.findViewById(R.id.sus);
		editSpw = (EditText) view.findViewById(R.id.spw);

		// T-MOBILE SPINNER
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.tcf, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTcf.setAdapter(adapter);
		
		// NOTIFICATION
		checkboxNotify = (CheckBox) view.findViewById(R.id.checkBox_notify);
		checkboxVibra = (CheckBox) view.findViewById(R.id.checkBox_vibra);
		checkboxSound = (CheckBox) view.findViewById(R.id.checkBox_sound);
		checkboxLED = (CheckBox) view.findViewById(R.id.checkBox_led);
		buttonSound = (Button) view.findViewById(R.id.button_sound);
		
		seekbarLedColor = (SeekBar) view.findViewById(R.id.seekBar_ledColor);
		seekbarLedOn = (SeekBar) view.findViewById(R.id.seekBar_ledOn);
		seekbarLedOff = (SeekBar) view.findViewById(R.id.seekBar_ledOff);
		
		textviewLedColor = (TextView) view.findViewById(R.id.textView_ledColor);
		textviewLedOn = (TextView) view.findViewById(R.id.textView_ledOn);
		textviewLedOff = (TextView) view.findViewById(R.id.textView_ledOff);
		
		// Each maximum is the last array index, so every progress value can be used directly as an
		// index into COLORS, CNAMES or TIMES in onProgressChanged and save().
		seekbarLedColor.setMax(COLORS.length - 1);
		seekbarLedOn.setMax(TIMES.length - 1);
		seekbarLedOff.setMax(TIMES.length - 1);
		
		// Listeners are attached before the stored values are applied, so the setProgress calls
		// below also fill in the label texts, except where the position stays 0.
		seekbarLedColor.setOnSeekBarChangeListener(this);
		seekbarLedOn.setOnSeekBarChangeListener(this);
		seekbarLedOff.setOnSeekBarChangeListener(this);
		
		editSrc.setText(		Store.src													);
		editFrm.setText(		Store.frm													);
		checkboxSave.setChecked(Store.saveSent												);
		editSgt.setText(		Store.sgt													);	
		// Each flag box reads one bit of Store.sgi (0x02, 0x04, 0x08, 0x20, 0x40, 0x80, 0x100);
		// for example sgi = 0xA0 checks only the Vf and O2 boxes.
		checkboxSgiVf.setChecked( 	(Store.sgi & 0x20) != 0									);
		checkboxSgiVffree.setChecked( (Store.sgi & 0x40) != 0								);
		checkboxSgiTm.setChecked( 	(Store.sgi & 0x04) != 0									);
		checkboxSgiTmfree.setChecked( (Store.sgi & 0x08) != 0								);
		checkboxSgiO2.setChecked( 	(Store.sgi & 0x80) != 0									);
		checkboxSgiO2free.setChecked( (Store.sgi & 0x100) != 0								);
		checkboxSgiSs.setChecked( 	(Store.sgi & 0x02) != 0									);
		editTus.setText(		Store.tus													);
		editTpw.setText(		Store.tpw													);
		spinnerTcf.setSelection(		Store.tcf											);
		editVus.setText(		Store.vus													);
		editVpw.setText(		Store.vpw													);
		editOus.setText(		Store.ous													);
		editOpw.setText(		Store.opw													);
		checkboxOdc.setChecked(Store.odc													);
		editSus.setText(		Store.sus													);
		editSpw.setText(		Store.spw													);
		checkboxNotify.setChecked(Store.notify												);
		checkboxVibra.setChecked(Store.notifyVibra											);
		checkboxSound.setChecked(Store.notifySound											);
		checkboxLED.setChecked(Store.notifyLED												);
		
		int progress;
		// Linear search for the stored color; if none matches, the loop ends at COLORS.length, one
		// past the maximum, and SeekBar clamps that to the last position, so an unknown color
		// shows as the last entry and is saved as such on exit.
		for(progress=0; progress<COLORS.length; progress++)
			if(Store.notifyLEDColor == COLORS[progress]) break;
		seekbarLedColor.setProgress(progress);
		
		// Same search for the on time; a stored value missing from TIMES, such as 250, ends at the
		// last position, 10000 ms.
		for(progress=0; progress<TIMES.length; progress++)
			if(Store.notifyLEDOn == TIMES[progress]) break;		
		seekbarLedOn.setProgress(progress);
		
		for(progress=0; progress<TIMES.length; progress++)
			if(Store.notifyLEDOff == TIMES[progress]) break;
		seekbarLedOff.setProgress(progress);
		// setProgress na pozici 0, kde uz posuvnik je, listener nevola: popisky se doplni zde
		onProgressChanged(seekbarLedColor, seekbarLedColor.getProgress(), false);
		onProgressChanged(seekbarLedOn, seekbarLedOn.getProgress(), false);
		onProgressChanged(seekbarLedOff, seekbarLedOff.getProgress(), false);
		
		buttonSound.setText("Zvuk: " + Data.getInstance().dbGetSoundName(Store.notifySoundUri));
		buttonSound.setOnClickListener(this);
	}

	
	/**
	 * Detect back-button press
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Only the first key-down of a back press saves, so holding the key does not save again on
	    // every auto-repeat; save() runs before finish() so Store already holds the edited values
	    // when the screen closes.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
	    {
	    	save();
	        finish();
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Save all settings
	 */
	private void save()
	{
		Store.src 	= editSrc.getText().toString();
		Store.frm 	= editFrm.getText().toString();
		Store.saveSent = checkboxSave.isChecked();
		Store.sgt 	= editSgt.getText().toString();
		// Checked flag boxes are summed into one bitmask; every constant is a distinct bit, so the
		// sum equals a bitwise OR, e.g. Tm and Ss checked give 0x04 + 0x02 = 0x06.
		Store.sgi 	= (checkboxSgiVf.isChecked()		? 0x20 : 0)  + 
					  (checkboxSgiVffree.isChecked()	? 0x40 : 0)  + 
					  (checkboxSgiTm.isChecked()		? 0x04 : 0)  + 
					  (checkboxSgiTmfree.isChecked()	? 0x08 : 0)  + 
					  (checkboxSgiO2.isChecked()		? 0x80 : 0)  + 
					  (checkboxSgiO2free.isChecked()	? 0x100 : 0) + 
					  (checkboxSgiSs.isChecked()		? 0x02 : 0);
		Store.tus 	= editTus.getText().toString();
		Store.tpw 	= editTpw.getText().toString();	
		Store.tcf   = (int) spinnerTcf.getSelectedItemId();
		Store.vus 	= editVus.getText().toString();
		Store.vpw 	= editVpw.getText().toString();
		Store.ous 	= editOus.getText().toString();
		Store.opw 	= editOpw.getText().toString();
		Store.odc 	= checkboxOdc.isChecked();
		Store.sus 	= editSus.getText().toString();
		Store.spw 	= editSpw.getText().toString();
		Store.notify = checkboxNotify.isChecked();
		Store.notifyVibra = checkboxVibra.isChecked();
		Store.notifySound = checkboxSound.isChecked();
		Store.notifyLED = checkboxLED.isChecked();
		// Progress values index the tables directly, e.g. color position 2 stores Color.BLUE and
		// on-time position 18 stores 100 ms.
		Store.notifyLEDColor = COLORS[ seekbarLedColor.getProgress() ];
		Store.notifyLEDOn = TIMES[ seekbarLedOn.getProgress() ];
		Store.notifyLEDOff = TIMES[ seekbarLedOff.getProgress() ];
		
		// The Store statics are updated first and only then written to the app-private preferences
		// named by Store.PREFS_NAME.
		Store.save( getSharedPreferences(Store.PREFS_NAME, MODE_PRIVATE) );
	}
	
	
	/**
	 * Opens the ringtone picker for the notification sound.
	 */
	private void selectSound()
	{
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,	     RingtoneManager.TYPE_NOTIFICATION	);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,	     "Výběr upozornění"				);
		// The current sound URI is passed so the picker opens with it preselected.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(Store.notifySoundUri)	);
		startActivityForResult(intent, PICK_SOUND);
	}
	
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) 
	{
	  super.onActivityResult(reqCode, resultCode, data);
	 
	  // Results for other request codes or a cancelled picker are ignored, leaving
	  // Store.notifySoundUri unchanged.
	  if (resultCode == Activity.RESULT_OK) 
	  {
	    switch (reqCode) 
	    {
	      case PICK_SOUND:
	        Uri uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
	        String sndName="";
	        // A null picked URI (the picker's silent choice) is stored as an empty string, and the
	        // button then shows the label with no name.
	        if (uri != null)
	        {
	        	Store.notifySoundUri = uri.toString();
	        	sndName = Data.getInstance().dbGetSoundName(Store.notifySoundUri);
	        }
	        else
	        {
	        	Store.notifySoundUri = "";
	        }
	        buttonSound.setText("Zvuk: " + sndName);
	        break;
	    }
	  } 
	}

	
	/**
	 * Only buttonSound registers this listener, so every click opens the sound picker.
	 */
	public void onClick(View v) 
	{
		selectSound();
	}
	

	private String getTimeAsString(int progress)
	{
		int t = TIMES[progress];		
		// Values below 1000 print in milliseconds and others in whole seconds: 500 gives "500ms",
		// 3000 gives "3s"; every entry from 1000 up is a multiple of 1000, so the integer division
		// loses nothing.
		return t<1000 ? t+ "ms" : t/1000 + "s";
	}
	
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{				
		// Seek bars are told apart by identity; fromUser is ignored, so changes made by onCreate
		// update the labels just as drags do.
		if(seekBar == seekbarLedColor)
		{
			textviewLedColor.setText("Barva: " +  CNAMES[progress]	);
		}
		else if(seekBar == seekbarLedOn)
		{
			textviewLedOn.setText("Doba bliknutí: " +  getTimeAsString(progress));
		}
		else if(seekBar == seekbarLedOff)
		{
			textviewLedOff.setText("Prodleva :" +  getTimeAsString(progress));
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) 	{}

	public void onStopTrackingTouch(SeekBar seekBar) 	{}
}
