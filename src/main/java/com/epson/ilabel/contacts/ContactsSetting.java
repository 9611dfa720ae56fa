/*
 * Holds seven on/off choices for a contact: address, company, name, phone, mail, photo and URL.
 * The type constructor gives defaults, and the seven-flag constructor sets every flag at once.
 * clone copies through that constructor, so the copy can be edited apart from the original. The
 * class is serializable with a fixed version id.
 */
package com.epson.ilabel.contacts;

import java.io.Serializable;

public class ContactsSetting implements Cloneable, Serializable {
    /**
     * Kept fixed so that a serialized form stays readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;
    
    public static enum ContactsType {
    	Contacts,
    	QRCode
    };

    private boolean isSelectAddress; // 「住所」
    private boolean isSelectCompany; // 「会社」
    private boolean isSelectName; // 「名前」
    private boolean isSelectPhone; // 「電話番号」
    private boolean isSelectMail; // 「メール」
    private boolean isSelectPhoto; // 「写真」
	private boolean isSelectUrl; // 「URL」


    public ContactsSetting(ContactsType type) {
        // QRCode starts with name and phone selected. Any other type, including Contacts, starts
        // with name only, and flags not set stay false.
        if(type == ContactsType.QRCode) {
            isSelectName = true;
			isSelectPhone = true;
        } else {
        	isSelectName = true;
        }
    }

    public ContactsSetting(boolean selectAddress,
            boolean selectCompany,
            boolean selectName,
            boolean selectPhone,
            boolean selectMail,
            boolean selectPhoto,
        	boolean selectUrl) {
        this.isSelectAddress = selectAddress;
        this.isSelectCompany = selectCompany;
        this.isSelectName    = selectName;
        this.isSelectPhone   = selectPhone;
        this.isSelectMail    = selectMail;
        this.isSelectPhoto   = selectPhoto;
        this.isSelectUrl     = selectUrl;
    }

    /**
     * 設定を複製する.
     */
	@SuppressWarnings("javadoc")
    public ContactsSetting clone() {
        // All fields are primitives, so passing them to the constructor gives a fully independent
        // copy without Object.clone.
        ContactsSetting another = new ContactsSetting(
                this.isSelectAddress,
                this.isSelectCompany,
                this.isSelectName,
                this.isSelectPhone,
                this.isSelectMail,
                this.isSelectPhoto,
            	this.isSelectUrl
                );
        return another;
    }

    public boolean isSelectAddress() { return isSelectAddress; }
    public void setSelectAddress(boolean selectAddress) { this.isSelectAddress = selectAddress; }

    public boolean isSelectCompany() { return isSelectCompany; }
    public void setSelectCompany(boolean selectCompany) { this.isSelectCompany = selectCompany; }

    public boolean isSelectName() { return isSelectName; }
    public void setSelectName(boolean selectName) { this.isSelectName = selectName; }

    public boolean isSelectPhone() { return isSelectPhone; }
    public void setSelectPhone(boolean selectPhone) { this.isSelectPhone = selectPhone; }

    public boolean isSelectMail() { return isSelectMail; }
    public void setSelectMail(boolean selectMail) { this.isSelectMail = selectMail; }

    public boolean isSelectPhoto() { return isSelectPhoto; }
    public void setSelectPhoto(boolean selectPhoto) { this.isSelectPhoto = selectPhoto; }

	/**
	 * The URL flag has no setter; it changes only through the seven-flag constructor.
	 */
	public boolean isSelectUrl() { return isSelectUrl; }

}
