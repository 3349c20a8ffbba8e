package com.jallevex.kgs_jpn.bmsmonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per non-empty phone number of a contact, so a contact with three numbers gives three
 * rows that share the same item.
 */
public class PhonePickup {
    public String userName;
    public String label;
    public String phoneNumber;

    /**
     * Shared by all rows of one contact. indexOfFirstPickup compares it by identity.
     */
    public ContactItem item;

    public PhonePickup(String userName,String label,String phoneNumber,ContactItem item){
        this.userName = userName;
        this.label = label;
        this.phoneNumber = phoneNumber;

        this.item = item;
    }

    /**
     * A row matches if the keyword occurs in the display name or in that number, case-sensitive.
     * A null keyword matches every row. entryList, if given, is cleared and filled in step with
     * the result.
     */
    public static List<PhonePickup> makeList(ContactInfo contactInfo,List<String> entryList,String keyword){
        if (entryList != null) {
            entryList.clear();
        }

        List<PhonePickup>phoneList = new ArrayList<PhonePickup>();

        int maxCount =  contactInfo.size();

        for (int i = 0; i < maxCount; ++i) {
            ContactItem item = contactInfo.get(i);

            String userName = item.displayName;

            boolean fFindName = false;
            if (keyword != null) {
                // The name is tested once per contact and applies to each of its numbers.
                int nameIndex = userName.indexOf(keyword);
                fFindName = (nameIndex >= 0);
            }

            int maxPhoneCount = item.phoneNumbers.size();

            for (int phoneIndex = 0; phoneIndex < maxPhoneCount; ++phoneIndex) {
                String label = item.phoneNumbers.get(phoneIndex).label;
                String phoneNumber = item.phoneNumbers.get(phoneIndex).number;

                // Numbers that are null or empty are always skipped, even with no keyword.
                if (phoneNumber != null && phoneNumber.length() > 0) {
                    if (keyword != null) {
                        // A name match keeps every non-empty number of the contact. For example,
                        // keyword "Ann" on a contact named "Anna" with two numbers gives two rows.
                        boolean fFind = (phoneNumber.indexOf(keyword) >= 0) || fFindName;
                        if (!fFind) {
                            continue;
                        }
                    }

                    PhonePickup phonePickData = new PhonePickup(userName, label, phoneNumber, item);
                    phoneList.add(phonePickData);

                    if (entryList != null) {
                        // Added in step with phoneList, so index i in entryList is the same row as
                        // index i in phoneList.
                        String entryName = String.format("%s\t%s\t%s", userName, label, phoneNumber);
                        entryList.add(entryName);
                    }
                }
            }
        }

        return phoneList;
    }

    /**
     * This compares by reference and returns the first row of the contact, or -1 if it has none.
     */
    public static int indexOfFirstPickup(List<PhonePickup> phoneList,ContactItem item ) {
        for (int i = 0; i < phoneList.size(); ++i) {
            PhonePickup phonePic = phoneList.get(i);

            if (phonePic.item == item) {
                return i;
            }
        }

        return -1;
    }
}
