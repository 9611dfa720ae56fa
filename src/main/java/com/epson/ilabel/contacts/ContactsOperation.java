/*
 * Reads contacts from the Android contacts provider and turns them into vCard 3.0 text and plain
 * display strings. getContactsList returns id and display-name pairs, either for every contact or
 * for a keyword search run through the two query overloads against the Data table. getContactsInfo
 * then fills one ContactsInfo per contact by running a separate provider query for each kind of
 * data whose ContactsSetting flag is on. makeVcardText and makeContactsString read those objects
 * back under the same flags, with the conversion tables turning stored type numbers into vCard
 * TYPE parameters or display labels. The getAllType flag, fixed at construction, decides whether
 * the per-kind readers keep every row or stop at the first one and mark it selected.
 */
package com.epson.ilabel.contacts;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class ContactsOperation {

    private static final String TAG = ContactsOperation.class.getSimpleName();

    /**
     * Supplies the content resolver and the permission check, so every instance method depends on
     * it; the static helpers do not touch it.
     */
    private Context context;

    /**
     * When false, the address, phone, mail, company and URL readers keep just the first provider
     * row and mark it selected; when true they keep all rows, and among them only the URL reader
     * still marks its first entry as selected.
     */
    private boolean getAllType = false;

    /**
     * Used as the line separator both in vCard output and in display strings; the display builders
     * strip the last line by deleting exactly one character, which holds because this separator is
     * a single character.
     */
    public static final String CR = "\n";
    public static final String BEGIN = "BEGIN:VCARD";
    public static final String END = "END:VCARD";
    public static final String VERSION = "VERSION:3.0";
    public static final String NAME = "N";
    public static final String TEL = "TEL";
    public static final String EMAIL = "EMAIL";
    public static final String ADR = "ADR";
    public static final String ORG = "ORG";
    public static final String FULL_NAME = "FN";
    /**
     * Prefixed to every parameter word, so a two-word entry becomes two separate TYPE= parameters
     * joined by a semicolon.
     */
    public static final String TYPE = "TYPE=";
    public static final String PARAM_TYPE_HOME = "HOME";
    public static final String PARAM_TYPE_WORK = "WORK";
    public static final String PARAM_TYPE_OTHER = "OTHER";
    public static final String PARAM_TYPE_CAR = "CAR";
    public static final String PARAM_TYPE_PREF = "PREF";
    public static final String PARAM_TYPE_MAIN = "MAIN";
    public static final String PARAM_TYPE_FAX = "FAX";
    /**
     * Joined with a space, the same form getDisplayType produces for a two-word table entry.
     */
    public static final String PARAM_TYPE_WORK_FAX = PARAM_TYPE_WORK + " " + PARAM_TYPE_FAX;
    public static final String PARAM_TYPE_HOME_FAX = PARAM_TYPE_HOME + " " + PARAM_TYPE_FAX;
    public static final String PARAM_TYPE_PAGER = "PAGER";
    public static final String PARAM_TYPE_CELL = "CELL";
    public static final String PARAM_TYPE_VOICE = "VOICE";
    public static final String PARAM_TYPE_TLX = "TLX";
    public static final String PARAM_TYPE_MSG = "MSG";
    public static final String PARAM_TYPE_ISDN = "ISDN";

    /**
     * Pairs a stored phone type number with one or two vCard type words; the first entry whose
     * number equals the row's type decides the result. For example type 4 yields
     * TYPE=WORK;TYPE=FAX for vCard and WORK FAX for display, while entries holding an empty word
     * yield no parameter and an empty label.
     */
    public static final TypeString[] PHONE_TYPE_CONVERSION = {
            new TypeString(1, PARAM_TYPE_HOME),
            new TypeString(2, PARAM_TYPE_CELL),
            new TypeString(3, PARAM_TYPE_WORK),
            new TypeString(4, PARAM_TYPE_WORK, PARAM_TYPE_FAX),
            new TypeString(5, PARAM_TYPE_HOME, PARAM_TYPE_FAX),
            new TypeString(6, PARAM_TYPE_PAGER),
            new TypeString(7, PARAM_TYPE_OTHER),
            new TypeString(8, ""), // Callback
            new TypeString(9, PARAM_TYPE_CAR),
            new TypeString(10, PARAM_TYPE_WORK, PARAM_TYPE_PREF),
            new TypeString(11, PARAM_TYPE_ISDN),
            new TypeString(12, PARAM_TYPE_MAIN),
            new TypeString(13, PARAM_TYPE_FAX),
            new TypeString(14, ""), // Radio
            new TypeString(15, PARAM_TYPE_TLX),
            new TypeString(16, ""), // TTY-TDD
            new TypeString(17, PARAM_TYPE_WORK, PARAM_TYPE_CELL),
            new TypeString(18, PARAM_TYPE_WORK, PARAM_TYPE_PAGER),
            new TypeString(19, ""), // Assistant
            new TypeString(20, PARAM_TYPE_MSG)
    };

    /**
     * Mail type table with the same lookup rules; type 3 maps to an empty word, so such addresses
     * get no TYPE parameter.
     */
    public static final TypeString[] MAIL_TYPE_CONVERSION = {
            new TypeString(1, PARAM_TYPE_HOME),
            new TypeString(2, PARAM_TYPE_WORK),
            new TypeString(3, ""),
            new TypeString(4, PARAM_TYPE_CELL)
    };

    /**
     * Address type table; a type of 2 gives ADR;TYPE=WORK, and 3 gives a bare ADR line.
     */
    public static final TypeString[] ADDRESS_TYPE_CONVERSION = {
            new TypeString(1, PARAM_TYPE_HOME),
            new TypeString(2, PARAM_TYPE_WORK),
            new TypeString(3, "")
    };

    /**
     * Company table used for the ORG line; only type 1 produces a parameter.
     */
    public static final TypeString[] COMPANY_TYPE_CONVERSION = {
            new TypeString(1, PARAM_TYPE_WORK),
            new TypeString(2, "")
    };

    /**
     * Leaves getAllType false, so readers built from this instance keep one entry per kind.
     */
    public ContactsOperation(Context context) {
        this.context = context;
    }

    /**
     * コンストラクタ説明 ContactsOperation を行います。
     *
     * @param context コンテキスト
     * @param getAllType 全てのタイプを取得するか(true：全てのタイプ false： 指定したタイプのみ)
     */
    public ContactsOperation(Context context, boolean getAllType) {
        this.context = context;
        this.getAllType = getAllType;
    }

    /**
     * VCardを作成します。
     *
     * @param setting 取得設定
     * @param info    連絡先情報
     * @return VCard文字列
     */
    public String makeVcardText(ContactsSetting setting, ContactsInfo info){
        // Lines are written in a fixed order after BEGIN and VERSION: name, phone, mail, address,
        // company, then END, each property line ending with CR.
        StringBuffer  sbuf = new StringBuffer();
        sbuf.append(ContactsOperation.BEGIN);
        sbuf.append(ContactsOperation.CR);
        sbuf.append(ContactsOperation.VERSION);
        sbuf.append(ContactsOperation.CR);

        // N carries family;given followed by three empty components, then FN carries the display
        // name. With family A, given B and display AB this writes N:A;B;;; and FN:AB, and a null
        // part is written as an empty component rather than the text null.
        if (setting.isSelectName()){
            // Name
            ContactsInfo.Name name = info.getName();
            if (name != null) {
                sbuf.append(ContactsOperation.NAME);
                sbuf.append(":");

                if (name.getFamilyName() != null){
                    sbuf.append(name.getFamilyName());
                }
                sbuf.append(";");

                if (name.getGivenName() != null){
                    sbuf.append(name.getGivenName());
                }
                sbuf.append(";;;");
                sbuf.append(CR);
                sbuf.append(FULL_NAME);
                sbuf.append(":");
                if (name.getDisplayName() != null){
                    sbuf.append(name.getDisplayName());
                }
                sbuf.append(CR);
            }
        }

        // TEL:
        if (setting.isSelectPhone()) {
            // Only the entry returned here is written; when it is null the TEL line is left out
            // entirely.
            ContactsInfo.Phone phone = info.getSelectedPhone();
            if (phone != null) {
                sbuf.append(TEL); // TEL

                // TYPE
                String type = getVcardTypeString(phone.getType(), phone.getLabel(), PHONE_TYPE_CONVERSION);
                if (!type.equals("")){
                    sbuf.append(";");
                    sbuf.append(type);
                }
                // Number
                sbuf.append(":");
                sbuf.append(phone.getNumber());
                sbuf.append(CR);
            }
        }

        // MAIL:
        if (setting.isSelectMail()) {
            ContactsInfo.MailAddress mail = info.getSelectedMailAddress();
            if (mail != null) {
                sbuf.append(EMAIL); // MAIL

                // TYPE
                String type = getVcardTypeString(mail.getType(), mail.getLabel(), MAIL_TYPE_CONVERSION);
                if (!type.equals("")){
                    sbuf.append(";");
                    sbuf.append(type);
                }

                sbuf.append(":");
                sbuf.append(mail.getMailAddress());
                sbuf.append(CR);
            }
        }

        // ADDRESS:
        if (setting.isSelectAddress()) {
            ContactsInfo.Address address = info.getSelectedAddress();
            if (address != null) {
                sbuf.append(ADR); // Address

                // TYPE
                String type = getVcardTypeString(address.getType(), address.getLabel(), ADDRESS_TYPE_CONVERSION);
                if (!type.equals("")){
                    sbuf.append(";");
                    sbuf.append(type);
                }

                // The components are written in this order: PO box, neighborhood in the
                // extended-address slot, street, city, region, postcode and country.
                sbuf.append(":");
                sbuf.append(address.getPobox());
                sbuf.append(";");
                sbuf.append(address.getNeighborhood());
                sbuf.append(";");
                sbuf.append(address.getStreet());
                sbuf.append(";");
                sbuf.append(address.getCity());
                sbuf.append(";");
                sbuf.append(address.getRegion());
                sbuf.append(";");
                sbuf.append(address.getPostcode());
                sbuf.append(";");
                sbuf.append(address.getCountry());
                sbuf.append(CR);
            }
        }

        // COMPANY:
        if (setting.isSelectCompany()) {
            ContactsInfo.Company company = info.getSelectedCompany();
            if (company != null){
                sbuf.append(ORG); // Company

                // TYPE
                String type = getVcardTypeString(company.getType(), company.getLabel(), COMPANY_TYPE_CONVERSION);
                if (!type.equals("")){
                    sbuf.append(";");
                    sbuf.append(type);
                }

                sbuf.append(":");
                sbuf.append(company.getCompany());
                sbuf.append(CR);
            }
        }

        // Closes the card; the result ends with CR after END:VCARD.
        sbuf.append(END);
        sbuf.append(CR);

        return sbuf.toString();
    }

    // VCardのタイプ文字列を取得します。
    private static String getVcardTypeString(int type, String labelStr, TypeString[] conversion){
        for (int i = 0; i < conversion.length; i++) {
            TypeString typeStr = conversion[i];
            if (type == typeStr.getNumber()) {
                return typeStr.getVCardType();
            }
        }

        if (type == ContactsContract.CommonDataKinds.BaseTypes.TYPE_CUSTOM) {
            if (labelStr != null) {
                return TYPE + "\"" +labelStr + "\"";
            }
        }

        return "";
    }

    // 表示用タイプ文字列を取得します。
    public static String getDisplayTypeString(int type, String labelStr, TypeString[] conversion){
        for (int i = 0; i < conversion.length; i++) {
            TypeString typeStr = conversion[i];
            if (type == typeStr.getNumber()) {
                return typeStr.getDisplayType();
            }
        }

        if (type == ContactsContract.CommonDataKinds.BaseTypes.TYPE_CUSTOM) {
            if (labelStr != null) {
                return labelStr;
            }
        }

        return "";
    }

    /**
     * 連絡先へのアクセス権限があるかチェックします。
     * @return 連絡先へのアクセス権限がある場合はOK
     */
    private PermissionType showContactsPermission() {

        int permission = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.READ_CONTACTS);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            // 権限が許可されている場合
            return PermissionType.OK;
        }

        return PermissionType.NG;
    }


    /**
     * 連絡先リストを取得します。
     * @return リスト
     */
    public ArrayList<ContactsInfo.Contacts> getContactsList() {
        ArrayList<ContactsInfo.Contacts> list = new ArrayList<ContactsInfo.Contacts>();

        ContentResolver cr = context.getContentResolver();
        PermissionType checkPermission = showContactsPermission();
        if (checkPermission == PermissionType.OK) {
            // 連絡先を取得
            Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);

            // An empty result makes moveToFirst return false, leaving the list empty.
            if (cursor.moveToFirst()) {
                do {
                    final long id = cursor.getInt(0);
                    final String displayName = cursor.getString(1);

                    list.add(new ContactsInfo.Contacts(id, displayName));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return  list;
    }

    /**
     * 連絡先リストを取得します。
     * @return リスト
     */
    public ArrayList<ContactsInfo.Contacts> getContactsList(String key) {
        ArrayList<ContactsInfo.Contacts> list = new ArrayList<ContactsInfo.Contacts>();

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;

        if (key.length() >= 3){
            // A key of exactly two quote characters has length 2 and so never reaches this test;
            // it is searched literally by the short-key branch.
            if (key.matches("^\".*\"$")) {
                /* 検索強化 (検索文字列の両端に"がある場合、"を除いて部分一致) */
                cursor = query(key.substring(1, key.length() - 1));
            } else {
                /* 検索強化 (検索文字列をスペースで区切り部分一致) */

                final char[] INITIAL_POINT = new char[]{(char) 0x3000}; // 全角空白

                // 全角スペースを半角スペースに, 前後の空白削除
                String _key = key.replaceAll(new String(INITIAL_POINT), " ").trim();
                // Collapsing runs of spaces keeps split from producing empty words, which would
                // otherwise become a pattern matching everything.
                _key = _key.replaceAll(" {2,}", " ");

                // スペース区切り
                String array[] = _key.split(" ");
                // After normalization a key with no inner space is searched as one word, using the
                // cleaned text rather than the raw key.
                if (array.length > 1){
                    cursor = query(array);
                } else {
                    // スペースが無い場合
                    cursor = query(_key);
                }
            }
        } else {
            /* 検索文字列が3文字未満の場合はそのまま部分一致 */
            cursor = query(key);
        }

        // The Data table gives a row per data item: each contact is listed once.
        HashSet<Long> ids = new HashSet<Long>();
        if (cursor.moveToFirst()) {
            do {
                final long id = cursor.getInt(0);
                final String displayName = cursor.getString(1);

                // HashSet.add returns false for an id already seen, so the first row of each
                // contact sets its display name and its place in the list.
                if (ids.add(id)) list.add(new ContactsInfo.Contacts(id, displayName));

            } while (cursor.moveToNext());
        }
        cursor.close();

        return  list;
    }

    /**
     * 連絡先検索
     * @param key 検索キーワード
     * @return 連絡先検索カーソル
     */
    Cursor query(String key){
        ContentResolver cr = context.getContentResolver();
        String like = "%" + key + "%";

        // 連絡先を検索
        Cursor cursor = cr.query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{
                        ContactsContract.Data.CONTACT_ID,
                        ContactsContract.Data.DISPLAY_NAME,
                },
                "mimetype != 'vnd.android.cursor.item/group_membership'" +
                        " and (" + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?" +
                        " or (mimetype = 'vnd.android.cursor.item/name' and " + ContactsContract.Data.DATA7 + " LIKE ?)" +   // 名のフリガナ
                        " or (mimetype = 'vnd.android.cursor.item/name' and " + ContactsContract.Data.DATA8 + " LIKE ?)" +   // ミドルネームのフリガナ
                        " or (mimetype = 'vnd.android.cursor.item/name' and " + ContactsContract.Data.DATA9 + " LIKE ?)" +   // 姓のフリガナ
                        " or " + ContactsContract.Data.DISPLAY_NAME + " LIKE ?)",
                new String[]{like, like, like, like, like},
                ContactsContract.Data.CONTACT_ID);
        return cursor;
    }

    /**
     * 連絡先検索
     * @param array 検索キーワード
     * @return 連絡先検索カーソル
     */
    Cursor query(String[] array){
        String strCondB = "";
        String strCondC = "";
        String strCondD = "";
        String strCondE = "";
        String strCondF = "";

        // The separator is added after every word but the last, so one word would produce a chain
        // with no AND.
        for (int i = 0; i < array.length; i++){
            strCondB += ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?";
            strCondC += "(mimetype = 'vnd.android.cursor.item/name' and " + ContactsContract.Data.DATA7 + " LIKE ?)";    // 名のフリガナ
            strCondD += "(mimetype = 'vnd.android.cursor.item/name' and " + ContactsContract.Data.DATA8 + " LIKE ?)";    // ミドルネームのフリガナ
            strCondE += "(mimetype = 'vnd.android.cursor.item/name' and " + ContactsContract.Data.DATA9 + " LIKE ?)";    // 姓のフリガナ
            strCondF += ContactsContract.Data.DISPLAY_NAME + " LIKE ?";
            if(i < array.length - 1){
                strCondB += " AND ";
                strCondC += " AND ";
                strCondD += " AND ";
                strCondE += " AND ";
                strCondF += " AND ";
            }
        }

        // Group membership rows are left out, as in the one-word search. Inside the parentheses
        // SQL gives AND higher precedence than OR, and that is what keeps each group's ANDs
        // together.
        String cond = "mimetype != 'vnd.android.cursor.item/group_membership' and (" + strCondB + " or " +
                strCondC + " or " +
                strCondD + " or " +
                strCondE + " or " +
                strCondF + ")";

        // 条件の並び順(5種類 × キーワード)に合わせて引数を並べる
        ArrayList<String> args = new ArrayList<String>();
        // Arguments are laid out field by field, all words for the number chain first, then each
        // name column, then display name, matching the order the placeholders appear in cond.
        for (int group = 0; group < 5; group++) {
            for (String word : array) {
                args.add("%" + word + "%");
            }
        }

        ContentResolver cr = context.getContentResolver();

        // 連絡先を検索
        Cursor cursor = cr.query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{
                        ContactsContract.Data.CONTACT_ID,
                        ContactsContract.Data.DISPLAY_NAME,
                },
                cond,
                args.toArray(new String[0]),
                null);

        return cursor;
    }


    /**
     * 連絡先情報を取得します。
     * @param setting 設定情報
     * @param contacts 連絡先基本情報
     * @return 連絡先情報
     */
    public ContactsInfo getContactsInfo(ContactsSetting setting, ContactsInfo.Contacts contacts ) {
        if (setting == null || contacts == null){
            return null;
        }

        ContactsInfo contactsInfo = new ContactsInfo(contacts);

        ContentResolver contentResolver = context.getContentResolver();

        getContactsName(contentResolver, contactsInfo);

        return contactsInfo;
    }

    /**
     * 連絡先の姓名を取得します
     * @param contentResolver リゾルバ。
     * @param contactsInfo 連絡先基本情報。
     */
    private void getContactsName(ContentResolver contentResolver, ContactsInfo contactsInfo) {
        try {

            String where = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                    ContactsContract.Data.MIMETYPE + " = ?";
            String[] params = new String[]{
                    String.valueOf(contactsInfo.getContacts().getId()),
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
            Cursor nameCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,  null,
                    where, params, null);

            if (nameCursor.moveToFirst()) {

                String displayName = "";
                String givenName = "";
                String familyName = "";

                // Each null column becomes an empty string, so a Name built here never holds null,
                // which makeFormattedName's isEmpty calls depend on.
                if (nameCursor.isNull(nameCursor.getColumnIndex("data1")) == false) {
                    // 連絡先のフルネーム
                    displayName = nameCursor.getString(nameCursor.getColumnIndex("data1"));
                }

                if (nameCursor.isNull(nameCursor.getColumnIndex("data2")) == false) {
                    // 名前
                    givenName = nameCursor.getString(nameCursor.getColumnIndex("data2"));
                }

                if (nameCursor.isNull(nameCursor.getColumnIndex("data3")) == false) {
                    // 苗字
                    familyName = nameCursor.getString(nameCursor.getColumnIndex("data3"));
                }

                contactsInfo.setName(new ContactsInfo.Name(displayName, givenName, familyName));
            }

            nameCursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 連絡先の住所情報を取得します。
     * @param contentResolver リゾルバ。
     * @param contactsInfo 連絡先情報。
     */
    private void getContactsAddress(ContentResolver contentResolver, ContactsInfo contactsInfo) {

        try {
            ArrayList<ContactsInfo.Address> addressList = new ArrayList<ContactsInfo.Address>();

            String addressWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                    ContactsContract.Data.MIMETYPE + " = ?";
            String[] addressParams = new String[]{
                    String.valueOf(contactsInfo.getContacts().getId()),
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
            Cursor addressCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                    addressWhere, addressParams, null);

            if (addressCursor.moveToFirst()) {
                do {
                    String formattedAddress = addressCursor.getString(addressCursor.getColumnIndex("data1"));
                    int type = addressCursor.getInt(addressCursor.getColumnIndex("data2"));
                    String label = addressCursor.getString(addressCursor.getColumnIndex("data3"));
                    String pobox = addressCursor.getString(addressCursor.getColumnIndex("data4"));
                    String neighborhood = addressCursor.getString(addressCursor.getColumnIndex("data5"));
                    String street = addressCursor.getString(addressCursor.getColumnIndex("data6"));
                    String city = addressCursor.getString(addressCursor.getColumnIndex("data7"));
                    String region = addressCursor.getString(addressCursor.getColumnIndex("data8"));
                    String postcode = addressCursor.getString(addressCursor.getColumnIndex("data9"));
                    String country = addressCursor.getString(addressCursor.getColumnIndex("data10"));
                    ContactsInfo.Address address = new ContactsInfo.Address(formattedAddress, type, label, pobox, neighborhood, street, city, region, postcode, country);

                    addressList.add(address);
                    // Breaking before moveToNext ends the loop after the first row, so with
                    // getAllType false the list holds at most one selected address.
                    if (!getAllType) {
                        address.setSelected(true);
                        break;
                    }
                } while (addressCursor.moveToNext());
            }
            addressCursor.close();
            contactsInfo.setAddressList(addressList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 連絡先の電話情報を取得します。
     * @param contentResolver リゾルバ。
     * @param contactsInfo 連絡先情報。
     */
    private void getContactsPhone(ContentResolver contentResolver, ContactsInfo contactsInfo) {

        try {
            ArrayList<ContactsInfo.Phone> phoneList = new ArrayList<ContactsInfo.Phone>();

            String phoneWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                    ContactsContract.Data.MIMETYPE + " = ?";
            String[] phoneParams = new String[]{
                    String.valueOf(contactsInfo.getContacts().getId()),
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
            Cursor phoneCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                    phoneWhere, phoneParams, null);

            if (phoneCursor.moveToFirst()) {
                do {
                    String number = phoneCursor.getString(phoneCursor.getColumnIndex("data1"));
                    int type = phoneCursor.getInt(phoneCursor.getColumnIndex("data2"));
                    String label = phoneCursor.getString(phoneCursor.getColumnIndex("data3"));
                    ContactsInfo.Phone phone = new ContactsInfo.Phone(number, type, label);

                    phoneList.add(phone);
                    if (!getAllType) {
                        phone.setSelected(true);
                        break;
                    }
                } while (phoneCursor.moveToNext());
            }
            phoneCursor.close();
            contactsInfo.setPhoneList(phoneList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 連絡先のメール情報を取得します。
     * @param contentResolver リゾルバ。
     * @param contactsInfo 連絡先情報。
     */
    private void getContactsMail(ContentResolver contentResolver, ContactsInfo contactsInfo) {

        try {
            ArrayList<ContactsInfo.MailAddress> mailList = new ArrayList<ContactsInfo.MailAddress>();

            String mailWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                    ContactsContract.Data.MIMETYPE + " = ?";
            String[] mailParams = new String[]{
                    String.valueOf(contactsInfo.getContacts().getId()),
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};

            Cursor mailCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                    mailWhere, mailParams, null);

            if (mailCursor.moveToFirst()) {
                do {
                    String mailAddr = mailCursor.getString(mailCursor.getColumnIndex("data1"));
                    int type = mailCursor.getInt(mailCursor.getColumnIndex("data2"));
                    String label = mailCursor.getString(mailCursor.getColumnIndex("data3"));
                    ContactsInfo.MailAddress mail = new ContactsInfo.MailAddress(mailAddr, type, label);

                    mailList.add(mail);
                    if (!getAllType) {
                        mail.setSelected(true);
                        break;
                    }
                } while (mailCursor.moveToNext());
            }
            mailCursor.close();
            contactsInfo.setMailAddressList(mailList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 連絡先の組織情報を取得します。
     * @param contentResolver リゾルバ。
     * @param contactsInfo 連絡先情報。
     */
    private void getContactsCompany(ContentResolver contentResolver, ContactsInfo contactsInfo) {
        try {
            ArrayList<ContactsInfo.Company> companyList = new ArrayList<ContactsInfo.Company>();

            String companyWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                    ContactsContract.Data.MIMETYPE + " = ?";
            String[] companyParams = new String[]{
                    String.valueOf(contactsInfo.getContacts().getId()),
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
            Cursor companyCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                    companyWhere, companyParams, null);

            if (companyCursor.moveToFirst()) {
                do {
                    String company = companyCursor.getString(companyCursor.getColumnIndex("data1"));
                    int type = companyCursor.getInt(companyCursor.getColumnIndex("data2"));
                    String label = companyCursor.getString(companyCursor.getColumnIndex("data3"));
                    ContactsInfo.Company comp = new ContactsInfo.Company(company, type, label);

                    companyList.add(comp);
                    if (!getAllType) {
                        comp.setSelected(true);
                        break;
                    }
                } while (companyCursor.moveToNext());
            }
            companyCursor.close();
            contactsInfo.setCompanyList(companyList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 連絡先のURL情報を取得します。
     * @param contentResolver リゾルバ。
     * @param contactsInfo 連絡先情報。
     */
    private void getContactsUrl(ContentResolver contentResolver, ContactsInfo contactsInfo) {
        try {
            ArrayList<ContactsInfo.WebSiteURL> urlList = new ArrayList<ContactsInfo.WebSiteURL>();
            String urlWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                    ContactsContract.Data.MIMETYPE + " = ?";
            String[] urlParams = new String[]{
                    String.valueOf(contactsInfo.getContacts().getId()),
                    ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE};
            Cursor urlCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                    urlWhere, urlParams, null);

            if (urlCursor.moveToFirst()) {
                do {
                    String url = urlCursor.getString(urlCursor.getColumnIndex("data1"));
                    int type = urlCursor.getInt(urlCursor.getColumnIndex("data2"));
                    String label = urlCursor.getString(urlCursor.getColumnIndex("data3"));
                    ContactsInfo.WebSiteURL weburl = new ContactsInfo.WebSiteURL(url, type, label);

                    urlList.add(weburl);
                    if (!getAllType) {
                        weburl.setSelected(true);
                        break;
                    }
                } while (urlCursor.moveToNext());
            }
            urlCursor.close();
            if (urlList.size() >= 1) {
                urlList.get(0).setSelected(true);
            }

            contactsInfo.setWebSite(urlList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 連絡先情報リストを取得します。
     * @param setting 設定情報
     * @param contacts 連絡先基本情報リスト
     * @return 連絡先情報リスト
     */
    public List<ContactsInfo> getContactsInfo(ContactsSetting setting, List<ContactsInfo.Contacts> contacts) {
        ContentResolver cr = context.getContentResolver();
        List<ContactsInfo> list = new ArrayList<ContactsInfo>();

        int i = 0;
        for (i = 0; i < contacts.size(); i++) {
            // i番目の連絡先を取得。
            final ContactsInfo.Contacts contacts_ = contacts.get(i);
            // Kinds whose setting flag is off are never read, so their fields stay as this
            // constructor leaves them.
            final ContactsInfo contactsInfo = new ContactsInfo(contacts_, null, null, null, null,null, null, null);
            list.add(contactsInfo);

            // 連絡先の住所を取得。
            if (setting.isSelectAddress()) {
                getContactsAddress(cr, contactsInfo);
            }

            // 連絡先の姓名を取得
            if (setting.isSelectName()) {
                getContactsName(cr, contactsInfo);
            }

            // 連絡先の組織を取得
            if (setting.isSelectCompany()) {
                getContactsCompany(cr, contactsInfo);
            }

            // 連絡先の電話を取得
            if (setting.isSelectPhone()) {
                getContactsPhone(cr, contactsInfo);
            }

            // 連絡先のメールアドレスを取得する。
            if (setting.isSelectMail()) {
                getContactsMail(cr, contactsInfo);
            }

            // 連絡先のURLを取得する。
            if (setting.isSelectUrl()) {
                getContactsUrl(cr, contactsInfo);
            }

        }
        return list;
    }

    /**
     * 連絡先情報から表示用の文字列リストを取得します。
     * @param setting 設定情報
     * @param contactsInfoList 連絡先情報リスト
     * @return 表示用文字列リスト
     */
    public static ArrayList<String> makeContactsString(ContactsSetting setting, List<ContactsInfo> contactsInfoList) {
        ArrayList<String> list = new ArrayList<String>();

        for (int i = 0; i < contactsInfoList.size(); i++) {
            ContactsInfo contactsInfo = contactsInfoList.get(i);
            StringBuffer stringBuffer = new StringBuffer();

            if (setting.isSelectAddress()) {
                if (!"".equals(contactsInfo.getDisplayAddress())) {
                    stringBuffer.append(contactsInfo.getDisplayAddress());
                    stringBuffer.append(CR);
                }
            }

            if (setting.isSelectName()) {
                if (!"".equals(contactsInfo.getDisplayName())) {
                    stringBuffer.append(contactsInfo.getDisplayName());
                    stringBuffer.append(CR);
                }
            }

            if (setting.isSelectCompany()) {
                if (!"".equals(contactsInfo.getDisplayCompany())) {
                    stringBuffer.append(contactsInfo.getDisplayCompany());
                    stringBuffer.append(CR);
                }
            }

            if (setting.isSelectPhone()) {
                if (!"".equals(contactsInfo.getDisplayPhone())) {
                    stringBuffer.append(contactsInfo.getDisplayPhone());
                    stringBuffer.append(CR);
                }
            }

            if (setting.isSelectMail()) {
                if (!"".equals(contactsInfo.getDisplayMail())) {
                    stringBuffer.append(contactsInfo.getDisplayMail());
                    stringBuffer.append(CR);
                }
            }

            // Drops the trailing CR of the last line; for an address X and phone Y the result is
            // X, CR, Y.
            if (stringBuffer.length() != 0) {
                stringBuffer.deleteCharAt(stringBuffer.length() - 1);
            }
            list.add(stringBuffer.toString());
        }
        return list;
    }

    /**
     * 連絡先情報から表示用の文字列を取得します。
     * @param setting 設定情報
     * @param contactsInfo 連絡先情報
     * @return 表示用文字列
     */
    public static String makeContactsString(ContactsSetting setting, ContactsInfo contactsInfo) {
        StringBuffer stringBuffer = new StringBuffer();

        if (setting.isSelectAddress()) {
            if (!"".equals(contactsInfo.getDisplayAddress())) {
                stringBuffer.append(contactsInfo.getDisplayAddress());
                stringBuffer.append(CR);
            }
        }

        if (setting.isSelectName()) {
            // Unlike the other lines, the name is also checked for null before it is appended.
            if (contactsInfo.getDisplayName() != null && !"".equals(contactsInfo.getDisplayName())) {
                stringBuffer.append(contactsInfo.getDisplayName());
                stringBuffer.append(CR);
            }
        }

        if (setting.isSelectCompany()) {
            if (!"".equals(contactsInfo.getDisplayCompany())) {
                stringBuffer.append(contactsInfo.getDisplayCompany());
                stringBuffer.append(CR);
            }
        }

        if (setting.isSelectPhone()) {
            if (!"".equals(contactsInfo.getDisplayPhone())) {
                stringBuffer.append(contactsInfo.getDisplayPhone());
                stringBuffer.append(CR);
            }
        }

        if (setting.isSelectMail()) {
            if (!"".equals(contactsInfo.getDisplayMail())) {
                stringBuffer.append(contactsInfo.getDisplayMail());
                stringBuffer.append(CR);
            }
        }

        if (stringBuffer.length() != 0) {
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        }

        return stringBuffer.toString();
    }

    /**
     * フォーマットされた住所を作成します。
     * @param address 住所
     * @return フォーマットされた住所
     */
    public static String makeFormattedAddress(ContactsInfo.Address address) {

        String postcode = address.getPostcode();
        String region = address.getRegion();
        String city = address.getCity();
        String street = address.getStreet();
        String pobox = address.getPobox();
        String neighborhood = address.getNeighborhood();

        String localeStr = Locale.getDefault().toString();
        String japan = Locale.JAPAN.toString();

        ArrayList<String> textArray = new ArrayList<>();

        // The comparison is on the full locale string ja_JP, so a Japanese locale without a
        // country takes the second ordering, neighborhood first and region last.
        if (localeStr.equals(japan)) {
            textArray.add(region);
            textArray.add(city);
            textArray.add(street);
            textArray.add(pobox);
            textArray.add(neighborhood);
        } else {
            textArray.add(neighborhood);
            textArray.add(pobox);
            textArray.add(street);
            textArray.add(city);
            textArray.add(region);
        }

        String formattedAddress = "";
        // A space goes in only once something has been written, so region R, city empty and street
        // S give R S with no double space.
        for (String text: textArray) {
            if (!text.isEmpty()) {
                if (!formattedAddress.isEmpty()) {
                    formattedAddress += " ";
                }
                formattedAddress += text;
            }
        }
        return formattedAddress;
    }

    /**
     * フォーマットされた氏名を作成します。
     * @param name 氏名
     * @return フォーマットされた氏名
     */
    public static String makeFormattedName(ContactsInfo.Name name) {
        String formattedName;

        // 日本の場合は苗字から表示
        if (Locale.getDefault().toString().equals(Locale.JAPAN.toString())) {
            formattedName = name.getFamilyName();
            if (!formattedName.isEmpty()) {
                formattedName += " ";
            }
            formattedName += name.getGivenName();

        } else {
            formattedName = name.getGivenName();
            if (!formattedName.isEmpty()) {
                formattedName += " ";
            }
            formattedName += name.getFamilyName();
        }

        return formattedName;
    }

    /**
     * ステータス。
     */
    enum PermissionType {
        NG, // 不正。
        OK, // 正常。
    }

    /**
     * 種別とタイプ文字列
     */
    static class TypeString {
        int number;
        String typeStr1;
        String typeStr2;

        /**
         * TypeString コンストラクタ
         */
        TypeString(int number, String typeStr1) {
            this.number = number;
            this.typeStr1 = typeStr1;
            this.typeStr2 = null;
        }

        /**
         * TypeString コンストラクタ
         */
        TypeString(int number, String typeStr1, String typeStr2) {
            this.number = number;
            this.typeStr1 = typeStr1;
            this.typeStr2 = typeStr2;
        }

        /**
         * VCardタイプを取得します。
         * @return VCardタイプ
         */
        public String getVCardType() {
            if (typeStr1.isEmpty()) {
                return "";
            }
            String vCardType = TYPE + typeStr1;
            if (typeStr2 != null) {
                vCardType += ";" + TYPE + typeStr2;
            }
            return vCardType;
        }

        /**
         * 表示用タイプを取得します。
         * @return 表示用タイプ
         */
        public String getDisplayType() {
            String displayType = typeStr1;
            if (typeStr2 != null) {
                displayType += (" " + typeStr2);
            }
            return displayType;
        }

        /**
         * 種別番号を取得します。
         * @return 種別番号
         */
        public int getNumber() {
            return number;
        }

        /**
         * 種別番号を設定します。
         * @param number 種別番号
         */
        public void setNumber(int number) {
            this.number = number;
        }
    }
}
