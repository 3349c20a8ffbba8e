/*
 * Mirrors the device address book into app-side objects and writes those objects back through the
 * contacts provider. importContactsTable reads every aggregate contact into ContactItem objects
 * carrying a raw contact id. That id is the key that updateContact and deleteContact use to reach
 * the same rows, and insertContact fills it in for a new contact. updateContact reconciles phone
 * and email rows by comparing existing values with the wanted list, while insertEmailContact and
 * insertPhoneContact attach a single value to a contact found by display name. The only shared
 * state is the Context, which supplies the resolver, the resources for type labels and the
 * PhoneTypes and EmailTypes helpers.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class ContactNoteUtil {
    /**
     * Source of the ContentResolver, of the Resources used for phone and email type labels, and of
     * the context passed to PhoneTypes and EmailTypes.
     */
    Context m_context;

    public ContactNoteUtil(Context context) {
        m_context = context;
    }

    /**
     * Builds one ContactItem per aggregate contact and hands each to info.add. For each contact it
     * runs three more queries, for the name row, the phones and the emails, so the cost grows with
     * the number of contacts.
     */
    public void importContactsTable(ContactInfo info) {
        ContentResolver contentResolver = m_context.getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null,null,null);

        if (cursor == null)
            return;

        // Rewinding to before the first row lets the moveToNext loop visit row zero as its first
        // pass.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            // NAME_RAW_CONTACT_ID is the raw contact that supplies the aggregate's display name.
            // This is the id that updateContact and deleteContact later match against
            // Data.RAW_CONTACT_ID.
            String rawContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.NAME_RAW_CONTACT_ID));


            String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            // These defaults remain only when no StructuredName row exists. A present row can
            // still yield null columns, which are normalised to empty strings further down.
            String familyName = "";
            String phoneticFamilyName = "";
            String givenName = "";
            String phoneticGivenName = "";

            // Only StructuredName rows of the contact come back here, and only the first row is
            // read.
            Cursor curName = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                    ContactsContract.Data.CONTACT_ID + " = ? and " + ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);

            if (curName != null) {
                if (curName.moveToFirst()) {
                    familyName = curName.getString(curName.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                    phoneticFamilyName = curName.getString(curName.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME));
                    givenName = curName.getString(curName.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                    phoneticGivenName = curName.getString(curName.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME));
                }
                curName.close();
            }

            List<PhoneInfo> phoneNumbers = new ArrayList<>();
            List<EmailInfo> emailAddresses = new ArrayList<>();
            // Phones are selected by the aggregate CONTACT_ID, so numbers from every raw contact
            // joined into this contact are gathered, even though the item records only one raw
            // contact id.
            Cursor curTel = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
            if (curTel != null) {
                curTel.moveToPosition(-1);
                while (curTel.moveToNext()) {
                    PhoneInfo phoneInfo = new PhoneInfo();
                    phoneInfo.number = curTel.getString(curTel.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    phoneInfo.type = curTel.getInt(curTel.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    phoneInfo.label = curTel.getString(curTel.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));

                    // getTypeLabel returns the stored custom label for TYPE_CUSTOM and otherwise
                    // the localized name of the type. The label held in PhoneInfo is therefore
                    // display text rather than the raw column.
                    phoneInfo.label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(m_context.getResources(), phoneInfo.type, phoneInfo.label).toString();
                    phoneNumbers.add(phoneInfo);
                }
                curTel.close();
            }

            Cursor curAdd = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
            if (curAdd != null) {
                curAdd.moveToPosition(-1);
                while (curAdd.moveToNext()) {

                    EmailInfo emailInfo = new EmailInfo();
                    emailInfo.address = curAdd.getString(curAdd.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                    emailInfo.type = curAdd.getInt(curAdd.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                    emailInfo.label = curAdd.getString(curAdd.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));

                    // Same resolution as for phones: a custom label is kept, and any other type
                    // becomes its localized name.
                    emailInfo.label = ContactsContract.CommonDataKinds.Email.getTypeLabel(m_context.getResources(), emailInfo.type, emailInfo.label).toString();
                    emailAddresses.add(emailInfo);
                }

                curAdd.close();
            }

            ContactItem item = new ContactItem();
            item.rawContactId = rawContactId;
            // Null columns become empty strings, so callers can use the name fields without null
            // checks. rawContactId is passed through unchanged.
            item.displayName = displayName==null ? "" : displayName;
            item.familyName = familyName==null ? "" : familyName;
            item.phoneticFamilyName = phoneticFamilyName==null ? "" : phoneticFamilyName;
            item.givenName = givenName==null ? "" : givenName;
            item.phoneticGivenName = phoneticGivenName==null ? "" : phoneticGivenName;
            item.phoneNumbers = phoneNumbers;
            item.emailAddresses = emailAddresses;
            info.add(item);
        }

        // The outer cursor is closed only after all per-contact sub-queries have finished with
        // their own cursors.
        cursor.close();
    }

    /**
     * Creates a new raw contact and then adds its name, phone and email rows. The raw contact must
     * exist first, because every data row needs its id. item.rawContactId is overwritten, and
     * phone and email entries whose type is 0 have their type changed in the caller's objects.
     */
    public void insertContact(ContactItem item) {
        ContentResolver contentResolver = m_context.getContentResolver();

        ContentValues contentValues = new ContentValues();
        // Inserting empty values creates a bare raw contact row. parseId takes the numeric id from
        // the end of the returned URI.
        Uri RawContactUri = contentResolver.insert(ContactsContract.RawContacts.CONTENT_URI, contentValues);
        long rawContactId = ContentUris.parseId(RawContactUri);

        contentValues.clear();

        contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        contentValues.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, item.displayName);
        contentValues.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, item.familyName);
        contentValues.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, item.phoneticFamilyName);
        contentValues.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, item.givenName);
        contentValues.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, item.phoneticGivenName);

        Uri DataUri = contentResolver.insert(ContactsContract.Data.CONTENT_URI, contentValues);
        // The raw_contact_id is read back from the new name row and stored as a string in the
        // item, so a later updateContact or deleteContact on this item reaches this contact.
        Cursor c = contentResolver.query(DataUri,new String []{"raw_contact_id"},null,null,null);
        if (c != null) {
            if (c.moveToFirst()) {
                item.rawContactId = c.getString(0);
            }
            c.close();
        }

        PhoneTypes phoneTypes = new PhoneTypes(m_context);
        for (int i = 0; i < item.phoneNumbers.size(); ++i) {
            PhoneInfo phoneInfo = item.phoneNumbers.get(i);
            // A null number would throw here, so entries must carry a non-null number. Empty
            // numbers are skipped rather than written.
            if (phoneInfo.number.length()==0)
                continue;

            // Inserting under the raw contact's data directory supplies RAW_CONTACT_ID from the
            // path, which is why the values below never set it.
            Uri ContentUri = Uri.withAppendedPath(RawContactUri, ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);

            contentValues.clear();
            contentValues.put(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY, 1);
            contentValues.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            contentValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneInfo.number);

            // A type of 0 is treated as unset. For example "09012345678" starts with "090" and
            // becomes TYPE_MOBILE, while "0312345678" matches neither prefix and becomes
            // TYPE_HOME.
            if (phoneInfo.type == 0) {
                if (phoneInfo.number.startsWith("080") || phoneInfo.number.startsWith("090")) {
                    phoneInfo.type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                } else {
                    phoneInfo.type = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
                }
            }

            contentValues.put(ContactsContract.CommonDataKinds.Phone.TYPE, phoneInfo.type);
            // The stored label is whatever PhoneTypes maps the final type to, so it always follows
            // the type chosen above.
            contentValues.put(ContactsContract.CommonDataKinds.Phone.LABEL, phoneTypes.getValueName(phoneInfo.type));
            contentResolver.insert(ContentUri, contentValues);
        }

        EmailTypes emailTypes = new EmailTypes(m_context);
        for (int i = 0; i < item.emailAddresses.size(); ++i) {
            EmailInfo emailInfo = item.emailAddresses.get(i);
            if (emailInfo.address.length()==0)
                continue;

            Uri ContentUri = Uri.withAppendedPath(RawContactUri, ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);

            contentValues.clear();
            contentValues.put(ContactsContract.CommonDataKinds.Email.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            contentValues.put(ContactsContract.CommonDataKinds.Email.ADDRESS, emailInfo.address);

            // An unset email type is always written as TYPE_HOME, with its label taken from
            // EmailTypes.
            if (emailInfo.type == 0) {
                emailInfo.type = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
            }
            contentValues.put(ContactsContract.CommonDataKinds.Email.TYPE, emailInfo.type);
            contentValues.put(ContactsContract.CommonDataKinds.Email.LABEL, emailTypes.getValueName(emailInfo.type));
            contentResolver.insert(ContentUri, contentValues);
        }
    }

    /**
     * Brings the raw contact's name, phones and emails in line with the item. An empty
     * rawContactId makes this a no-op, and a null one throws. Phones and emails each go through
     * the same four steps: split, match, delete, then update or insert.
     */
    public void updateContact(ContactItem item) {
        if (item.rawContactId.length()==0)
            return;

        ContentResolver contentResolver = m_context.getContentResolver();

        Uri uri = ContactsContract.Data.CONTENT_URI;

        ContentValues contentValues = new ContentValues();

        contentValues.clear();
        contentValues.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, item.displayName);
        contentValues.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, item.familyName);
        contentValues.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, item.phoneticFamilyName);
        contentValues.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, item.givenName);
        contentValues.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, item.phoneticGivenName);
        // Only the StructuredName row of this raw contact is changed. If the contact has no such
        // row, nothing is written and no name row is created.
        contentResolver.update(uri, contentValues,
                ContactsContract.Data.MIMETYPE+" = ? and "+ContactsContract.Data.RAW_CONTACT_ID+" = ?",
                new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, item.rawContactId});

        List<String> deletePhones = new ArrayList<>();
        List<String> phones = new ArrayList<>();
        List<PhoneInfo> infoPhones = new ArrayList<>();
        List<PhoneInfo> updatePhones = new ArrayList<>();

        // phones and infoPhones are built in step and stay index-aligned, because every later
        // removal takes the same index from both. Empty numbers are dropped, which means rows
        // holding only those numbers end up deleted.
        for (PhoneInfo info : item.phoneNumbers) {
            if (info.number.length() > 0) {
                phones.add(info.number);
                infoPhones.add(info);
            }
        }

        Cursor curTel = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ?", new String[]{item.rawContactId}, null);
        if (curTel != null) {
            curTel.moveToPosition(-1);
            while (curTel.moveToNext()) {

                String phoneNumber = curTel.getString(curTel.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Matching is exact string equality on the first remaining occurrence. For
                // example, with wanted [A, B] and existing rows A and C: A moves to updatePhones,
                // C's row id is queued for deletion and B is left in infoPhones for insertion.
                // "090-1234" and "0901234" do not match.
                int result = phones.indexOf(phoneNumber);
                if (result >= 0) {
                    phones.remove(result);
                    updatePhones.add(infoPhones.get(result));
                    infoPhones.remove(result);
                } else {
                    // Deletion is by data row id, so a repeat of a wanted number is removed
                    // without touching the row that claimed it.
                    deletePhones.add(curTel.getString(curTel.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)));
                }
            }
            curTel.close();
        }

        // Deletions run before the updates, so a duplicate row carrying a wanted number is already
        // gone when the number-based update selection below runs.
        for (String phone : deletePhones) {
            contentResolver.delete(uri,
                    ContactsContract.Data.MIMETYPE + " = ? and " + ContactsContract.Data.RAW_CONTACT_ID + " = ? and " + ContactsContract.Data._ID + " = ?",
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, item.rawContactId, phone}
            );
        }

        PhoneTypes phoneTypes = new PhoneTypes(m_context);

        // Only the type and label of matched numbers change here. The number itself is identical
        // by construction, and an unset type gets the same prefix default as on insert.
        for (int i = 0; i < updatePhones.size(); ++i) {
            contentValues.clear();
            contentValues.put(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY, 1);
            contentValues.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            contentValues.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, item.rawContactId);

            PhoneInfo phone = updatePhones.get(i);
            contentValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.number);

            if (phone.type == 0) {
                if (phone.number.startsWith("080") || phone.number.startsWith("090")) {
                    phone.type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                } else {
                    phone.type = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
                }
            }

            contentValues.put(ContactsContract.CommonDataKinds.Phone.TYPE, phone.type);
            contentValues.put(ContactsContract.CommonDataKinds.Phone.LABEL, phoneTypes.getValueName(phone.type));

            // The row is located by its number, not its id, so every remaining phone row of this
            // raw contact with that exact number receives the new values.
            contentResolver.update(uri, contentValues,
                    ContactsContract.Data.MIMETYPE+" = ? and "+ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID+" = ? and "+ContactsContract.CommonDataKinds.Phone.NUMBER+" = ?",
                    new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, item.rawContactId, phone.number});
        }

        // What is left in infoPhones had no existing row with the same number, so each entry
        // becomes a new row.
        for (int i = 0; i < infoPhones.size(); ++i) {
            contentValues.clear();
            contentValues.put(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY, 1);
            contentValues.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            contentValues.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, item.rawContactId);

            PhoneInfo phone = infoPhones.get(i);
            contentValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.number);

            if (phone.type == 0) {
                if (phone.number.startsWith("080") || phone.number.startsWith("090")) {
                    phone.type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                } else {
                    phone.type = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
                }
            }

            contentValues.put(ContactsContract.CommonDataKinds.Phone.TYPE, phone.type);
            contentValues.put(ContactsContract.CommonDataKinds.Phone.LABEL, phoneTypes.getValueName(phone.type));

            // The plain Data URI carries no raw contact, so the RAW_CONTACT_ID put into the values
            // is what ties the new row to this contact.
            contentResolver.insert(uri, contentValues);
        }

        // Emails follow the same split, match, delete, update and insert sequence as phones,
        // matched by exact address.
        List<String> deleteMails = new ArrayList<>();
        List<String> mails = new ArrayList<>();
        List<EmailInfo> infoMails = new ArrayList<>();
        List<EmailInfo> updateMails = new ArrayList<>();

        for (EmailInfo info : item.emailAddresses) {
            if (info.address.length() > 0) {
                mails.add(info.address);
                infoMails.add(info);
            }
        }

        Cursor curMail = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID + " = ?", new String[]{item.rawContactId}, null);
        if (curMail != null) {
            curMail.moveToPosition(-1);
            while (curMail.moveToNext()) {

                String mail = curMail.getString(curMail.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                int result = mails.indexOf(mail);
                if (result >= 0) {
                    mails.remove(result);
                    updateMails.add(infoMails.get(result));
                    infoMails.remove(result);
                } else {
                    deleteMails.add(curMail.getString(curMail.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID)));
                }
            }
            curMail.close();
        }

        for (String mail : deleteMails) {
            contentResolver.delete(uri,
                    ContactsContract.Data.MIMETYPE + " = ? and " + ContactsContract.Data.RAW_CONTACT_ID + " = ? and " + ContactsContract.Data._ID + " = ?",
                    new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, item.rawContactId, mail}
            );
        }

        EmailTypes mailTypes = new EmailTypes(m_context);

        // Matched addresses keep their row and get only type and label rewritten, with 0
        // defaulting to TYPE_HOME.
        for (int i = 0; i < updateMails.size(); ++i) {
            contentValues.clear();
            contentValues.put(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, item.rawContactId);
            contentValues.put(ContactsContract.CommonDataKinds.Email.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);

            EmailInfo mail = updateMails.get(i);
            contentValues.put(ContactsContract.CommonDataKinds.Email.ADDRESS, mail.address);

            if (mail.type == 0) {
                mail.type = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
            }

            contentValues.put(ContactsContract.CommonDataKinds.Email.TYPE, mail.type);
            contentValues.put(ContactsContract.CommonDataKinds.Email.LABEL, mailTypes.getValueName(mail.type));

            contentResolver.update(uri, contentValues,
                    ContactsContract.Data.MIMETYPE+" = ? and "+ContactsContract.Data.RAW_CONTACT_ID+" = ? and "+ContactsContract.CommonDataKinds.Email.ADDRESS+" = ?",
                    new String[] {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, item.rawContactId, mail.address});
        }

        // Addresses with no existing row are inserted through the plain Data URI, so
        // RAW_CONTACT_ID must be in the values.
        for (int i = 0; i < infoMails.size(); ++i) {
            contentValues.clear();
            contentValues.put(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, item.rawContactId);
            contentValues.put(ContactsContract.CommonDataKinds.Email.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);

            EmailInfo mail = infoMails.get(i);
            contentValues.put(ContactsContract.CommonDataKinds.Email.ADDRESS, mail.address);

            if (mail.type == 0) {
                mail.type = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
            }

            contentValues.put(ContactsContract.CommonDataKinds.Email.TYPE, mail.type);
            contentValues.put(ContactsContract.CommonDataKinds.Email.LABEL, mailTypes.getValueName(mail.type));

            contentResolver.insert(uri, contentValues);
        }
    }

    /**
     * Removes the name, phone and email rows of one raw contact and then the raw contact row
     * itself. An id that matches nothing leaves every delete with no effect.
     */
    public void deleteContact(String rawContactId) {
        ContentResolver contentResolver = m_context.getContentResolver();

        contentResolver.delete(ContactsContract.Data.CONTENT_URI,
                ContactsContract.Data.MIMETYPE + " = ? and " + ContactsContract.Data.RAW_CONTACT_ID + " = ?",
                new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, rawContactId});

        contentResolver.delete(ContactsContract.Data.CONTENT_URI,
                ContactsContract.Data.MIMETYPE + " = ? and " + ContactsContract.Data.RAW_CONTACT_ID + " = ?",
                new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, rawContactId});

        contentResolver.delete(ContactsContract.Data.CONTENT_URI,
                ContactsContract.Data.MIMETYPE + " = ? and " + ContactsContract.Data.RAW_CONTACT_ID + " = ?",
                new String[] {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, rawContactId});

        // The raw contact row is deleted last, after its data rows have been removed by explicit
        // selections.
        contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI,
                ContactsContract.RawContacts._ID + " = ?", new String[] {rawContactId});

        // Observers of the raw contacts URI are told to reload, so lists built from
        // importContactsTable can refresh.
        contentResolver.notifyChange(ContactsContract.RawContacts.CONTENT_URI, null);
    }

    /**
     * Both deletes pass no selection, so they ask the provider to remove every data row and every
     * raw contact row this app can reach, data rows first.
     */
    public void clearAllContacts() {
        ContentResolver contentResolver = m_context.getContentResolver();

        contentResolver.delete(ContactsContract.Data.CONTENT_URI, null, null);
        contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null);

        contentResolver.notifyChange(ContactsContract.RawContacts.CONTENT_URI, null);
    }

    /**
     * Returns the display name of the first contact that owns the given email address, or null
     * when there is no match or the query returns no cursor.
     */
    public String getNameByAddress(String address){
        String name = null;

        ContentResolver contentResolver =   m_context.getContentResolver();

        // Uri.encode escapes characters such as "@" and "/" so the address forms a single path
        // segment of the lookup URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,Uri.encode(address));
        String[] projection =   new String[]{
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.DATA1
        };

        Cursor cursor   =   contentResolver.query(uri, projection, null, null, null);

        if (cursor!=null){

            if (cursor.moveToFirst()) {
                // Index 1 is DISPLAY_NAME, because of its position in the projection above.
                // Reordering the projection changes which value is returned.
                name = cursor.getString(1);
            }

            cursor.close();
        }
        return name;
    }


    /**
     * Resolves a phone number to the display name of the first matching contact through the
     * provider's phone lookup, which handles number normalisation. It returns null when nothing
     * matches or no cursor is returned.
     */
    public String getNameByPhoneNumber(String phoneNumber){
        String name = null;

        ContentResolver contentResolver =   m_context.getContentResolver();

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(phoneNumber));
        String[] projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME };

        Cursor cursor   =   contentResolver.query(uri, projection, null, null, null);

        if (cursor==null){
            return null;
        } else {
            if(cursor.moveToFirst()) {
                int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                name = cursor.getString(nameFieldColumnIndex);
            }

            if(cursor!=null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return name;
    }

    /**
     * Adds an email row to the contact whose display name equals name, first creating that contact
     * if none exists. It returns false when either argument is null or empty, or when the address
     * already belongs to a contact of exactly that name. Otherwise it returns true without
     * checking the insert result.
     */
    public boolean insertEmailContact(String name, String address) {
        if (name==null || name.length()==0 || address==null || address.length()==0) {
            return false;
        }

        String nameContact = getNameByAddress(address);
        // The comparison is case-sensitive and exact. For example, an address already held by
        // contact "A" being added for "B" passes this check, and a second row with the same
        // address is added under B.
        if (nameContact!=null&&nameContact.equals(name)) {
            return false;
        }

        ContentResolver contentResolver = m_context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        Uri contactUri = ContactsContract.Data.CONTENT_URI;
        String rawContactId = null;

        // Data rows expose the aggregate display name, so any data row of a contact named exactly
        // name matches, and the first row's raw contact is chosen.
        Cursor c = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[]{name}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                rawContactId = c.getString(c.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
            }
            c.close();
        }


        if (rawContactId==null) {
            contentValues.clear();
            Uri uriRawContact = contentResolver.insert(ContactsContract.RawContacts.CONTENT_URI, contentValues);
            long contactId = ContentUris.parseId(uriRawContact);

            contentValues.clear();
            contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);
            contentValues.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            contentValues.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);

            contentResolver.insert(ContactsContract.Data.CONTENT_URI, contentValues);

            // For a newly created contact the email goes under the raw contact's data directory,
            // so its id comes from the path. An existing contact instead keeps Data.CONTENT_URI
            // and gets RAW_CONTACT_ID put into the values below.
            contactUri = Uri.withAppendedPath(uriRawContact, ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);
        }

        contentValues.clear();
        contentValues.put(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        if (rawContactId!=null) {
            contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        }
        // The type is fixed to TYPE_HOME, and no label is written for this row.
        contentValues.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
        contentValues.put(ContactsContract.CommonDataKinds.Email.ADDRESS, address);

        contentResolver.insert(contactUri, contentValues);

        return true;
    }

    /**
     * Same flow as insertEmailContact for a phone number. The duplicate check uses the provider's
     * phone lookup, and the new row gets a type chosen by prefix.
     */
    public boolean insertPhoneContact(String name, String phoneNumber) {
        if (name==null || name.length()==0 || phoneNumber==null || phoneNumber.length()==0) {
            return false;
        }

        String nameContact = getNameByPhoneNumber(phoneNumber);
        if (nameContact!=null&&nameContact.equals(name)) {
            return false;
        }

        ContentResolver contentResolver = m_context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        Uri contactUri = ContactsContract.Data.CONTENT_URI;
        String rawContactId = null;

        Cursor c = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[]{name}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                rawContactId = c.getString(c.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
            }
            c.close();
        }


        if (rawContactId==null) {
            contentValues.clear();
            Uri uriRawContact = contentResolver.insert(ContactsContract.RawContacts.CONTENT_URI, contentValues);
            long contactId = ContentUris.parseId(uriRawContact);

            contentValues.clear();
            contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);
            contentValues.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            contentValues.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);

            contentResolver.insert(ContactsContract.Data.CONTENT_URI, contentValues);

            contactUri = Uri.withAppendedPath(uriRawContact, ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);
        }

        contentValues.clear();
        contentValues.put(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        if (rawContactId!=null) {
            contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        }

        // For example, "08011112222" stays TYPE_MOBILE, while "0612345678" starts with neither
        // "080" nor "090" and becomes TYPE_HOME. No label is written.
        int phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;

        if (!phoneNumber.startsWith("080") && !phoneNumber.startsWith("090")) {
            phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        }

        contentValues.put(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType);

        contentValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber);

        contentResolver.insert(contactUri, contentValues);

        return true;
    }
}
