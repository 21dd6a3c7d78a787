/*
 * Performs the same contact operations through the deprecated Contacts provider, which the factory
 * picks for API levels below Eclair. The picker lists Contacts.Phones rows directly. The phone
 * query sorts primary numbers first, and the reverse lookup uses the same suffix match as the
 * newer implementation. Each cursor is closed, and null is returned when nothing is found.
 */
package cz.calnora;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

/**
 * Every member relies on the deprecated Contacts classes, so the warnings are suppressed for the
 * whole class.
 */
@SuppressWarnings("deprecation")
public class ContactAccessorOldApi extends ContactAccessor {

    @Override
    public Intent getContactPickerIntent() {
        return new Intent(Intent.ACTION_PICK, Contacts.Phones.CONTENT_URI);
    }
  
    @Override
    public String getContactPhone(Intent data, Activity activity) {
        String phone = null;
        Uri contactData = data.getData();
        ContentResolver contentResolver = activity.getContentResolver(); 
        // Sorting by "isprimary DESC" puts the primary number in the first row, which moveToFirst
        // then reads.
        Cursor c = contentResolver.query(contactData, new String[] {Contacts.Phones.NUMBER}, null, null, "isprimary DESC");
        if (c != null) {
            if (c.moveToFirst())  // takes first phone (primary)
                phone = c.getString(0);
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
                // Unlike the newer implementation, a missing NAME column throws
                // IllegalArgumentException instead of yielding null.
                name = c.getString(c.getColumnIndexOrThrow(Contacts.People.NAME));
            }
            c.close();
        }
        return name;
    }    

    @Override
    public String contactNameByPhone(String filterNumber, Activity activity) {
        String name = null;
        // The "%" prefix gives a suffix match on the stored number, and DISPLAY_NAME is first in
        // the projection so that column 0 is the name.
        Cursor c = activity.getContentResolver().query(Contacts.Phones.CONTENT_URI, 
            new String[] { Contacts.People.DISPLAY_NAME, Contacts.Phones.NUMBER }, 
            Contacts.Phones.NUMBER + " LIKE ?", 
            new String[] { "%" + filterNumber }, null);
        if (c != null) {
            if (c.moveToFirst())
                name = c.getString(0);
            c.close();
        }
        return name;
    }

}
