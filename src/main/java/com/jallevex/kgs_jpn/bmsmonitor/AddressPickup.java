/*
 * Flattens contacts into pickup rows, one per non-empty e-mail address. Each row keeps the
 * contact's display name, the address label, the address, and a reference to the ContactItem. Two
 * makeList variants build the rows with different filters and also refill an optional list of
 * tab-separated display strings in the same order. indexOfFirstPickup maps a contact back to its
 * first row.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import java.util.ArrayList;
import java.util.List;

public class AddressPickup {
    public String displayName;
    public String label;
    public String mailAddress;

    /**
     * Every row of one contact refers to the same ContactItem object, which indexOfFirstPickup
     * compares by identity.
     */
    public ContactItem item;

    public AddressPickup(String displayName,String label,String mailAddress,ContactItem item){
        this.displayName = displayName;
        this.label = label;
        this.mailAddress = mailAddress;

        this.item = item;
    }

    public static List<AddressPickup> makeList(ContactInfo contactInfo,List<String> entryList,String keyword){
        // Cleared even when nothing matches, so the caller's list never keeps old entries.
        if (entryList != null) {
            entryList.clear();
        }

        List<AddressPickup>addressList = new ArrayList<AddressPickup>();

        int maxCount =  contactInfo.size();

        for (int i = 0; i < maxCount; ++i) {
            ContactItem item = contactInfo.get(i);

            String displayName = item.displayName;

            boolean fFindName = false;
            if (keyword != null) {
                int nameIndex = displayName.indexOf(keyword);
                fFindName = (nameIndex >= 0);
            }

            int maxAddrCount = item.emailAddresses.size();

            for (int addIndex = 0; addIndex < maxAddrCount; ++addIndex) {
                String label = item.emailAddresses.get(addIndex).label;
                String mailAddress = item.emailAddresses.get(addIndex).address;

                // Null or empty addresses never become rows.
                if (mailAddress != null && mailAddress.length() > 0) {
                    boolean fFind = false;

                    if (keyword != null) {
                        int addressIndex = mailAddress.indexOf(keyword);
                        fFind = (addressIndex >= 0);
                        fFind = fFind || fFindName;
                        if (!fFind) {
                            continue;
                        }
                    }

                    AddressPickup addrPickData = new AddressPickup(displayName, label, mailAddress, item);
                    addressList.add(addrPickData);

                    if (entryList != null) {
                        // Name, label and address joined by tabs, matching the row just added.
                        String entryName = String.format("%s\t%s\t%s", displayName, item.emailAddresses.get(addIndex).label,item.emailAddresses.get(addIndex).address);
                        entryList.add(entryName);
                    }
                }
            }
        }

        return addressList;
    }


    public static List<AddressPickup> makeList(ContactInfo contactInfo,List<String> entryList,String nameFilter, String addressFilter){
        if (entryList != null) {
            entryList.clear();
        }

        List<AddressPickup>addressList = new ArrayList<AddressPickup>();

        int maxCount =  contactInfo.size();

        for (int i = 0; i < maxCount; ++i) {
            ContactItem item = contactInfo.get(i);

            String displayName = item.displayName;

            if (nameFilter != null && displayName.indexOf(nameFilter) < 0) {
                continue;
            }

            int maxAddrCount = item.emailAddresses.size();

            for (int addIndex = 0; addIndex < maxAddrCount; ++addIndex) {
                String label = item.emailAddresses.get(addIndex).label;
                String mailAddress = item.emailAddresses.get(addIndex).address;

                if (mailAddress != null && mailAddress.length() > 0
                        && (addressFilter == null || mailAddress.indexOf(addressFilter) >= 0)) {
                    AddressPickup addrPickData = new AddressPickup(displayName, label, mailAddress, item);
                    addressList.add(addrPickData);

                    if (entryList != null) {
                        String entryName = String.format("%s\t%s\t%s", displayName, item.emailAddresses.get(addIndex).label,item.emailAddresses.get(addIndex).address);
                        entryList.add(entryName);
                    }
                }
            }
        }

        return addressList;
    }

    /**
     * Compares by reference, so only the same ContactItem object matches. Returns -1 when the
     * contact has no row, for example when it has no non-empty address or was filtered out.
     */
    public static int indexOfFirstPickup(List<AddressPickup> addressList,ContactItem item ) {
        for (int i = 0; i < addressList.size(); ++i) {
            AddressPickup addrPic = addressList.get(i);

            if (addrPic.item == item) {
                return i;
            }
        }

        return -1;
    }
}
