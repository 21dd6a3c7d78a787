/*
 * Implements contact access through ContactsContract. The picker asks for phone-type rows, and the
 * URI it returns is queried either for a number or for a display name. The reverse lookup matches
 * numbers by suffix across the Data table. Each method closes its cursor and returns null when the
 * query yields no cursor or no usable row.
 */
package cz.calnora;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactAccessorNewApi extends ContactAccessor {
    
    @Override
    public Intent getContactPickerIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Limiting the picker to the phone content type makes the result URI name one phone data
        // row rather than a whole contact.
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        return intent;
    }
  
    @Override
    public String getContactPhone(Intent data, Activity activity) {
        String phone = null;
        Uri contactData = data.getData();
        ContentResolver contentResolver = activity.getContentResolver();
        Cursor c = contentResolver.query(contactData, null, null, null, null);
        if (c != null) {
            // The scan skips rows that lack a NUMBER column or hold a null in it, so the first
            // non-null number wins.
            while (c.moveToNext()) {
                int index = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                if (index == -1) continue;
                phone = c.getString(index);
                if (phone != null)  // can be more phones, take first
                    break;
            }
            // The cursor is closed whether the loop broke early or ran out of rows.
            c.close();
        }
        return phone;
    }

    @Override
    public String getContactName(Intent data, Activity activity) {
        String name = null;
        Uri contactData = data.getData();
        Cursor c =  activity.getContentResolver().query(contactData, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int index = c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                // If the queried row has no column by this name, the result stays null and nothing
                // is thrown.
                if (index != -1)
                    name = c.getString(index);
            }
            c.close();
        }
        return name;
    }

    @Override
    public String contactNameByPhone(String filterNumber, Activity activity) {
        String name = null;
        // The leading "%" makes LIKE match any stored number that ends in filterNumber, so
        // "123456789" matches "+420123456789". DISPLAY_NAME comes first in the projection, which
        // is why getString(0) reads the name. No sort order is given, so when several numbers
        // match, the provider decides which name comes back.
        Cursor c = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
            new String[] { ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER }, 
            ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?", 
            new String[] { "%" + filterNumber }, null);
        if (c != null) {
            if (c.moveToFirst())
                name = c.getString(0);
            c.close();
        }
        return name;
    }

}
