/*
 * Shows one conversation's messages in a list and hosts the composer used to write, save as draft
 * and send a message to the selected contact. onCreate loads saved settings through Store and
 * binds the list to Data.listMessages through setAdapter. It marks an unread conversation as read
 * and wires every button, both message editors and the via spinner to this activity as listener.
 * The static conversation, contact and indexConversation are read in onCreate, while Back saves
 * any draft and then clears list, contact and draftId. All typing goes through whichever of the
 * two editors is visible, tracked in editMsg, and each change re-runs the character counters and
 * smiley rendering in onTextChanged.
 */
package cz.calnora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Acts as its own listener for list taps, spinner selection, button clicks and text changes in
 * both editors, so the handlers below tell sources apart by comparing view references.
 */
public class ListMessages extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, View.OnClickListener, TextWatcher
{
    // Constants

    private static final String TAG = "ListMessages";

    /**
     * Ids passed to showDialog; onCreateDialog builds these four itself and hands any other id to
     * CommDialogs.createDialog.
     */
    private static final int ID_DIALOG_SMILES = 0;
    private static final int ID_DIALOG_VOICE = 1;
    private static final int ID_DIALOG_SEARCH = 2;
    private static final int ID_DIALOG_ABOUT = 3;

    /**
     * Request code that onActivityResult matches to pick out the speech recognizer's result.
     */
    private static final int REQUEST_VOICE_RECOGNITION = 2;

    /**
     * Name of the private preferences file that Store loads from in onCreate and saves into in
     * saveState.
     */
    public static final String PREFS_NAME = "Oskarek.prefs";

    // spinner position -> message type and back
    private static final int[] INDEX2TYPE = new int[10];
    /**
     * INDEX2TYPE turns a via-spinner position into the stored message type and TYPE2INDEX does the
     * reverse, so both must be edited together: position 7 gives type 1 and type 1 gives position
     * 7. Position 0 and every unlisted type map to 0.
     */
    private static final int[] TYPE2INDEX = new int[22];
    static
    {
        INDEX2TYPE[1] = 2;
        INDEX2TYPE[2] = 3;
        INDEX2TYPE[3] = 5;
        INDEX2TYPE[4] = 6;
        INDEX2TYPE[5] = 7;
        INDEX2TYPE[6] = 8;
        INDEX2TYPE[7] = 1;
        INDEX2TYPE[8] = 20;
        INDEX2TYPE[9] = 21;

        TYPE2INDEX[1] = 7;
        TYPE2INDEX[2] = 1;
        TYPE2INDEX[3] = 2;
        TYPE2INDEX[5] = 3;
        TYPE2INDEX[6] = 4;
        TYPE2INDEX[7] = 5;
        TYPE2INDEX[8] = 6;
        TYPE2INDEX[20] = 8;
        TYPE2INDEX[21] = 9;
    }
    
    // Class

    public static ListMessages instance;
    /**
     * Adapter over Data.listMessages, rebuilt by setAdapter; the remove and mark helpers call
     * notifyDataSetChanged on it after changing the data.
     */
    public static ArrayAdapter<Data.Message> adapter;
    /**
     * Static, so the chosen composer layout outlives this activity instance and is applied again
     * in onCreate.
     */
    public static boolean minimized;
    
    // Private

    private static View view;
    /**
     * Receiver for the sent-SMS broadcast, taken from CommDialogs and registered only between
     * onStart and onStop.
     */
    private static BroadcastReceiver smsStateReceiver;

    private ImageButton buttonMinimize;
    private ImageButton buttonMaximize;
    private ImageButton buttonClear;
    private ImageButton buttonSmiles;
    private ImageButton buttonShrink;
    private ImageButton buttonVoice;
    private Spinner spinnerVia;
    private LinearLayout layoutContact;
    private LinearLayout layoutMinimized;
    private LinearLayout layoutMaximized;
    private Button buttonSendMinimized;
    private Button buttonSendMaximized;
    private EditText editMsgMinimized;
    private EditText editMsgMaximized;
    private TextView viewCharsMinimized;
    private TextView viewCharsMaximized;
    /**
     * Points at whichever of the two editors is visible; drafts, smileys, voice input, clearing
     * and saveState all read or write through it.
     */
    private EditText editMsg;
    /**
     * Set when opening the screen marked the conversation read; on Back it triggers a refresh of
     * the conversations list. A later remove, mark or update clears it, because those already
     * refresh that list.
     */
    private boolean convChanged; // marked as read
    /**
     * Id of the draft being edited, or 0 when none; a positive id makes Back update or delete that
     * draft instead of adding a new one, and makes Send delete it.
     */
    private long draftId;
    
    // Class - extern access

    public static ListView list = null;
    /**
     * Conversation and contact to show, plus the conversation's position used to mark it read;
     * onCreate reads them, so they must be set before it runs.
     */
    public static Data.Conversation conversation;
    public static Data.Contact contact;
    public static int indexConversation;
    
    // ***********************************************************
    // overriden

    @Override
    public void onStop()
    {
        android.util.Log.d(TAG, "onStop()...");

        // Paired with the registration in onStart, so the receiver is registered only while the
        // activity is started.
        unregisterReceiver(smsStateReceiver);
        
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        android.util.Log.d(TAG, "onDestroy()...");

        // Clears the reference set in onCreate so CommDialogs no longer points at this finished
        // activity.
        CommDialogs.ACTIVE_INSTANCE = null;
        
        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        android.util.Log.d(TAG, "onStart()...");

        super.onStart();
        
        // Fetched on every start and kept in the static field that onStop unregisters.
        smsStateReceiver = CommDialogs.getInstance().getSmsStateReceiver();
        registerReceiver(smsStateReceiver, new IntentFilter(CommDialogs.ACTION_SMS_SENT));
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
        // Published so other classes reach the live activity through instance and
        // CommDialogs.ACTIVE_INSTANCE; onDestroy clears the latter.
        CommDialogs.ACTIVE_INSTANCE = this;

        SharedPreferences settings = getSharedPreferences(ListMessages.PREFS_NAME, MODE_PRIVATE);
        // Loads the saved type, destination and message text into Store; Store.typ preselects the
        // spinner further down.
        Store.load(settings);
            
        // Inflated by hand and kept in the static view so setViewContact can look up the header
        // views, which is why this must run before setViewContact.
        view = getLayoutInflater().inflate(R.layout.list_messages, null, false);
        list = (ListView)view.findViewById(R.id.ListView_messages);

        setContentView(view);

        // A long press on a message opens the menu built in onCreateContextMenu.
        this.registerForContextMenu(list);

        // ------------
        
        this.setViewContact(contact);

        if (conversation != null)
        {
            this.setAdapter();
            // An unread conversation is marked read in memory by its position and in the database
            // by the thread id of its last message; convChanged makes Back refresh the
            // conversations list.
            if (conversation.unread_count > 0)
            {
                Data.getInstance().markConversation(indexConversation, true);
                convChanged = true;
                Data.getInstance().runThreadDbMarkMessages(conversation.last_message.thread_id);
            }
        }

        layoutContact = (LinearLayout)findViewById(R.id.LinearLayout_contact);
        buttonMinimize = (ImageButton)findViewById(R.id.ImageButton_minimize);
        buttonMaximize = (ImageButton)findViewById(R.id.ImageButton_maximize);
        buttonClear = (ImageButton)findViewById(R.id.imageButton_clear);
        buttonSmiles = (ImageButton)findViewById(R.id.imageButton_smiles);
        buttonShrink = (ImageButton)findViewById(R.id.imageButton_shrink);
        buttonVoice = (ImageButton)findViewById(R.id.imageButton_voice);
        editMsgMinimized = (EditText)findViewById(R.id.editText_msgMinimized);
        editMsgMaximized = (EditText)findViewById(R.id.editText_msgMaximized);
        viewCharsMinimized = (TextView)findViewById(R.id.textView_charsMinimized);
        viewCharsMaximized = (TextView)findViewById(R.id.textView_charsMaximized);
        layoutMinimized = (LinearLayout)findViewById(R.id.LinearLayout_sendMinimized);
        layoutMaximized = (LinearLayout)findViewById(R.id.LinearLayout_sendMaximized);
        spinnerVia = (Spinner)findViewById(R.id.spinner_via);
        buttonSendMinimized = (Button)findViewById(R.id.button_sendMinimized);
        buttonSendMaximized = (Button)findViewById(R.id.button_sendMaximized);

        buttonSendMinimized.setOnClickListener(this);
        buttonSendMaximized.setOnClickListener(this);
        buttonMinimize.setOnClickListener(this);
        buttonMaximize.setOnClickListener(this);
        buttonClear.setOnClickListener(this);
        buttonSmiles.setOnClickListener(this);
        buttonShrink.setOnClickListener(this);
        buttonVoice.setOnClickListener(this);
        layoutContact.setOnClickListener(this);
        
        editMsgMinimized.addTextChangedListener(this);
        editMsgMaximized.addTextChangedListener(this);

        spinnerVia.setOnItemSelectedListener(this);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.via, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerVia.setAdapter(adapter);
        // Preselects the entry for the saved type, e.g. Store.typ 5 selects position 3.
        spinnerVia.setSelection(TYPE2INDEX[Store.typ]);

        // Only one composer is shown, and editMsg follows it so every later edit reaches the
        // visible field.
        if (minimized)
        {
            layoutMinimized.setVisibility(View.VISIBLE);
            layoutMaximized.setVisibility(View.GONE);
            editMsg = editMsgMinimized;
        }
        else
        {
            layoutMinimized.setVisibility(View.GONE);
            layoutMaximized.setVisibility(View.VISIBLE);
            editMsg = editMsgMaximized;
        }
        
        // Both editors are handed over to CommDialogs, whose startCommunication is called from
        // onClick when sending.
        CommDialogs.getInstance().setTextViewsMessage(editMsgMaximized, editMsgMinimized);

        // Runs before the voice button can be pressed; onClick then reads Utils.voiceRecognizer to
        // choose between recognition and the error dialog.
        Utils.initVoiceRecognizer(this);

        // Binds the about dialog to ID_DIALOG_ABOUT before the options menu can show it.
        DialogAbout.getInstance().init(ID_DIALOG_ABOUT, this);
        
        list.setOnItemClickListener(this);
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        android.util.Log.d(TAG, "onCreateDialog(" + id + ")");
        
        Dialog dialog;
            
        // showDialog calls this only the first time an id is shown and then reuses the dialog
        // until removeDialog, which is why the smiley and voice dialogs remove themselves so they
        // are rebuilt on the next opening.
        switch (id)
        {
        case ID_DIALOG_SMILES:
            dialog = this.createDialogSmiles();
            break;
        case ID_DIALOG_VOICE:
            dialog = this.createDialogRecognizer();
            break;
        case ID_DIALOG_SEARCH:
            dialog = DialogSearch.getInstance().createDialog();
            break;
        case ID_DIALOG_ABOUT:
            dialog = DialogAbout.getInstance().createDialog();
            break;
        default:
            dialog = CommDialogs.getInstance().createDialog(id);
            break;
        }
        
        return dialog;
    }

    private AlertDialog createDialogRecognizer()
    {
        String message = "Podpora rozpoznávání mluveného textu nebyla nalezena.";
        // The hint depends on the platform version: before Eclair it asks for a newer Android,
        // otherwise it asks to install a voice search app.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)
            message += " Je vyžadován Android 2.1 nebo vyšší.";
        else
            message += " Nainstalujte aplikaci 'Hlasové vyhledávání' z Android Marketu.";
            
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Chyba");
        // OK removes the dialog rather than just closing it, so it is built again on the next
        // showDialog.
        builder.setPositiveButton("OK", this.listenerRecognizerOK);
        builder.setMessage(message);

        return builder.create();
    }
        
    private Dialog createDialogSmiles()
    {
        View view = this.getLayoutInflater().inflate(R.layout.smiles, null, false);
            
        // Filled in the same order as SmileyParser.mSmileyTexts, because listenerSmile inserts the
        // text at the pressed button's index; a new smiley needs both a button here and a text at
        // the same index.
        buttonSmiley[0] = (ImageButton)view.findViewById(R.id.imageButton_happy);
        buttonSmiley[1] = (ImageButton)view.findViewById(R.id.imageButton_wink);
        buttonSmiley[2] = (ImageButton)view.findViewById(R.id.imageButton_sad);
        buttonSmiley[3] = (ImageButton)view.findViewById(R.id.imageButton_surprise);
        buttonSmiley[4] = (ImageButton)view.findViewById(R.id.imageButton_very_happy);
        buttonSmiley[5] = (ImageButton)view.findViewById(R.id.imageButton_tougue_out);
        buttonSmiley[6] = (ImageButton)view.findViewById(R.id.imageButton_angry);
        buttonSmiley[7] = (ImageButton)view.findViewById(R.id.imageButton_squiggle_mouth);
        buttonSmiley[8] = (ImageButton)view.findViewById(R.id.imageButton_embarassed);
        buttonSmiley[9] = (ImageButton)view.findViewById(R.id.imageButton_sunglasses);
        buttonSmiley[10] = (ImageButton)view.findViewById(R.id.imageButton_crying_face);
        buttonSmiley[11] = (ImageButton)view.findViewById(R.id.imageButton_kiss);
        buttonSmiley[12] = (ImageButton)view.findViewById(R.id.imageButton_devious);
        buttonSmiley[13] = (ImageButton)view.findViewById(R.id.imageButton_innocent);
        buttonSmiley[14] = (ImageButton)view.findViewById(R.id.imageButton_skeptical);
        buttonSmiley[15] = (ImageButton)view.findViewById(R.id.imageButton_indifferent);
        buttonSmiley[16] = (ImageButton)view.findViewById(R.id.imageButton_nerd);
        buttonSmiley[17] = (ImageButton)view.findViewById(R.id.imageButton_love);
        buttonSmiley[18] = (ImageButton)view.findViewById(R.id.imageButton_rose);
        buttonSmiley[19] = (ImageButton)view.findViewById(R.id.imageButton_dead);
        buttonSmiley[20] = (ImageButton)view.findViewById(R.id.imageButton_secret);
        buttonSmiley[21] = (ImageButton)view.findViewById(R.id.imageButton_drunk);
        buttonSmiley[22] = (ImageButton)view.findViewById(R.id.imageButton_mohawk);
        buttonSmiley[23] = (ImageButton)view.findViewById(R.id.imageButton_yelling);
        buttonSmiley[24] = (ImageButton)view.findViewById(R.id.imageButton_money_mouth);
        buttonSmiley[25] = (ImageButton)view.findViewById(R.id.imageButton_wtf);
        buttonSmiley[26] = (ImageButton)view.findViewById(R.id.imageButton_foot_in_mouth);
            
        for(int i = 0; i < buttonSmiley.length; i++)
            buttonSmiley[i].setOnClickListener(this.listenerSmile);

        // A translucent theme without title bar, so only the smiley grid shows.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Translucent_NoTitleBar));
        builder.setView(view);

        return builder.create();
    }

    @Override    
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed;
        
        switch (item.getItemId())
        {
        case R.id.about:
            showDialog(ID_DIALOG_ABOUT);
            consumed = true;
            break;
        case R.id.settings:
            Intent intent = new Intent(this, Settings.class);
            startActivity(intent);
            consumed = true;
            break;
        case R.id.search:
            // Search is initialised with the current message list each time, before its dialog is
            // shown.
            DialogSearch.getInstance().init(ID_DIALOG_SEARCH, this, Data.listMessages);
            showDialog(ID_DIALOG_SEARCH);
            consumed = true;
            break;

        default:
            // We did not consume the menu selection so we will pass it to a different function
            consumed = super.onOptionsItemSelected(item);
            break;
        }
        
        return consumed;
    }

    /**
     * Stores the contact in the static field and fills the header; a null contact or one with an
     * empty display_name shows the default photo and a prompt to pick a recipient.
     */
    public void setViewContact(Data.Contact contact)
    {
        ListMessages.contact = contact;

        ImageView viewPhoto = (ImageView)view.findViewById(R.id.ImageView_thumbnail);
        TextView viewName = (TextView)view.findViewById(R.id.TextView_displayName);
        TextView viewAddress = (TextView)view.findViewById(R.id.TextView_address);
            
        if ((contact != null) && (contact.display_name.length() > 0))
        {
            viewPhoto.setImageBitmap(contact.photo);
            viewName.setText(contact.display_name);
            viewAddress.setText(contact.display_number);
        }
        else
        {
            viewPhoto.setImageBitmap(Data.getInstance().photoDefault);
            viewName.setText("Příjemce");
            viewAddress.setText("Vybrat příjemce zprávy...");
        }
    }
    
    public void setAdapter()
    {
        adapter = new ArrayAdapterMessages(this, Data.listMessages);
        list.setAdapter(adapter);
        // Jumps to the last item, so the newest message is in view.
        list.setSelection(Data.listMessages.size() - 1);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is acted on only for the first press, not key repeats. An edited draft is updated,
        // or deleted when its text is now empty; otherwise non-empty text is stored as a new draft
        // (type 3) if a contact is chosen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            String body = editMsg.getText().toString();

            if (draftId > 0)
            {
                if (body.length() > 0)
                    this.updateMessage(draftId, contact.number, body);
                else
                    this.removeMessage(draftId);
            }
            else
            {
                if ((body.length() > 0) && (contact != null))
                    this.addMessage(contact.number, body, 3); // draft
            }
            
            if (convChanged) // redisplay ListConversations
                ListConversations.adapter.notifyDataSetChanged();

            // The static state is cleared so the next opening does not start with the old list,
            // contact or draft.
            list = null;
            contact = null;
            draftId = 0;

            finish();
        }

        // The key still goes to the superclass after finish().
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Menu item ids carry the action: 0 removes, 1 marks unread, 2 edits a draft, matching the
        // cases in onContextItemSelected.
        int index = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
        Data.Message msg = Data.listMessages.get(index);

        if (msg.type == 3) // draft
        {
            menu.add(0, 0, 0, "Odstranit koncept");
            menu.add(0, 2, 0, "Editovat koncept");
        }
        else
            menu.add(0, 0, 0, "Odstranit zprávu");
        
        // mark true counts as read here, since this item passes false to markMessage; only
        // received messages offer it.
        if (msg.mark && (msg.type == 1)) // received
            menu.add(0, 1, 0, "Označit jako nepřečtenou");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int index = info.position;
        
        boolean consumed;

        switch (item.getItemId())
        {
        case 0:
            // index is an int list position, so the position-based overload runs.
            this.removeMessage(index);
            consumed = true;
            break;
        case 1:
            this.markMessage(index, false);
            consumed = true;
            break;
        case 2:
            this.editMessage(index);
            consumed = true;
            break;
        default:
            // We did not consume the menu selection so we will pass it to a different function
            consumed = super.onContextItemSelected(item);
            break;
        }
        
        return consumed;
    }
    
    private void removeMessage(int index)
    {
        // The id is taken before removal, because the entry is gone from the list afterwards;
        // memory and both lists change first, then the database row is deleted by id.
        long id = Data.listMessages.get(index).id;
        Data.getInstance().removeMessage(index);
        adapter.notifyDataSetChanged();
        ListConversations.adapter.notifyDataSetChanged();
        Data.getInstance().runThreadDbRemoveMessage(id);
        convChanged = false;
    }

    // for drafts   
    private void removeMessage(long id)
    {
        // A draft found in the shown conversation goes through the position-based removal;
        // otherwise only the data, the conversations list and the database are updated.
        int index = Data.getInstance().getMessageIndexOfConversation(id);
        if (index >= 0)
            this.removeMessage(index);
        else
        {
            Data.getInstance().removeMessage(id);
            ListConversations.adapter.notifyDataSetChanged();
            Data.getInstance().runThreadDbRemoveMessage(id);
            convChanged = false;
        }
    }

    
    private void markMessage(int index, boolean mark)
    {
        // Memory and both lists change first, then the mark is written to the database by the
        // message id.
        Data.getInstance().markMessage(index, mark);
        adapter.notifyDataSetChanged();
        ListConversations.adapter.notifyDataSetChanged();

        long id = Data.listMessages.get(index).id;
        Data.getInstance().runThreadDbMarkMessage(id, mark);
        convChanged = false;
    }

    private void updateMessage(long id, String address, String body)
    {
        // Looks the draft up among all messages rather than the conversation and leaves the
        // message list unrefreshed, since the only caller is Back, which closes the screen.
        int index = Data.getInstance().getMessageIndexOfAllMessages(id);
        Data.getInstance().updateMessage(index, address, body);
        ListConversations.adapter.notifyDataSetChanged();
        
        Data.getInstance().runThreadDbUpdateMessage(id, address, body);
        convChanged = false;
    }
    
    private void addMessage(String address, String body, int type)
    {
        // Writes the new message through Data only; no list or adapter is refreshed here.
        Data.getInstance().dbAddMessage(address, body, type);
    }

    private void editMessage(int index)
    {
        String body = Data.listMessages.get(index).body;
        // Reset to 0 so that, when the draft holds smileys, onTextChanged sees a changed count and
        // renders them as images.
        smilesCount = 0;
        editMsg.setText(body);
        // Remembering the id makes Back update or delete this draft and Send delete it.
        draftId = Data.listMessages.get(index).id;
    }
    
    private void saveState()
    {
        // Turns the spinner position back into a type, e.g. position 8 stores type 20; with no
        // contact the destination is saved empty.
        Store.typ = INDEX2TYPE[(int)spinnerVia.getSelectedItemId()];
        Store.dst = (contact != null) ? contact.number : "";
        Store.msg = editMsg.getText().toString();

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        Store.save(settings);
    }

    /**
     * Number of smileys in the editor text at the last render; onTextChanged compares it with
     * SmileyParser.count to decide whether to re-set the text.
     */
    int smilesCount;
    boolean block = false; // set while the text is replaced, to skip the nested change events

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Skips the nested call that setText below causes, which would otherwise recount and
        // render again.
        if (block == false)
        {
            // Both counters are set whichever editor is visible, so switching layouts already
            // shows the current count.
            int l = s.length();
            viewCharsMinimized.setText(Utils.getCounterAsText(l));
            viewCharsMaximized.setText(Utils.getCounterAsText(l));
        
            // The caret is read before the text is replaced, because setText moves it, and is
            // clamped below in case the spanned text is shorter.
            int pos = editMsg.getSelectionStart();
            // SmileyParser.count is read right after this call, so it is taken as the smiley count
            // of this text.
            CharSequence str = SmileyParser.getInstance().addSmileySpans(s);
            
            // re-set the text only when the number of smileys has changed
            if (SmileyParser.count != smilesCount) 
            {
                // Example: typing a second smiley raises the count from 1 to 2, so the text is
                // replaced by its spanned form; ordinary letters leave the count alone and the
                // text untouched.
                block = true;
                smilesCount = SmileyParser.count;
                editMsg.setText(str);
                if (pos > str.length())
                    pos = str.length();
                editMsg.setSelection(pos);
                block = false;
            }
        }
    }

    
    @Override
    public void afterTextChanged(Editable s)
    {
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
    }
    

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Only a tap on a draft does anything: it loads that draft into the editor.
        if (Data.listMessages.get(position).type == 3) // draft
        {
            this.editMessage(position);
        }
    }

    @Override
    public void onClick(View button)
    {
        if ((button == buttonSendMinimized) || (button == buttonSendMaximized))
        {
            // The draft being edited is deleted, because its text is sent now; resetting draftId
            // keeps a later Back from acting on it.
            if (draftId > 0)
            {
                this.removeMessage(draftId);
                draftId = 0;
            }

            // Spinner type, number and text go to Store and the preferences before CommDialogs
            // starts the sending.
            this.saveState();
            CommDialogs.getInstance().startCommunication();
        }
        
        if (button == buttonMaximize)
        {
            // Switching layouts copies text and caret from the editor being hidden into the one
            // being shown, then repoints editMsg to it.
            minimized = false;
            editMsgMaximized.setText(editMsg.getText());
            editMsgMaximized.setSelection(editMsg.getSelectionStart());
            layoutMinimized.setVisibility(View.GONE);
            layoutMaximized.setVisibility(View.VISIBLE);
            editMsg = editMsgMaximized;
        }
        
        else if (button == buttonMinimize)
        {
            minimized = true;
            editMsgMinimized.setText(editMsg.getText());
            editMsgMinimized.setSelection(editMsg.getSelectionStart());
            layoutMaximized.setVisibility(View.GONE);
            layoutMinimized.setVisibility(View.VISIBLE);
            editMsg = editMsgMinimized;
        }

        else if (button == layoutContact)
        {
            // Contacts are loaded before the picker activity opens.
            Data.getInstance().getContacts();
            Intent intent = new Intent(this, TabContacts.class);
            startActivity(intent);
        }
        
        else if (button == buttonClear)
        {
            editMsg.setText("");
        }

        else if (button == buttonSmiles)
        {
            this.showDialog(ID_DIALOG_SMILES);
        }

        else if (button == buttonShrink)
        {
            smilesCount = 0; // smajliky se po zkraceni zobrazi znovu jako obrazky
            Utils.shrink(editMsg);
        }

        else if (button == buttonVoice)
        {
            // Falls back to the error dialog when no recognizer was found at start-up.
            if (Utils.voiceRecognizer == false)
            {
                this.showDialog(ID_DIALOG_VOICE); 
            }
            else
            {
                Utils.startVoiceRecognitionActivity(REQUEST_VOICE_RECOGNITION);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // rozpoznany text se pripoji ke zprave na novem radku
        if ((requestCode == REQUEST_VOICE_RECOGNITION) && (resultCode == RESULT_OK))
        {
            // Example: text abc and result hello give abc, a line break, then hello; an empty
            // editor gets only the result.
            String text = editMsg.getText().toString();
            if (text.length() > 0)
                text += "\n";
            editMsg.setText(text + Utils.getVoiceRecognitionResult(data));
        }
    }

    DialogInterface.OnClickListener listenerRecognizerOK = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int id)
        {
            removeDialog(ID_DIALOG_VOICE);
        }
    };
    
    /**
     * One slot per smiley text; createDialogSmiles fills it each time the dialog is built.
     */
    ImageButton[] buttonSmiley = new ImageButton[SmileyParser.mSmileyTexts.length];
    
    View.OnClickListener listenerSmile = new View.OnClickListener()
    {

        @Override
        public void onClick(View button)
        {
            // Removed first, so the next opening inflates a fresh layout and fills buttonSmiley
            // again.
            removeDialog(ID_DIALOG_SMILES);
            
            int index;
            // The pressed button's position in buttonSmiley selects the smiley text.
            for (index = 0; index < buttonSmiley.length; index++)
                if (button == buttonSmiley[index])
                    break;

            String smiley = SmileyParser.mSmileyTexts[index];
            
            // The text is inserted at the caret, the whole message is rendered again with spans,
            // and the caret is put after the insert, e.g. a 2-character smiley at caret 3 leaves
            // it at 5.
            int pos = editMsg.getSelectionStart();
            String msg = editMsg.getText().toString();
            String str = msg.substring(0, pos) + smiley + msg.substring(pos);

            CharSequence str2 = SmileyParser.getInstance().addSmileySpans(str);

            editMsg.setText(str2);
            editMsg.setSelection(pos + smiley.length());
        }
        
    };
}
