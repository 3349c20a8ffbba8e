package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * One contact as read from and written to the contacts provider by ContactNoteUtil. An empty
 * rawContactId means the contact is not stored yet. equals is not overridden, because lists look
 * contacts up by identity.
 */
public class ContactItem {
    public String rawContactId;
    public String displayName;
    public String familyName;
    public String phoneticFamilyName;
    public String givenName;
    public String phoneticGivenName;
    /**
     * Entry i is settings slot i + 1, so the order of this list matters.
     */
    public List<PhoneInfo> phoneNumbers;
    public List<EmailInfo> emailAddresses;

    //--------------------------------------
    // 定数
    //--------------------------------------
    // Number of phone and mail slots offered by the settings editor.
    static private final int SETTINGS_SLOT_COUNT = 3;
    static private final String CONTACT_SETTINGS_DEF = "ContactSettings.xml";

    //-----------------------------------------------------------
    // コンストラクタ
    //-----------------------------------------------------------
    public ContactItem() {
        rawContactId = "";
        displayName = "";
        familyName = "";
        phoneticFamilyName = "";
        givenName = "";
        phoneticGivenName = "";
        phoneNumbers = new ArrayList<PhoneInfo>();
        emailAddresses = new ArrayList<EmailInfo>();
    }

    //-----------------------------------------------------------
    // n番目の電話番号・メールアドレス（無ければ空文字列）
    //-----------------------------------------------------------
    public String phoneNumber1() {
        return phoneNumberAt(0);
    }

    public String phoneNumber2() {
        return phoneNumberAt(1);
    }

    public String phoneNumber3() {
        return phoneNumberAt(2);
    }

    public String emailAddress1() {
        return emailAddressAt(0);
    }

    public String emailAddress2() {
        return emailAddressAt(1);
    }

    public String emailAddress3() {
        return emailAddressAt(2);
    }

    /**
     * Returns an empty string past the end, so callers need no size check; a negative index
     * throws.
     */
    private String phoneNumberAt(int index) {
        return (index < phoneNumbers.size()) ? phoneNumbers.get(index).number : "";
    }

    private String emailAddressAt(int index) {
        return (index < emailAddresses.size()) ? emailAddresses.get(index).address : "";
    }

    //-----------------------------------------------------------
    // 現在のデータから設定オブジェクトを作成する
    //-----------------------------------------------------------
    public AppSettingItem toSettings(Context context) {
        // The sub-item keys must match the column names in ContactSettings.xml and the keys read
        // back in copySettings. Slot n shows the n-th number and address; numbers and addresses
        // past the third are not shown and are kept as they are.
        List<AppSettingSubItem> subItems = new ArrayList<AppSettingSubItem>();
        subItems.add(new AppSettingSubItem(context, "DisplayName", "String", displayName, ""));
        subItems.add(new AppSettingSubItem(context, "FamilyName", "String", familyName, ""));
        subItems.add(new AppSettingSubItem(context, "PhoneticFamilyName", "String", phoneticFamilyName, "alpha"));
        subItems.add(new AppSettingSubItem(context, "GivenName", "String", givenName, ""));
        subItems.add(new AppSettingSubItem(context, "PhoneticGivenName", "String", phoneticGivenName, "alpha"));
        for (int i = 0; i < SETTINGS_SLOT_COUNT; i++) {
            // A slot past the end of the list is filled from a blank PhoneInfo, so the editor
            // always gets three number and type pairs; the blank entry is not added to the list.
            PhoneInfo phoneInfo = (i < phoneNumbers.size()) ? phoneNumbers.get(i) : new PhoneInfo();
            subItems.add(new AppSettingSubItem(context, "PhoneNumber" + (i + 1), "String", phoneInfo.number, "phone"));
            // The type goes to the editor as a decimal string, for example "0" for an unset type,
            // and copySettings reads it back as an integer.
            subItems.add(new AppSettingSubItem(context, "PhoneType" + (i + 1), "PhoneTypes", String.valueOf(phoneInfo.type), ""));
        }
        for (int i = 0; i < SETTINGS_SLOT_COUNT; i++) {
            EmailInfo emailInfo = (i < emailAddresses.size()) ? emailAddresses.get(i) : new EmailInfo();
            subItems.add(new AppSettingSubItem(context, "MailAddress" + (i + 1), "String", emailInfo.address, "email"));
            subItems.add(new AppSettingSubItem(context, "MailType" + (i + 1), "EmailTypes", String.valueOf(emailInfo.type), ""));
        }

        return AppSettingItem.createItem(context, subItems.toArray(new AppSettingSubItem[subItems.size()]), CONTACT_SETTINGS_DEF);
    }

    //-----------------------------------------------------------
    // 設定オブジェクトから値をコピーする
    //-----------------------------------------------------------
    public void copySettings(Context context, AppSettingItem settings) {
        String valString;
        // A null value leaves the current field unchanged rather than clearing it.
        valString = settings.getStringValue("DisplayName");
        if (valString != null)
            displayName = valString;
        valString = settings.getStringValue("FamilyName");
        if (valString != null)
            familyName = valString;
        valString = settings.getStringValue("PhoneticFamilyName");
        if (valString != null)
            phoneticFamilyName = valString;
        valString = settings.getStringValue("GivenName");
        if (valString != null)
            givenName = valString;
        valString = settings.getStringValue("PhoneticGivenName");
        if (valString != null)
            phoneticGivenName = valString;

        // Slot i is the i-th entry of the list; a slot past the end appends empty entries up to
        // it, so the slots stay in step with the list positions.
        PhoneTypes phoneTypes = new PhoneTypes(context);
        for (int i = 0; i < SETTINGS_SLOT_COUNT; i++) {
            // The number decides whether the slot is copied; a null number skips its type as well.
            valString = settings.getStringValue("PhoneNumber" + (i + 1));
            if (valString == null)
                continue;
            // Example: with one stored number and only slot 3 filled, two blank entries are
            // appended, giving three entries; the blank one in slot 2 is removed further down.
            while (phoneNumbers.size() <= i)
                phoneNumbers.add(new PhoneInfo());
            PhoneInfo phoneInfo = phoneNumbers.get(i);
            phoneInfo.number = valString;
            phoneInfo.type = settings.getIntegerValue("PhoneType" + (i + 1));
            // The label is always derived from the type, so the two cannot disagree.
            phoneInfo.label = phoneTypes.getValueName(phoneInfo.type);
        }

        EmailTypes emailTypes = new EmailTypes(context);
        for (int i = 0; i < SETTINGS_SLOT_COUNT; i++) {
            valString = settings.getStringValue("MailAddress" + (i + 1));
            if (valString == null)
                continue;
            while (emailAddresses.size() <= i)
                emailAddresses.add(new EmailInfo());
            EmailInfo emailInfo = emailAddresses.get(i);
            emailInfo.address = valString;
            emailInfo.type = settings.getIntegerValue("MailType" + (i + 1));
            emailInfo.label = emailTypes.getValueName(emailInfo.type);
        }

        // Emptied slots are dropped, so the numbers and addresses that are left move up. Saving
        // then deletes the stored rows that are no longer listed.
        for (int i = phoneNumbers.size() - 1; i >= 0; i--) {
            // The loop runs from the end so a removal never shifts an entry still to be checked;
            // for example, a number followed by two empty ones leaves only that number.
            if (phoneNumbers.get(i).number.length() == 0)
                phoneNumbers.remove(i);
        }
        for (int i = emailAddresses.size() - 1; i >= 0; i--) {
            if (emailAddresses.get(i).address.length() == 0)
                emailAddresses.remove(i);
        }
    }
}
