/*
 * Sends a message either as an SMS through the phone or as an HTTP POST on a background thread,
 * and drives the progress, result and code-entry dialogs that report on it. State lives in static
 * fields: the activity that shows dialogs, the dialog texts and flags, and a cookie carried
 * between HTTP requests. Callers write the text and flags into these fields before calling
 * showDialog, so createDialog builds each dialog from them. removeDialog is called whenever a
 * dialog ends, so the next showDialog builds it again with fresh values. Results from the worker
 * thread are posted to the UI thread before they touch any dialog.
 */
package cz.calnora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.telephony.SmsManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CommDialogs
	{
	public static final String ACTION_SMS_SENT = "cz.calnora.oskarek.ACTION_SMS_SENT";
	/**
	 * Every dialog is shown through this activity, so it must be set before startCommunication or
	 * any dialog call.
	 */
	public static Activity ACTIVE_INSTANCE;

	/**
	 * Destination used for TYPE_SMS_ID sends in place of Store.dst.
	 */
	public static String PRSMS_DST_ID = "9002020";
	public static String PRSMS_TXT_ID = "CODE 55500";

	private static String dialogDoneText;
	/**
	 * 0 gives an Info title, 1 or 2 an error title, and any other positive value a warning title.
	 * A value of 2 also shows the text as a plain message instead of in the done layout.
	 */
	private static int dialogDoneErr;
	private static String dialogCodeText;
	/**
	 * 1 switches the code field to a numeric keyboard; any other value gives plain text input.
	 */
	private static int dialogCodeTyp;
	private static Bitmap dialogCodeBitmap;

	private static HttpThread httpThread;
	/**
	 * A system property with this key overrides the default server address.
	 */
	static final String URL = System.getProperty("cz.calnora.CommDialogs.URL", "http://sms-gateway.example/main.php");
	static final int ID_DIALOG_DONE=10, ID_DIALOG_CODE=11, ID_DIALOG_PROGRESS=12;
	/**
	 * Holds the cookie from the last code-request response; it is sent back along with the entered
	 * code.
	 */
	private static String gCookie;

	private static CommDialogs instance;
	private ImageView imageCode;
	private String code;
	private EditText editCode,editMsgMaximized,editMsgMinimized;
	private static final String TAG="CommDialogs";

	public static CommDialogs getInstance()
		{
		if(instance == null)
			instance = new CommDialogs();
		return instance;
		}

	public BroadcastReceiver getSmsStateReceiver()
		{
		// Each call makes a new receiver, which only passes the broadcast's result code to
		// checkSmsState.
		return new BroadcastReceiver()
			{
			@Override
			public void onReceive(Context context, Intent intent)
				{
				checkSmsState(getResultCode());
				}
			};
		}

	public Dialog createDialog(int id)
		{
		Dialog dialog = null;
		switch(id)
			{
			case ID_DIALOG_DONE: dialog = createDialogDone(); break;
			case ID_DIALOG_CODE: dialog = createDialogCode(); break;
			case ID_DIALOG_PROGRESS: dialog = createDialogProgress(); break;
			}
		// An unknown id returns null.
		return dialog;
		}

	public void setTextViewsMessage(EditText editMsgMaximized,EditText editMsgMinimized)
		{
		this.editMsgMaximized=editMsgMaximized;
		this.editMsgMinimized=editMsgMinimized;
		}

	public void startCommunication()
		{
		// The two SMS types go over the phone network; every other type goes over HTTP.
		if(Store.typ==Store.TYPE_SMS_ID || Store.typ==Store.TYPE_SMS_NORMAL)
			sendViaGSM();
		else
			sendViaInternet();
		}
	
	private void sendViaInternet()
		{
		List<NameValuePair> postData = Communication.createDataPairs();
		// The HttpThread constructor shows the progress dialog and starts the request itself.
		httpThread = new HttpThread(URL, postData, null);
		}
	
	private void sendViaGSM()
		{
		String dst,msg;
		if(Store.typ==Store.TYPE_SMS_ID)
			{
			dst=PRSMS_DST_ID;
			msg=Store.createSmsIdData(Store.frm);
			}
		else
			{
			dst=Store.dst;
			msg=Store.msg;
			}
		// Only a single SMS of up to 160 characters is sent. For a 175-character text, the dialog
		// asks the user to shorten it by 15, formatted by Utils.getCounterAsText.
		if(msg.length()> 160)
			{
			int err=msg.length()- 160;
			dialogDoneText="SMS je moc dlouhá, zkraťte ji o "+Utils.getCounterAsText(err)+ ".";
			dialogDoneErr=1;
			ACTIVE_INSTANCE.showDialog(ID_DIALOG_DONE);
			}
		else
			{
			// A zero result only means the send was handed over without an exception. The outcome
			// arrives later through ACTION_SMS_SENT and checkSmsState, which closes the progress
			// dialog shown here.
			int err = sendSMS(dst,msg);
			if(err!= 0)
				{dialogDoneText="SMS nelze odeslat!"; dialogDoneErr=1; ACTIVE_INSTANCE.showDialog(ID_DIALOG_DONE);}
			else
				{
				ACTIVE_INSTANCE.showDialog(ID_DIALOG_PROGRESS);
				}
			}
		}

	private AlertDialog createDialogDone()
		{
		View messageView = ACTIVE_INSTANCE.getLayoutInflater().inflate(R.layout.done, null, false);
		TextView textView = (TextView)messageView.findViewById(R.id.textResponse);
		textView.setText(dialogDoneText);
		AlertDialog.Builder builder = new AlertDialog.Builder(ACTIVE_INSTANCE);
		if(dialogDoneErr== 1 || dialogDoneErr== 2)
			builder.setTitle("Chyba");
		else
			if(dialogDoneErr> 0)
				builder.setTitle("Upozornění");
			else
				builder.setTitle("Info");
		builder.setPositiveButton("OK", listenerDialogDoneOk);
		builder.setOnCancelListener(listenerDialogDoneCancel);
		if(dialogDoneErr== 2)
			builder.setMessage(dialogDoneText);
		else
			builder.setView(messageView);
		return builder.create();
		}

	private AlertDialog createDialogCode()
		{
		View messageView = ACTIVE_INSTANCE.getLayoutInflater().inflate(R.layout.code, null, false);
		TextView textView = (TextView)messageView.findViewById(R.id.textResponse);
		textView.setText(dialogCodeText);
		editCode = (EditText)messageView.findViewById(R.id.editCode);
		if(dialogCodeTyp== 1)
			editCode.setInputType(InputType.TYPE_CLASS_NUMBER);
		else
			editCode.setInputType(InputType.TYPE_CLASS_TEXT);
		imageCode = (ImageView)messageView.findViewById(R.id.imageCode);
		imageCode.setImageBitmap(dialogCodeBitmap);
		// CENTER shows the bitmap at its own size, without scaling.
		imageCode.setScaleType(ImageView.ScaleType.CENTER);
		AlertDialog.Builder builder = new AlertDialog.Builder(ACTIVE_INSTANCE);
		builder.setTitle("Piktogram");
		builder.setView(messageView);
		builder.setPositiveButton("OK", listenerCodeOK);
		builder.setOnCancelListener(listenerCodeCancel);
		return builder.create();
		}

	private Dialog createDialogProgress()
		{
		ProgressDialog dialog = new ProgressDialog(ACTIVE_INSTANCE);
		dialog.setMessage("Komunikace...");
		dialog.setOnCancelListener(listenerProgressCancel);
		return dialog;
		}

	private void showDialogDoneAsThread(final String text,final int err)
		{
		android.util.Log.d(TAG,"showDialogDoneeAsThread");
		// This runs from HttpThread, so the dialog work is posted to the UI thread. The fields are
		// set inside the runnable, just before showDialog reads them.
		ACTIVE_INSTANCE.runOnUiThread(new Runnable() {
			@Override
			public void run()
				{
				android.util.Log.d(TAG,"removeDialog(ID_DIALOG_PROGRESS)");
				ACTIVE_INSTANCE.removeDialog(ID_DIALOG_PROGRESS);
				android.util.Log.d(TAG,"showDialog(ID_DIALOG_DONE)");
				dialogDoneText=text;
				dialogDoneErr=err;
				ACTIVE_INSTANCE.showDialog(ID_DIALOG_DONE);
				// Only a success clears both message fields, which requires setTextViewsMessage to
				// have been called first.
				if(err== 0)
					{editMsgMaximized.setText(""); editMsgMinimized.setText("");}
				}
			});
		}

	private void showDialogCodeAsThread(final String text,final Bitmap bitmap,final int typ)
		{
		android.util.Log.d(TAG,"showDialogCodeAsThread");
		ACTIVE_INSTANCE.runOnUiThread(new Runnable() {
			@Override
			public void run()
				{
				android.util.Log.d(TAG,"removeDialog(ID_DIALOG_PROGRESS)");
				// The progress dialog is removed before the code dialog appears. Submitting the
				// code starts a new HttpThread, which shows progress again.
				ACTIVE_INSTANCE.removeDialog(ID_DIALOG_PROGRESS);
				android.util.Log.d(TAG,"showDialog(ID_DIALOG_CODE)");
				dialogCodeText=text;
				dialogCodeBitmap=bitmap;
				dialogCodeTyp=typ;
				ACTIVE_INSTANCE.showDialog(ID_DIALOG_CODE);
				}});
		}

	DialogInterface.OnClickListener listenerDialogDoneOk = new DialogInterface.OnClickListener() {
		public void onClick (DialogInterface dialog, int id)
			{ACTIVE_INSTANCE.removeDialog(ID_DIALOG_DONE);}};

	DialogInterface.OnCancelListener listenerDialogDoneCancel = new DialogInterface.OnCancelListener() {
		public void onCancel (DialogInterface dialog)
			{ACTIVE_INSTANCE.removeDialog(ID_DIALOG_DONE);}};

	DialogInterface.OnCancelListener listenerCodeCancel = new DialogInterface.OnCancelListener() {
		public void onCancel (DialogInterface dialog)
			{ACTIVE_INSTANCE.removeDialog(ID_DIALOG_CODE);}};

	DialogInterface.OnClickListener listenerCodeOK = new DialogInterface.OnClickListener() {
		public void onClick (DialogInterface dialog, int id)
			{
			code = editCode.getText().toString();
			ACTIVE_INSTANCE.removeDialog(ID_DIALOG_CODE);
			// Sends only the entered code, under the name "cod", together with the cookie stored
			// from the code request.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("cod", code));
			httpThread= new HttpThread(URL, nameValuePairs, gCookie);
			}};

	DialogInterface.OnCancelListener listenerProgressCancel = new DialogInterface.OnCancelListener()
		{
		@Override
		public void onCancel(DialogInterface dialog)
			{
			android.util.Log.d(TAG,"OnCancel() pro PROGRESS");
            ACTIVE_INSTANCE.removeDialog(ID_DIALOG_PROGRESS);
            // The progress dialog is removed in every case, but only a thread that is still
            // running is cancelled.
            if(httpThread!=null && httpThread.isAlive())
                {
            	android.util.Log.d(TAG,"  cancel http komunikace");
            	httpThread.cancel();
                }
			}
		};

	private class HttpThread extends Thread
		{
		String url;
		List<NameValuePair> postData;
		String cookie;
		/**
		 * comm is written by the worker and read by cancel on the UI thread, while canceled goes
		 * the other way; both are volatile so each thread sees the other's write.
		 */
		volatile Communication comm;
		volatile boolean canceled;

		HttpThread(String url,List<NameValuePair> postData,String cookie)
			{
			this.url= url;
			this.postData = postData;
			this.cookie = cookie;
			// The progress dialog is shown before start(), which runs the request at once.
			ACTIVE_INSTANCE.showDialog(ID_DIALOG_PROGRESS);
			start();
			}

		public void cancel()
			{
			canceled = true;
			// comm may still be null if run() has not yet created it. In that case canceled makes
			// run() stop once its request returns.
			if(comm!=null) // vlakno jeste nemusi mit komunikaci vytvorenou
				comm.cancel();
			}
		
		public void run()
			{
			android.util.Log.d(TAG,"HttpThread().run() zacina...");
			comm= new Communication();
			int err = comm.http(url, postData, cookie);
			// A canceled request drops its response without showing any dialog, since the cancel
			// listener has already removed the progress dialog.
			if(canceled)
				return;
			byte[] data = comm.getData();
			// Responses of four bytes or fewer are not parsed. With err 0 they fall to the final
			// branch, which shows the communication's error message with flag 2.
			if(err== 0 && data.length> 4)
				{
				int id=data[0];
				// Byte 0 selects the reply kind: 0 asks for a code, and 1 carries a final result.
				if(id==0)
					{
					// code request: typ, width, height, w*h bitmap bytes, then the prompt text
					int typ=data[1],w=data[2]&0xFF,h=data[3]&0xFF; // rozmery jsou bajty bez znamenka
					// For example, w=20 and h=10 need 200 bitmap bytes at offsets 4 to 203, so the
					// prompt text starts at 204. A reply shorter than 204 bytes is reported as an
					// unknown response.
					if(w*h>data.length-4)
						showDialogDoneAsThread("Neznámá odezva!",1);
					else
						{
						String text=new String(data,w*h+4,data.length-w*h-4);
						Bitmap bmp=Utils.createBitmapByData(data);
						// A reply without cookies keeps the previous gCookie.
						if(comm.getCookies()!=null)
							gCookie= comm.getCookies(); //jen, kdyz nactena
						android.util.Log.d(TAG,"Ulozena cookie pro kod");
						showDialogCodeAsThread(text,bmp,typ);
						}
					}
				else if(id==1)
					{
					// Byte 1 is the result code, passed on as the dialog's flag. Bytes 2 and 3 are
					// skipped, and the text starts at byte 4.
					int rcode=data[1];
					String text=new String(data,4,data.length-4);
					showDialogDoneAsThread(text,rcode);
					// Only a zero result stores the sent message, with type 2, which
					// ArrayAdapterMessages shows with the sent layout.
					if(rcode==0)
						if(Store.saveSent)
							Data.getInstance().dbAddMessage(Store.dst,Store.msg,2);
					}
				else
					{
					// For any other first byte, the whole reply is searched for a server
					// execution-time message; anything else is an unknown response.
					if(new String(data).indexOf("Maximum execution time of")> 0)
						showDialogDoneAsThread("Server nestihl dokončit akci!",1);
					else
						showDialogDoneAsThread("Neznámá odezva!",1);
					}
				}
			else
				if(err> 0)
					showDialogDoneAsThread("Nastala HTTP chyba "+err,1);
				else
					showDialogDoneAsThread("Nastala chyba \""+comm.getErrorMessage()+"\"",2);
			android.util.Log.d(TAG,"HttpThread().run() konci.");
			}
		}

	private int sendSMS(String dest, String text)
		{
		int err;
		try
			{
			SmsManager m= SmsManager.getDefault();
			// The PendingIntent broadcasts ACTION_SMS_SENT when the send result is known; no
			// delivery report is requested.
			m.sendTextMessage(dest, null, text, PendingIntent.getBroadcast(ACTIVE_INSTANCE.getApplicationContext(), 0, new Intent(ACTION_SMS_SENT), 0), null);
			err=0;
			}
		catch(Exception e)
			{
			// Any exception from the send is reported as -1.
			err=-1;
			android.util.Log.d(TAG,"Exception: "+e);
			}
		android.util.Log.d(TAG,"sendSMS("+dest+",'"+text+"') konci s err="+err);
		return err;
		}

	private void checkSmsState(int code)
		{
		// Result codes not listed below keep error flag 1 and a null text.
		dialogDoneText=null;
		dialogDoneErr= 1;
		switch(code)
			{
			case Activity.RESULT_OK:
				dialogDoneText="SMS byla odeslána.";
				dialogDoneErr= 0;
				editMsgMaximized.setText("");
				editMsgMinimized.setText("");
				if(Store.saveSent)
					Data.getInstance().dbAddMessage(Store.dst,Store.msg,2);
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				dialogDoneText="Nastala chyba při odesílání SMS.";
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				dialogDoneText="Nastala chyba při odesílání SMS: no service.";
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				dialogDoneText="Nastala chyba při odesílání SMS: Null PDU.";
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				dialogDoneText="Nastala chyba při odesílání SMS: Radio off.";
				break;
				}
		// Closes the progress dialog that sendViaGSM opened, then shows the result.
		ACTIVE_INSTANCE.removeDialog(ID_DIALOG_PROGRESS);
		ACTIVE_INSTANCE.showDialog(ID_DIALOG_DONE);
		}
	}
