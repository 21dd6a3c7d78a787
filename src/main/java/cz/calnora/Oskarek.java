package cz.calnora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.telephony.SmsManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/** 
 * <h1>Oskarek</h1>
 * Hlavni trida aplikace
 **/
public class Oskarek extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener, View.OnKeyListener {
    public static boolean DEBUG = false; // debug aplikace, zapisuje do logu

    // konstanty
    public static final String VERSION = "2.02.00 FREE";              // verze aplikace
    static String APP_NAME;                                           // nazev programu z resources
    static final String URL = System.getProperty("cz.calnora.Oskarek.URL", "http://gateway.example/oskarek/main.php"); // adresa, kam se posila HTTP request
    public static String PRSMS_DST_ID = "9002020";                     // ID cilového cisla pro PrSMS
    public static String PRSMS_TXT_ID = "CODE 55500";                  // text SMS pro PrSMS
    static final String PRSMS_INFO_A = "Službu technicky zajišťuje Provider spol.s r.o., cena SMS je ";
    static final String PRSMS_INFO_B = "Kč vč. DPH, infolinka prsms@provider.example.";
    private static final String ACTION_SMS_SENT = "com.example.android.apis.os.SMS_SENT_ACTION"; // akce pro potvrzovani odeslani SMS
    public static final String PREFS_NAME = "Oskarek.prefs"; // jmeno souboru preferences
    private static final int PICK_CONTACT = 1;               // konstanta pro oznaceni volani Activity kontaktu "PICK"
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 2; // konstanta pro volani Activity rozpoznavani hlasu

    // ID dialogu
    static final int ID_DIALOG_DONE     = 0;                
    static final int ID_DIALOG_CODE     = 1;
    static final int ID_DIALOG_SETUP    = 2;
    static final int ID_DIALOG_ABOUT    = 3;
    static final int ID_DIALOG_PROGRESS = 4;
    static final int ID_DIALOG_DESTS    = 5;
    static final int ID_DIALOG_VOICE    = 6;

    static final String COPYRIGHT = "Copyright © 2005-2011 gateway.example.";
    static final String ABOUT_TEXT =
            "Aplikace slouží k bezplatnému odesílání SMS do sítí Vodafone"
            + ", O2 a T-Mobile. Odesílá i tzv. aprílové SMS, kde lze určit jméno odesílatele namísto vašeho telefonního čísla."
            + " Jsou podporovány i levné a garantované SMS portálu sms.sluzba.cz.\n\n";

    // promenne, ktere prezivaji otoceni obrazovky
    private static Spinner spinnerVia;              // Radiobox pro vyber site
    private static HttpThread httpThread;           // vlakno pro komunikaci
    private static String dialogDoneText;           // text pro dialog "Done"
    private static int dialogDoneErr;               // typ chyby pro dialog "Done"
    private static String dialogCodeText;           // text pro dialog "Code"
    private static Bitmap dialogCodeBitmap;         // pixelovy obrazek pro dialog "Code"
    private static int dialogCodeTyp;               // typ obrazku pro dialog "Code" (string/numeric)
    private static EditText editFrom;               // Editove pole "zdrojove cislo"
    private static Context context;                 // kontext aplikace
    private static long t0;                         // cas spusteni aplikace
    private static int hElements;                   // vyska ostatnich prvku obrazovky (pro vypocet vysky editboxu)
    private static int hLabels;                     // vyska nadpisu (skryvaji se na malem displeji)
    public static Oskarek ACTIVE_INSTANCE = null;    // ukazatel na aplikaci (pro komunikaci s v. vlakny)
    private static String cookie;                   // pro uchovavani Cookie pro zadani PRSMS kodu

    // mapovani TYP <=> INDEX
    // INDEX je od Spinneru (ukazuje vybranou polozku), TYP od Store a datoveho streamu
    // TYP 20 je PrSMS, TYP 21 obycejna SMS pres GSM
    private static final int[] INDEX2TYPE = { 0, 2, 3, 5, 6, 7, 8, 1, 20, 21 };
    private static final int[] TYPE2INDEX = { 0, 7, 1, 2, 0, 3, 4, 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 9 };

    // objekty obrazovky
    private EditText editDst, editMsg, editCode;
    private TextView textFrom, textVia, textMsg, textDst;
    private ImageButton buttonSend, buttonDir, buttonVoice;
    private ImageButton buttonDests, buttonClear, buttonShrink;
    private ImageView imageCode;

    private String prevText = "";                   // minula verze zpravy (pro undo funkci)
    private String prevDest = "";                   // posledni zobrazeny prijemce
    private boolean recognizer;                     // zda je nainstalovana aplikace pro rozp. mluv. reci
    private String code;                            // kod zadany v dialogu CODE
    private int oldMsgLen = 0;                      // pro detekci zmeny delky SMS

    // metoda onPause() - ulozi stav aplikace
    public void onPause() {
        Log.println("onPause()...");
        saveState();
        super.onPause();
    }

    // metoda onStop() - odregistruje prijimac potvrzeni SMS
    public void onStop() {
        Log.println("onStop()...");
        unregisterReceiver(broadcastReceiver);
        super.onStop();
    }

    // metoda onDestroy()
    public void onDestroy() {
        Log.println("onDestroy()...");
        ACTIVE_INSTANCE = null;
        super.onDestroy();
    }

    // metoda onStart()
    public void onStart() {
        Log.println("onStart()...");
        super.onStart();

        // po kazdem zobrazeni aplikace se vytvori prijimac informaci o odeslanych SMS
        broadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                dialogDoneText = null;
                dialogDoneErr = 1;

                switch (getResultCode()) {
                case Activity.RESULT_OK:
                    dialogDoneText = "SMS byla odeslána.";
                    if(Store.saveSent)
                        storeSMS(Store.dst, Store.msg); // ulozi textu SMS
                    dialogDoneErr = 0;
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    dialogDoneText = "Nastala chyba při odesílání SMS.";
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    dialogDoneText = "Nastala chyba při odesílání SMS: Radio off.";
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    dialogDoneText = "Nastala chyba při odesílání SMS: Null PDU.";
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    dialogDoneText = "Nastala chyba při odesílání SMS: no service.";
                    break;
                }
                Oskarek.ACTIVE_INSTANCE.removeDialog(ID_DIALOG_PROGRESS);
                Oskarek.ACTIVE_INSTANCE.showDialog(ID_DIALOG_DONE);
            }
        };
        registerReceiver(broadcastReceiver, new IntentFilter(ACTION_SMS_SENT));
    }

    // metoda onRestart()
    public void onRestart() {
        Log.println("onRestart()...");
        super.onRestart();
    }

    // metoda onResume()
    public void onResume() {
        Log.println("onResume()...");
        super.onResume();
    }

    // metoda onCreate() - vytvoreni objektu aplikace
    public void onCreate(Bundle savedInstanceState) {
        Log.println("onCreate()...");
        super.onCreate(savedInstanceState);

        // ulozi se ukazatel na aplikaci pro komunikaci s v. vlakny
        Oskarek.ACTIVE_INSTANCE = this;

        // nacteni ze souboru res\layout\main.xml
        setContentView(R.layout.main);

        // nastaveni globalnich promennych
        Oskarek.APP_NAME = getResources().getString(R.string.app_name);
        Oskarek.context = getApplicationContext();
        Oskarek.t0 = System.currentTimeMillis();

        // nacteni nastaveni z ulozeneho souboru
        Store.load(getSharedPreferences(PREFS_NAME, MODE_PRIVATE));

        // priprava objektu obrazovky
        buttonSend  = (ImageButton)findViewById(R.id.send);
        buttonDir   = (ImageButton)findViewById(R.id.dir);
        buttonDests = (ImageButton)findViewById(R.id.quick);
        buttonShrink= (ImageButton)findViewById(R.id.buttonShrink);
        buttonClear = (ImageButton)findViewById(R.id.buttonClr);
        buttonVoice = (ImageButton)findViewById(R.id.buttonVoice);
        editFrom    = (EditText) findViewById(R.id.src);
        editDst     = (EditText) findViewById(R.id.dst);
        editMsg     = (EditText) findViewById(R.id.msg);
        spinnerVia  = (Spinner)  findViewById(R.id.via);
        textFrom    = (TextView) findViewById(R.id.textSrc);
        textVia     = (TextView) findViewById(R.id.textVia);
        textDst     = (TextView) findViewById(R.id.textDst);
        textMsg     = (TextView) findViewById(R.id.textMsg);

        // nastaveni listeneru udalosti
        spinnerVia.setOnItemSelectedListener(this);
        editMsg.setOnKeyListener(this);
        buttonSend.setOnClickListener(this);
        buttonDir.setOnClickListener(this);
        buttonDests.setOnClickListener(this);
        buttonShrink.setOnClickListener(this);
        buttonClear.setOnClickListener(this);
        buttonVoice.setOnClickListener(this);
        editFrom.setOnKeyListener(this);
        editDst.setOnKeyListener(this);

        // naplneni dat ze souboru arrays.xml pro spinneru
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.via, 
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerVia.setAdapter(adapter);

        // kontrola, zda nebyla aplikace vyvolana klepnutim na "sms:" link
        String param = getIntent().getDataString();
        Log.println("    param = " + param);
        if(param != null && param.startsWith("sms:")) {
            param = param.substring(4);
            if(param.startsWith("%2B")) 
                param = "+" + param.substring(3);
            Store.dst = param;
        }

        // zobrazi vsechna rozpoznana data
        editDst.setText(Store.dst);
        setDestTextByNumber(Store.dst);
        spinnerVia.setSelection(TYPE2INDEX[Store.typ]);

        // vysky prvku uz jsou spocitane (napr. po otoceni obrazovky)
        if(hElements != 0) {
            setHeightOfElements();
            editMsg.setText(Store.msg);
            setTitleText();
        }


        // zjisteni, zda je nainstalovana podpora pro rozpoznavani mluv. reci (voice recognition app)
        if(recognizer == false) {
            PackageManager pm = getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(
                    new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
            recognizer = activities.size() != 0;
        }
    } // onCreate()

    // metoda onCreateDialog()
    @Override
    protected Dialog onCreateDialog(int id) {
        Log.println("onCreateDialog(" + id + ")");
        Dialog dialog = null;
        switch (id) {
        case ID_DIALOG_DONE:
            dialog = createDialogDone(); break;
        case ID_DIALOG_CODE:
            dialog = createDialogCode(); break;
        case ID_DIALOG_SETUP:
            dialog = new Setup(this).getDialog(); break;
        case ID_DIALOG_ABOUT:
            dialog = createDialogAbout(); break;
        case ID_DIALOG_PROGRESS:
            dialog = createDialogProgress(); break;
        case ID_DIALOG_DESTS:
            dialog = createDialogDests(); break;
        case ID_DIALOG_VOICE:
            dialog = createDialogRecognizer(); break;
        }
        return dialog;
    }

    // metoda onConfigChanged()
    public void onConfigChanged(Configuration newConfig) {
        Log.println("onConfigChanged()");
        super.onConfigurationChanged(newConfig);
    }

    // metoda onWindowAtributesChanged()
    public void onWindowAtributesChanged(WindowManager.LayoutParams params) {
        Log.println("onWindowAtributesChanged()");
        super.onWindowAttributesChanged(params);
    }

    // nastaveni vysky editboxu zpravy podle vysky displeje
    private void setHeightOfElements() {
        int h = getWindowManager().getDefaultDisplay().getHeight();
        if(h <= 240) {
            textFrom.setHeight(0);
            textVia.setHeight(0);
            textMsg.setHeight(0);
            h += hLabels;
        }
        editMsg.setHeight(h - hElements);
    }

    // metoda onWindowFocusChanged()
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.println("onWindowFocusChanged(" + hasFocus + "), hElements=" + hElements);
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus && hElements == 0) {
            Log.println("  vypocet editboxu");
            hLabels = textFrom.getHeight() * 2;
            int[] location = new int[2];
            textFrom.getLocationInWindow(location);
            hElements = location[1] + textFrom.getHeight() * 3 + buttonSend.getHeight() * 3;
            setHeightOfElements();
            editMsg.setText(Store.msg);
            setTitleText();
        }
    }

    // metoda startVoiceRecognitionActivity() - spusti rozpoznavani mluveneho textu
    private void startVoiceRecognitionActivity() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Rozpoznávání mluveného textu");
        startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
    }

    // metoda storeSMS()
    private int storeSMS(String mobNo, String msg) {
        int err = 0;
        ContentValues values = new ContentValues();
        values.put("address", mobNo);
        values.put("body", msg);
        try{ 
            getApplicationContext().getContentResolver()
            .insert(Uri.parse("content://sms/sent"), values); // uloží do složky odeslaných zpráv
        }
        catch(Exception e) { err = 1; Log.println("Chyba u ukladani SMS: " + e); }
        return err;
    }

    // metoda onCreateOptionsMenu()
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu); // nacteni ze souboru res\menu\menu.xml
        return true;
    }

    // metoda onOptionsItemSelected()
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = true;
        switch (item.getItemId()) {
        case R.id.settings:
            showDialog(ID_DIALOG_SETUP);
            break;
        case R.id.about:
            showDialog(ID_DIALOG_ABOUT);
            break;
        default:
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }




    // *** FUNKCIONALITY ***

    // ulozeni stavove informace objektu (vybrana sit, prijemce a text)
    private void saveState() {
        Store.typ = INDEX2TYPE[(int)spinnerVia.getSelectedItemId()];
        Store.dst = editDst.getText().toString();
        Store.msg = editMsg.getText().toString();
        if(Store.dst.length() > 0) // "" znaci v Store.lastNumber prazdnou pozici
            Store.addLastNumber(Store.dst);

        // ulozeni do preferences
        Store.save(getSharedPreferences(PREFS_NAME, MODE_PRIVATE));
    }

    // metoda onKey()
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if(view == editMsg) {
            setTitleText();
        } else if(view == editFrom && INDEX2TYPE[(int)spinnerVia.getSelectedItemId()] == Store.TYPE_SMS_ID) {
            String str = editFrom.getText().toString();
            if(str.length() > 11)
                editFrom.setText(str.substring(0, 11));
        } else if(view == editDst) {
            String number = editDst.getText().toString();
            setDestTextByNumber(number);
        }
        return false;
    }

    // metoda setTitleText() - nastavi do titulku aplikace informaci o delce zpravy
    // titulek ma tvar "<nazev> - XX znaku + YY podpis" (XX je delka SMS, YY delka podpisu)
    private void setTitleText() {
        int n = editMsg.length(); // delka textu SMS
        if(n != oldMsgLen) {      // text se mohl zmenit bez zmeny delky SMS
            oldMsgLen = n;
            String title = APP_NAME + " - " + n + (n == 1 ? " znak" : (n > 1 && n < 5 ?  " znaky" : " znaků" ));
            if(Store.sgi > 0 && Store.sgt.length() > 0)
                title = title + " + " + Store.sgt.length() + " podpis";
            setTitle(title);
        }
    }

    // metoda createDialogAbout() - vytvori dialog s informace o aplikaci
    private AlertDialog createDialogAbout() {
        final View view = getLayoutInflater().inflate(R.layout.about, null, false);
        final TextView textAbout = (TextView) view.findViewById(R.id.about);
        textAbout.setText(ABOUT_TEXT + "Verze: " + VERSION + "\n\n" + COPYRIGHT);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("O aplikaci...");
        builder.setPositiveButton("OK", listenerAboutOK);
        builder.setView(view);
        return builder.create();
    }

    // metoda createDialogRecognizer() - vytvori dialog o chybejici podpore rozpoznavani reci
    private AlertDialog createDialogRecognizer() {
        String text = "Podpora rozpoznávání mluveného textu nebyla nalezena.";
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
            text += " Je vyžadován Android 2.1 nebo vyšší.";
        } else {
            text += " Nainstalujte aplikaci 'Hlasové vyhledávání' z Android Marketu.";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Chyba");
        builder.setPositiveButton("OK", listenerAboutOK);
        builder.setMessage(text);
        return builder.create();
    }

    // metoda createDialogDone() - vytvori dialog "Done"
    private AlertDialog createDialogDone() {
        final View view = getLayoutInflater().inflate(R.layout.done, null, false);
        final TextView textResponse = (TextView) view.findViewById(R.id.textResponse);
        textResponse.setText(dialogDoneText);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(dialogDoneErr == 1 || dialogDoneErr == 2) {
            builder.setTitle("Chyba");
        } else {
            if(dialogDoneErr > 0 ) 
                builder.setTitle("Upozornění");
            else
                builder.setTitle("Info");
        }
        builder.setPositiveButton("OK", listenerDialogDoneOk);
        builder.setOnCancelListener(listenerDialogDoneCancel);
        if(dialogDoneErr == 2)
            builder.setMessage(dialogDoneText);
        else
            builder.setView(view);
        return builder.create();
    }

    // metoda createDialogCode() - vytvori dialog s piktogramem
    private AlertDialog createDialogCode() {
        final View view = getLayoutInflater().inflate(R.layout.code, null, false);
        final TextView textResponse = (TextView) view.findViewById(R.id.textResponse);
        textResponse.setText(dialogCodeText);

        editCode = (EditText) view.findViewById(R.id.editCode);
        if(dialogCodeTyp == 1)
            editCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        else
            editCode.setInputType(InputType.TYPE_CLASS_TEXT);

        imageCode = (ImageView)view.findViewById(R.id.imageCode);
        imageCode.setImageBitmap(dialogCodeBitmap);
        imageCode.setScaleType(ImageView.ScaleType.CENTER);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Piktogram");
        builder.setView(view);

        builder.setPositiveButton("OK", listenerCodeOK);
        builder.setOnCancelListener(listenerCodeCancel);
        return builder.create();
    }

    // metoda createDialogProgress() - vytvori dialog "Progress"
    private Dialog createDialogProgress() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Komunikace...");
        dialog.setOnCancelListener(listenerProgressCancel);
        return dialog;
    }


    // metoda createDialogDests() - vytvori dialog s predchozimi prijemci
    private AlertDialog createDialogDests() {
        final View layout = getLayoutInflater().inflate(R.layout.dests, null, false);
        final ListView list = (ListView) layout.findViewById(R.id.listDests);

        final List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
        final String KEY_NAME = "NAME";
        final String KEY_NUMBER = "NUMBER";
        String[] numbers = Store.getLastNumbers();
        for(int i=0; i<numbers.length; ++i) {
            String number = numbers[i];
            String name = ContactAccessor.getInstance().getContactNameByPhone(number, this);
            if(name == null) {
                name = number;
                number = "";
            }
            Map<String, String> group = new HashMap<String, String>();
            group.put(KEY_NAME, name);
            group.put(KEY_NUMBER, number);
            groupData.add(group);
        }

        SimpleAdapter adapter = new SimpleAdapter(
                this,
                groupData,
                android.R.layout.simple_list_item_2,            // jmeno, cislo
                new String[] { KEY_NAME, KEY_NUMBER },
                new int[] { android.R.id.text1, android.R.id.text2 });
        list.setAdapter(adapter);
        list.setOnItemClickListener(listenerDests);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Předchozí příjemci");
        builder.setView(layout);
        builder.setOnCancelListener(listenerDestCancel);
        return builder.create();
    }

    // metoda setDestTextByNumber() - nastavi k prijemci jeho jmeno (je-li v address book)
    private void setDestTextByNumber(String number) {
        if (number.equals(prevDest) == false) {
            prevDest = number;
            String name = ContactAccessor.getInstance().getContactNameByPhone(number, this);
            if (name != null) {
                textDst.setText("Pro: " + name);
            } else {
                textDst.setText("Pro:");
            }
        }
    }

    // metoda pickContact() - spusti aplikaci-kontakty v mode vyber uzivatele
    // po opusteni aplikaci-kontakty je zavolana metoda onActivityResult()
    void pickContact() {
        startActivityForResult(ContactAccessor.getInstance()
                .getContactPickerIntent(), PICK_CONTACT);
    }

    // *** VOLANI OBRAZOVEK (DIALOGU) ***

    // navrat z volane Activity (kontakty, rozpoznavani reci)
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
        case PICK_CONTACT:          // navrat z modu "Pick Contact" 
            if (resultCode == Activity.RESULT_OK) {
                String phone = ContactAccessor.getInstance().getContactPhone(data, this);
                if(phone != null) {
                    editDst.setText(phone);
                    textDst.setText("Pro: " + ContactAccessor.getInstance().getContactName(data, this));
                }
            }
            break;

        case VOICE_RECOGNITION_REQUEST_CODE:  // navrat z rozp. reci
            if (resultCode == RESULT_OK) {
                ArrayList<String> matches = data.getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS);
                if(matches.size() > 0) { // jen prvni (nejpravdepodobnejsi) z moznych zneni
                    String newtxt = matches.get(0);
                    String oldtxt = editMsg.getText().toString();
                    if(oldtxt.length() > 0) oldtxt += "\n";
                    editMsg.setText(oldtxt + newtxt);
                }
            }
            break;
        }
    }

    // metoda showDialogDoneAsThread() - zobrazi dialog "done" z jineho vlakna
    public void showDialogDoneAsThread(final String text, final int err) {
        Log.println("showDialogDoneeAsThread");
        runOnUiThread(new Runnable() { // spusti se v hlavnim (UI) vlakne
            public void run() {
                Log.println("removeDialog(ID_DIALOG_PROGRESS)");
                Oskarek.ACTIVE_INSTANCE.removeDialog(ID_DIALOG_PROGRESS);
                Log.println("showDialog(ID_DIALOG_DONE)");
                dialogDoneText = text;
                dialogDoneErr = err;
                Oskarek.ACTIVE_INSTANCE.showDialog(ID_DIALOG_DONE);
            }
        });
    }

    // metoda showDialogCodeAsThread() - zobrazi dialog "code" z jineho vlakna
    public void showDialogCodeAsThread(final String text, final Bitmap bitmap, final int typ) {
        Log.println("showDialogCodeAsThread");
        runOnUiThread(new Runnable() { // spusti se v hlavnim (UI) vlakne
            public void run() {
                Log.println("removeDialog(ID_DIALOG_PROGRESS)");
                Oskarek.ACTIVE_INSTANCE.removeDialog(ID_DIALOG_PROGRESS);
                Log.println("showDialog(ID_DIALOG_CODE)");
                dialogCodeText = text;
                dialogCodeBitmap = bitmap;
                dialogCodeTyp = typ;
                Oskarek.ACTIVE_INSTANCE.showDialog(ID_DIALOG_CODE);
            }
        });
    }


    // *** LISTENERY ***

    // vlakno pro pristup k HTTP
    // volano v metode onClick() po kliku na tlacitko "Send"
    private class HttpThread extends Thread {
        List<NameValuePair> postData;
        String url;
        String cookie;
        volatile Communication comm;
        volatile boolean canceled;

        HttpThread(String url, List<NameValuePair> postData, String cookie) {
            this.url = url;
            this.postData = postData;
            this.cookie = cookie;
            showDialog(ID_DIALOG_PROGRESS);
            start();
        }

        public void cancel() {
            canceled = true;
            if(comm != null) // vlakno jeste nemusi mit komunikaci vytvorenou
                comm.cancel();
        }

        // metoda run() - komunikace se serverem a zpracovani odpovedi
        public void run() {
            Log.println(2, "HttpThread().run() zacina...");
            comm = new Communication();
            int err = comm.http(url, postData, cookie);
            if(canceled == false) {
                byte data[] = comm.getData();
                if(err == 0 && data.length > 4) {
                    final int id = data[0];
                    if(id == 0) { // ID = 0 -> piktogram s kodem a text
                        final int typ = data[1]; // typ cisla CODE (numeric/string)

                        int w = data[2] & 0xFF; // rozmery jsou bajty bez znamenka
                        int h = data[3] & 0xFF;
                        if(w*h > data.length - 4) { // rozmery piktogramu neodpovidaji delce dat
                            showDialogDoneAsThread("Neznámá odezva!", 1);
                        } else {
                            String str = new String(data, 4 + w*h, data.length - 4 - w*h); // text bez piktogramu
                            Bitmap bmp = Utils.createBitmapByData(data);
                            if(comm.getCookies() != null) // pokud server poslal cookie
                                Oskarek.cookie = comm.getCookies();
                            Log.println("Ulozena cookie pro kod: " + Oskarek.cookie);
                            showDialogCodeAsThread(str, bmp, typ);
                        }
                    } else if(id == 1) { // ID = 1 -> vysledek odeslani
                        final int rc = data[1];
                        String str = new String(data, 4, data.length - 4);
                        showDialogDoneAsThread(str, rc);
                        if(rc == 0 && Store.saveSent)
                            storeSMS(Store.dst, Store.msg);
                    } else {
                        if(new String(data).indexOf("Maximum execution time of") > 0) {
                            showDialogDoneAsThread("Server nestihl dokončit akci!", 1);
                        } else {
                            showDialogDoneAsThread("Neznámá odezva!", 1);
                        }
                    }
                } else {
                    if(err > 0)
                        showDialogDoneAsThread("Nastala HTTP chyba " + err, 1);
                    else
                        showDialogDoneAsThread("Nastala chyba \"" + comm.getErrorMessage() + "\"", 2);
                }
                Log.println(-2, "HttpThread().run() konci.");
            }
        } // run()
    } // class HttpThread


    // metoda OnClick()
    public void onClick(View view) {
        if (view == buttonSend) { // stisk tlacitka Send
            saveState();
            if(Store.typ < Store.TYPE_SMS_ID) {  // odeslani pres server
                if(Communication.isNetworkAvailable(getApplicationContext()) == false) { // Internet not connected
                    dialogDoneText = "Není připojení k Internetu!";
                    dialogDoneErr = 1;
                    showDialog(ID_DIALOG_DONE);
                } else {
                    List<NameValuePair> postData = Communication.createDataPairs();
                    httpThread = new HttpThread(URL, postData, null);
                }
            } else { // PrSMS = Premium SMS nebo obycejna SMS (jina metoda pro odeslani)
                String dst = (Store.typ == Store.TYPE_SMS_ID) ? PRSMS_DST_ID : Store.dst; // cilove cislo PrSMS nebo prijemce
                String msg = (Store.typ == Store.TYPE_SMS_ID) ? Store.createSmsIdData(editFrom.getText().toString()) : Store.msg;
                if(msg.length() <= 160) {
                    int err = sendSMS(dst, msg);
                    if (err != 0) {
                        dialogDoneText = "SMS nelze odeslat!";
                        dialogDoneErr = 1;
                        showDialog(ID_DIALOG_DONE);
                    } else {
                        showDialog(ID_DIALOG_PROGRESS);
                    }
                } else {
                    int over = msg.length() - 160;
                    dialogDoneText = "SMS je moc dlouhá, zkraťte ji o " + over + " " +
                            (over == 1 ? "znak" : (over > 4 ? "znaků" : "znaky")) + ".";
                    dialogDoneErr = 1;
                    showDialog(ID_DIALOG_DONE);
                }
            }
        } else if (view == buttonDir) { // Adressbook
            pickContact();
        } else if (view == buttonDests) { // recent numbers
            showDialog(ID_DIALOG_DESTS);
        } else if (view == buttonShrink) { // tlacitko pro zkraceni zpravy
            editMsg.setText(Utils.shrink(editMsg.getText().toString()));
            setTitleText();
        } else if (view == buttonClear) { // smazeni textu
            String currentText = editMsg.getText().toString();
            if(currentText.length() > 0) { // buttonClear
                editMsg.setText("");
            } else {                      // buttonUndo
                editMsg.setText(prevText);
            }
            prevText = currentText;
            setTitleText();

        } else if (view == buttonVoice) { // rozp. mluv. reci
            if(recognizer == false)
                showDialog(ID_DIALOG_VOICE);
            else
                startVoiceRecognitionActivity();
        }
    } // onClick()

    // nastavi pole odesilatele podle vybrane site
    public static void setFrom(boolean showPrsmsInfo) {
        int id = (int)spinnerVia.getSelectedItemId();
        if(INDEX2TYPE[id] == Store.TYPE_SMS_ID) {
            editFrom.setEnabled(true);
            editFrom.setText("Fantomas");
            // info o cene PrSMS
            if(showPrsmsInfo && System.currentTimeMillis() - t0 > 2000) {
                int  price = Integer.valueOf(PRSMS_DST_ID.substring(5));
                Toast.makeText(context, PRSMS_INFO_A + price + PRSMS_INFO_B, Toast.LENGTH_LONG).show();
            }
        } else {
            editFrom.setEnabled(false);
            editFrom.setText(Store.src);
        }
    }

    // metoda onItemSelected()
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        setFrom(true);
    }

    // metoda onNothingSelected()
    public void onNothingSelected(AdapterView<?> parent) {
    }


    // metoda sendSMS() - odesle SMS pres SmsManager
    public int sendSMS(String dest, String text) {
        int err = -1;
        try {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(dest, null, text, 
                    PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(ACTION_SMS_SENT), 0), 
                    null);
            err = 0;
        } catch (Exception e) { Log.println("Exception: " + e); }
        Log.println("sendSMS("+dest+",'"+text+"') konci s err=" + err);
        return err;
    }

    // listener pro zruseni dialogu Dests
    // viz metoda createDialogDests()
    DialogInterface.OnCancelListener listenerDestCancel = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            Log.println("OnCancel() pro DESTS");
            removeDialog(ID_DIALOG_DESTS);
        }
    };

    // listener pro zruseni dialogu Progress (prerusi komunikaci)
    // viz metoda createDialogProgress()
    DialogInterface.OnCancelListener listenerProgressCancel = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            Log.println("OnCancel() pro PROGRESS");
            removeDialog(ID_DIALOG_PROGRESS);
            if(httpThread != null && httpThread.isAlive()) {
                Log.println("  cancel http komunikace");
                httpThread.cancel();
            }
        }
    };

    // listener pro zruseni dialogu Done tlacitkem Zpet
    // viz metoda createDialogDone()
    DialogInterface.OnCancelListener listenerDialogDoneCancel = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            removeDialog(ID_DIALOG_DONE);
        }
    };

    // listener pro zruseni dialogu Code tlacitkem Zpet
    // viz metoda createDialogCode()
    DialogInterface.OnCancelListener listenerCodeCancel = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            removeDialog(ID_DIALOG_CODE);
        }
    };

    // listener pro vyber polozky v dialogu Dests
    // viz metoda createDialogDests()
    AdapterView.OnItemClickListener listenerDests = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String number = Store.lastNumber[position];
            editDst.setText(number);
            setDestTextByNumber(number);
            removeDialog(ID_DIALOG_DESTS);
        }
    };

    // listener tlacitka "OK" v dialogovem okne Done
    // viz metoda createDialogDone()
    DialogInterface.OnClickListener listenerDialogDoneOk = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            removeDialog(ID_DIALOG_DONE);
        }
    }; 

    // listener tlacitka "OK" v dialogovem okne About
    // viz metoda createDialogAbout()
    DialogInterface.OnClickListener listenerAboutOK = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            removeDialog(ID_DIALOG_ABOUT);
        }
    };

    // listener tlacitka "OK" v dialogovem okne Code - odesle zadany kod
    // viz. metoda createDialogCode()
    DialogInterface.OnClickListener listenerCodeOK = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            code = editCode.getText().toString();
            removeDialog(ID_DIALOG_CODE);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("cod", code));
            httpThread = new HttpThread(URL, nameValuePairs, cookie);
        }
    };

    // BroadcastReceiver = prijimac odpovedi "SMS odeslana"
    private static BroadcastReceiver broadcastReceiver;


} // class Oskarek
