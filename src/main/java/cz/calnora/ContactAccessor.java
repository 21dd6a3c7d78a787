/*
 * Chooses a contacts-access implementation by Android API level and caches it in a static field,
 * so later calls share one instance. Callers use it to build a contact-picker intent, read the
 * phone number and name of the picked contact, and look up a name by phone number. The base class
 * filters lookups by number length before handing them to the subclass query.
 */
package cz.calnora;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

public abstract class ContactAccessor {
    /*
    * Factory
    */
    private static ContactAccessor sInstance;

    /**
     * The instance is made on the first call only. Loading the class by its name means only the
     * chosen subclass is ever loaded.
     */
    public static ContactAccessor getInstance() {
        if (sInstance == null) {
            String className;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)
                className = "cz.calnora.ContactAccessorOldApi";
            else
                className = "cz.calnora.ContactAccessorNewApi";
            // Instantiate the ContactAccessor suitable for this API level
            try {
                Class<? extends ContactAccessor> clazz =
                    Class.forName(className).asSubclass(ContactAccessor.class);
                sInstance = clazz.newInstance();
            } catch (Exception e) {
                // Any reflection failure, such as a missing class or no public no-argument
                // constructor, is rethrown as an unchecked exception.
                throw new IllegalStateException(e);
            }
        }
        return sInstance;
    }
    /*
    * Common methods
    */
    public String getContactNameByPhone(String filterNumber, Activity activity) {
        String name = null;
        int len = filterNumber.length();
        // For example, "123456789" (length 9) and "+420123456789" (length 13) are queried. Lengths
        // below 9 and from 10 to 12 return null with no query, and a null filterNumber throws.
        if (len == 9 || len > 12)  // is valid phone number (without +)
            name = contactNameByPhone(filterNumber,activity);
        return name;
    }
    /*
    * Interface
    */
    public abstract Intent getContactPickerIntent();
    public abstract String getContactPhone(Intent data, Activity activity );
    public abstract String getContactName(Intent data, Activity activity);
    public abstract String contactNameByPhone(String filterNumber, Activity activity);

}
