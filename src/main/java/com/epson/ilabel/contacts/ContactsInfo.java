package com.epson.ilabel.contacts;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 連絡先情報
 * One contact as ContactsOperation reads it from the contacts provider: the contact itself, its
 * name and its lists of addresses, phones, mail addresses, companies and web sites. Each list entry
 * is a SelectItem; the getDisplay* texts come from the selected entry of each list.
 */
public class ContactsInfo {

	private Contacts contacts;	//!< 連絡先基本情報
	private Name name;	//!< 氏名
	private ArrayList<Phone> phoneList;	//!< 電話
	private ArrayList<MailAddress> mailAddressList;	//!< メールアドレス
	private ArrayList<Address> addressList;	//!< 住所
	private ArrayList<Company> companyList;	//!< 組織
	private ArrayList<WebSiteURL> webSiteList;	//!< URL
	private Photo photo;	//!< 写真

	public ContactsInfo(Contacts contacts) {
		this.contacts = contacts;
	}

	public ContactsInfo(Contacts contacts, Name name, ArrayList<Phone> phoneList,
						ArrayList<MailAddress> mailAddressList, ArrayList<Address> addressList,
						ArrayList<Company> companyList, ArrayList<WebSiteURL> webSiteList, Photo photo) {
		this.contacts = contacts;
		this.name = name;
		this.phoneList = phoneList;
		this.mailAddressList = mailAddressList;
		this.addressList = addressList;
		this.companyList = companyList;
		this.webSiteList = webSiteList;
		this.photo = photo;
	}

	public Contacts getContacts() {
		return contacts;
	}

	public Name getName() {
		return name;
	}

	public void setName(Name name) {
		this.name = name;
	}

	public ArrayList<Phone> getPhoneList() {
		return phoneList;
	}

	public void setPhoneList(ArrayList<Phone> phoneList) {
		this.phoneList = phoneList;
	}

	public ArrayList<MailAddress> getMailAddressList() {
		return mailAddressList;
	}

	public void setMailAddressList(ArrayList<MailAddress> mailAddressList) {
		this.mailAddressList = mailAddressList;
	}

	public ArrayList<Address> getAddressList() {
		return addressList;
	}

	public void setAddressList(ArrayList<Address> addressList) {
		this.addressList = addressList;
	}

	public ArrayList<Company> getCompanyList() {
		return companyList;
	}

	public void setCompanyList(ArrayList<Company> companyList) {
		this.companyList = companyList;
	}

	public ArrayList<WebSiteURL> getWebSizeList() {
		return webSiteList;
	}

	public void setWebSite(ArrayList<WebSiteURL> webSiteList) {
		this.webSiteList = webSiteList;
	}

	public Photo getPhoto() {
		return photo;
	}

	public Phone getSelectedPhone() {
		return getSelected(phoneList);
	}

	public MailAddress getSelectedMailAddress() {
		return getSelected(mailAddressList);
	}

	public Address getSelectedAddress() {
		return getSelected(addressList);
	}

	public Company getSelectedCompany() {
		return getSelected(companyList);
	}

	/**
	 * The name given name first (family name first in Japan), or null when the name was not read.
	 */
	public String getDisplayName() {
		if (name == null) {
			return null;
		}
		return ContactsOperation.makeFormattedName(name);
	}

	/**
	 * The selected address without its postcode, which getDisplayPostCode gives; "" without one.
	 */
	public String getDisplayAddress() {
		Address address = getSelectedAddress();
		return (address != null) ? ContactsOperation.makeFormattedAddress(address) : "";
	}

	public String getDisplayPostCode() {
		Address address = getSelectedAddress();
		return (address != null) ? address.getPostcode() : "";
	}

	public String getDisplayPhone() {
		Phone phone = getSelectedPhone();
		return (phone != null) ? nonNull(phone.getNumber()) : "";
	}

	public String getDisplayMail() {
		MailAddress mail = getSelectedMailAddress();
		return (mail != null) ? nonNull(mail.getMailAddress()) : "";
	}

	public String getDisplayCompany() {
		Company company = getSelectedCompany();
		return (company != null) ? nonNull(company.getCompany()) : "";
	}

	public String getDisplayUrl() {
		WebSiteURL url = getSelected(webSiteList);
		return (url != null) ? nonNull(url.getUrl()) : "";
	}

	// The first selected entry, or null when the list is missing or none is selected.
	private static <T extends SelectItem> T getSelected(ArrayList<T> list) {
		if (list != null) {
			for (T item : list) {
				if (item.isSelected()) {
					return item;
				}
			}
		}
		return null;
	}

	private static String nonNull(String s) {
		return (s != null) ? s : "";
	}

	/**
	 * 連絡先基本情報: the id and display name of a contact in the list, and whether it is checked.
	 */
	public static class Contacts implements Serializable {
		private long id;
		private String displayName;
		private boolean checked;

		public Contacts(long id, String displayName) {
			this.id = id;
			this.displayName = displayName;
		}

		public long getId() {
			return id;
		}

		public String getDisplayName() {
			return displayName;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}
	}

	/**
	 * 氏名. ContactsOperation stores "" for a missing part, never null.
	 */
	public static class Name {
		private String displayName;
		private String givenName;
		private String familyName;

		public Name(String displayName, String givenName, String familyName) {
			this.displayName = displayName;
			this.givenName = givenName;
			this.familyName = familyName;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getGivenName() {
			return givenName;
		}

		public String getFamilyName() {
			return familyName;
		}

		/**
		 * The number of name parts that are not empty (given and family name), so 0 means there
		 * is no name to show.
		 */
		public int size() {
			int size = 0;
			if (givenName != null && !givenName.isEmpty()) size++;
			if (familyName != null && !familyName.isEmpty()) size++;
			return size;
		}
	}

	/**
	 * 選択項目: an entry of one of the contact's lists, with its provider type and custom label.
	 * getLocalTypeText gives the type as ContactsOperation's conversion tables name it ("HOME",
	 * "WORK FAX", ...) or the custom label, and getLocalItemText the value.
	 */
	public static abstract class SelectItem {
		private int type;
		private String label;
		private boolean selected;

		protected SelectItem(int type, String label) {
			this.type = type;
			this.label = label;
		}

		public int getType() {
			return type;
		}

		public String getLabel() {
			return label;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public abstract String getLocalTypeText();

		public abstract String getLocalItemText();
	}

	/**
	 * 電話
	 */
	public static class Phone extends SelectItem {
		private String number;

		public Phone(String number, int type, String label) {
			super(type, label);
			this.number = number;
		}

		public String getNumber() {
			return number;
		}

		public void setNumber(String number) {
			this.number = number;
		}

		@Override
		public String getLocalTypeText() {
			return ContactsOperation.getDisplayTypeString(getType(), getLabel(), ContactsOperation.PHONE_TYPE_CONVERSION);
		}

		@Override
		public String getLocalItemText() {
			return number;
		}
	}

	/**
	 * メールアドレス
	 */
	public static class MailAddress extends SelectItem {
		private String mailAddress;

		public MailAddress(String mailAddress, int type, String label) {
			super(type, label);
			this.mailAddress = mailAddress;
		}

		public String getMailAddress() {
			return mailAddress;
		}

		@Override
		public String getLocalTypeText() {
			return ContactsOperation.getDisplayTypeString(getType(), getLabel(), ContactsOperation.MAIL_TYPE_CONVERSION);
		}

		@Override
		public String getLocalItemText() {
			return mailAddress;
		}
	}

	/**
	 * 住所. A missing part is kept as "", since makeFormattedAddress and the vCard join the parts
	 * as they are. The provider's own formatted address is not kept: the texts are built from the
	 * parts.
	 */
	public static class Address extends SelectItem {
		private String pobox;
		private String neighborhood;
		private String street;
		private String city;
		private String region;
		private String postcode;
		private String country;

		public Address(String formattedAddress, int type, String label, String pobox, String neighborhood,
					   String street, String city, String region, String postcode, String country) {
			super(type, label);
			this.pobox = nonNull(pobox);
			this.neighborhood = nonNull(neighborhood);
			this.street = nonNull(street);
			this.city = nonNull(city);
			this.region = nonNull(region);
			this.postcode = nonNull(postcode);
			this.country = nonNull(country);
		}

		public String getPobox() {
			return pobox;
		}

		public String getNeighborhood() {
			return neighborhood;
		}

		public String getStreet() {
			return street;
		}

		public String getCity() {
			return city;
		}

		public String getRegion() {
			return region;
		}

		public String getPostcode() {
			return postcode;
		}

		public String getCountry() {
			return country;
		}

		@Override
		public String getLocalTypeText() {
			return ContactsOperation.getDisplayTypeString(getType(), getLabel(), ContactsOperation.ADDRESS_TYPE_CONVERSION);
		}

		/**
		 * The address as makeFormattedAddress joins it, with the postcode before it in Japan and
		 * after it elsewhere, as the label puts them.
		 */
		@Override
		public String getLocalItemText() {
			String address = ContactsOperation.makeFormattedAddress(this);
			if (postcode.isEmpty() || address.isEmpty()) {
				return address + postcode;
			}
			if (Locale.getDefault().toString().equals(Locale.JAPAN.toString())) {
				return postcode + " " + address;
			}
			return address + " " + postcode;
		}
	}

	/**
	 * 組織
	 */
	public static class Company extends SelectItem {
		private String company;

		public Company(String company, int type, String label) {
			super(type, label);
			this.company = company;
		}

		public String getCompany() {
			return company;
		}

		@Override
		public String getLocalTypeText() {
			return ContactsOperation.getDisplayTypeString(getType(), getLabel(), ContactsOperation.COMPANY_TYPE_CONVERSION);
		}

		@Override
		public String getLocalItemText() {
			return company;
		}
	}

	/**
	 * URL. The provider's web site types have no conversion table, so only a custom label is
	 * shown as the type.
	 */
	public static class WebSiteURL extends SelectItem {
		private String url;

		public WebSiteURL(String url, int type, String label) {
			super(type, label);
			this.url = url;
		}

		public String getUrl() {
			return url;
		}

		@Override
		public String getLocalTypeText() {
			return ContactsOperation.getDisplayTypeString(getType(), getLabel(), new ContactsOperation.TypeString[0]);
		}

		@Override
		public String getLocalItemText() {
			return url;
		}
	}

	/**
	 * 写真
	 */
	public static class Photo {
		private Bitmap photo;

		public Photo(Bitmap photo) {
			this.photo = photo;
		}

		public Bitmap getPhoto() {
			return photo;
		}
	}
}
