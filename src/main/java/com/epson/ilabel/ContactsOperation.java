/*
 * Reads contacts from the Android contacts provider and turns them into vCard text or plain
 * multi-line label text. Callers first get a list of (id, display name) pairs, either every
 * contact or those matched by a search string. They then expand the pairs into ContactsInfo
 * objects with getContactsInfo, which runs one Data-table query per kind of detail enabled in a
 * ContactsSetting. The same ContactsSetting flags pick which fields makeVcardText and
 * makeContactsString write. The TypeString tables map provider type codes to vCard TYPE parameters
 * and to display text, and getAllType decides whether each detail kind keeps only its first row or
 * every row.
 */
package com.epson.ilabel;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.util.Log;

import com.epson.lwprint.sdk.LWPrintBitmapBinarizer;

import java.util.ArrayList;

/**
 * Every provider access goes through the Context given at construction, so an instance must not
 * outlive that Context.
 */
public class ContactsOperation {
	private static final String TAG = "ContactsOperation";

	/**
	 * BEGIN, VERSION and END frame every card from makeVcardText; CR ends each line of both the
	 * vCard and the plain text.
	 */
	public static final String BEGIN = "BEGIN:VCARD";
	public static final String END = "END:VCARD";
	public static final String CR = "\n";

	public static final String VERSION = "VERSION:3.0";
	public static final String NAME = "N";
	public static final String FULL_NAME = "FN";
	public static final String TEL = "TEL";
	public static final String EMAIL = "EMAIL";
	public static final String ADR = "ADR";
	public static final String ORG = "ORG";
	/**
	 * Prefix for each vCard TYPE parameter; getVCardType adds it before each value, and
	 * getVcardTypeString adds it before a quoted custom label.
	 */
	public static final String TYPE = "TYPE=";

	// vCard TYPE parameter values
	public static final String PARAM_TYPE_VOICE = "VOICE";
	public static final String PARAM_TYPE_CELL = "CELL";
	public static final String PARAM_TYPE_FAX = "FAX";
	public static final String PARAM_TYPE_PAGER = "PAGER";
	public static final String PARAM_TYPE_HOME = "HOME";
	public static final String PARAM_TYPE_WORK = "WORK";
	public static final String PARAM_TYPE_CAR = "CAR";
	public static final String PARAM_TYPE_PREF = "PREF";
	public static final String PARAM_TYPE_ISDN = "ISDN";
	public static final String PARAM_TYPE_MSG = "MSG";
	public static final String PARAM_TYPE_TLX = "TLX";

	/**
	 * Each lookup scans a table in order and stops at the first entry whose code equals the row's
	 * type. An entry with an empty first value yields no vCard TYPE parameter and empty display
	 * text, as for TYPE_CALLBACK or TYPE_RADIO.
	 */
	public static final TypeString[] PHONE_TYPE_CONVERSION = {
		new TypeString(Phone.TYPE_HOME, PARAM_TYPE_HOME),
		new TypeString(Phone.TYPE_MOBILE, PARAM_TYPE_CELL),
		new TypeString(Phone.TYPE_WORK, PARAM_TYPE_WORK),
		new TypeString(Phone.TYPE_FAX_WORK, PARAM_TYPE_WORK, PARAM_TYPE_FAX),
		new TypeString(Phone.TYPE_FAX_HOME, PARAM_TYPE_HOME, PARAM_TYPE_FAX),
		new TypeString(Phone.TYPE_PAGER, PARAM_TYPE_PAGER),
		new TypeString(Phone.TYPE_OTHER, PARAM_TYPE_VOICE),
		new TypeString(Phone.TYPE_CALLBACK, ""),
		new TypeString(Phone.TYPE_CAR, PARAM_TYPE_CAR),
		new TypeString(Phone.TYPE_COMPANY_MAIN, PARAM_TYPE_WORK, PARAM_TYPE_PREF),
		new TypeString(Phone.TYPE_ISDN, PARAM_TYPE_ISDN),
		new TypeString(Phone.TYPE_MAIN, PARAM_TYPE_PREF),
		new TypeString(Phone.TYPE_OTHER_FAX, PARAM_TYPE_FAX),
		new TypeString(Phone.TYPE_RADIO, ""),
		new TypeString(Phone.TYPE_TELEX, PARAM_TYPE_TLX),
		new TypeString(Phone.TYPE_TTY_TDD, ""),
		new TypeString(Phone.TYPE_WORK_MOBILE, PARAM_TYPE_WORK, PARAM_TYPE_CELL),
		new TypeString(Phone.TYPE_WORK_PAGER, PARAM_TYPE_WORK, PARAM_TYPE_PAGER),
		new TypeString(Phone.TYPE_ASSISTANT, ""),
		new TypeString(Phone.TYPE_MMS, PARAM_TYPE_MSG)
	};

	// Mail Type strings
	public static final TypeString[] MAIL_TYPE_CONVERSION = {
		new TypeString(CommonDataKinds.Email.TYPE_HOME, PARAM_TYPE_HOME),
		new TypeString(CommonDataKinds.Email.TYPE_WORK, PARAM_TYPE_WORK),
		new TypeString(CommonDataKinds.Email.TYPE_OTHER, ""),
		new TypeString(CommonDataKinds.Email.TYPE_MOBILE, PARAM_TYPE_CELL)
	};

	// Address Type strings
	public static final TypeString[] ADDRESS_TYPE_CONVERSION = {
		new TypeString(StructuredPostal.TYPE_HOME, PARAM_TYPE_HOME),
		new TypeString(StructuredPostal.TYPE_WORK, PARAM_TYPE_WORK),
		new TypeString(StructuredPostal.TYPE_OTHER, "")
	};
	
	// Company Type strings
	public static final TypeString[] COMPANY_TYPE_CONVERSION = {
		new TypeString(Organization.TYPE_WORK, PARAM_TYPE_WORK),
		new TypeString(Organization.TYPE_OTHER, "")
	};

	/**
	 * Context used only to reach its ContentResolver.
	 */
	private Context context;
	/**
	 * When false, each per-kind fetch keeps only the first provider row and marks it selected;
	 * when true, it keeps every row and marks none here.
	 */
	private boolean getAllType = false;
	
	public ContactsOperation(Context context) {
		this.context = context;
	}

	/**
	 * Pass true to load every phone, mail, address and company row per contact, so a later step
	 * can choose among them.
	 */
	public ContactsOperation(Context context, boolean getAllType) {
		this.context = context;
		this.getAllType = getAllType;
	}

	/**
	 * Builds a card from BEGIN, VERSION, then N/FN, TEL, EMAIL, ADR and ORG in that fixed order,
	 * each only if its setting flag is on and the contact has a selected item. It ends with END.
	 * Lines end with "\n", and no value is escaped.
	 */
	public String makeVcardText(ContactsSetting cs, ContactsInfo c) {
		StringBuffer text = new StringBuffer();
		text.append(BEGIN);
		text.append(CR);

		text.append(VERSION);
		text.append(CR);

		// N writes family then given name, with empty slots for the remaining name parts; null
		// parts become empty strings. Example: family F, given G, display "G F" gives "N:F;G;;;"
		// and "FN:G F".
		if (cs.isSelectName()) {
			ContactsInfo.Name name = c.getName();
			if (name != null) {
				text.append(NAME);
				text.append(":");
				text.append(name.getFamilyName() != null ? name.getFamilyName() : "");
				text.append(";");
				text.append(name.getGivenName() != null ? name.getGivenName() : "");
				text.append(";;;");
				text.append(CR);
				text.append(FULL_NAME);
				text.append(":");
				text.append(name.getDisplayName() != null ? name.getDisplayName() : "");
				text.append(CR);
			}
		}
		if (cs.isSelectPhone()) {
			ContactsInfo.Phone phone = c.getSelectedPhone();
			if (phone != null) {
				text.append(TEL);
				// Example: a work-fax number 555 gives "TEL;TYPE=WORK;TYPE=FAX:555", while a
				// callback number has an empty type string and gives "TEL:555".
				String typeStr = getVcardTypeString(phone.getType(), phone.getLabel(), PHONE_TYPE_CONVERSION);
				if (!typeStr.equals("")) {
					text.append(";");
					text.append(typeStr);
				}
				text.append(":");
				text.append(phone.getNumber());
				text.append(CR);
			}
		}
		if (cs.isSelectMail()) {
			ContactsInfo.MailAddress mailAddress = c.getSelectedMailAddress();
			if (mailAddress != null) {
				text.append(EMAIL);
				String typeStr = getVcardTypeString(mailAddress.getType(), mailAddress.getLabel(), MAIL_TYPE_CONVERSION);
				if (!typeStr.equals("")) {
					text.append(";");
					text.append(typeStr);
				}
				text.append(":");
				text.append(mailAddress.getMailAddress());
				text.append(CR);
			}
		}
		// ADR writes PO box, neighborhood, street, city, region and postcode, separated and
		// followed by ";"; the country is not written.
		if (cs.isSelectAddress()) {
			ContactsInfo.Address address = c.getSelectedAddress();
			if (address != null) {
				text.append(ADR);
				String typeStr = getVcardTypeString(address.getType(), address.getLabel(), ADDRESS_TYPE_CONVERSION);
				if (!typeStr.equals("")) {
					text.append(";");
					text.append(typeStr);
				}
				text.append(":");
				text.append(address.getPobox());
				text.append(";");
				text.append(address.getNeighborhood());
				text.append(";");
				text.append(address.getStreet());
				text.append(";");
				text.append(address.getCity());
				text.append(";");
				text.append(address.getRegion());
				text.append(";");
				text.append(address.getPostcode());
				text.append(";");
				text.append(CR);
			}
		}
		if (cs.isSelectCompany()) {
			ContactsInfo.Company company = c.getSelectedCompany();
			if (company != null) {
				text.append(ORG);
				String typeStr = getVcardTypeString(company.getType(), company.getLabel(), COMPANY_TYPE_CONVERSION);
				if (!typeStr.equals("")) {
					text.append(";");
					text.append(typeStr);
				}
				text.append(":");
				text.append(company.getCompany());
				text.append(CR);
			}
		}
		text.append(END);
		text.append(CR);

		return text.toString();
	}

	/**
	 * Finds the vCard parameter text for a type code and returns an empty string when no entry
	 * matches, so the caller writes no parameter. A type of 0 with a non-null label overrides any
	 * table match. Example: type 0 and label L gives TYPE="L", quotes included.
	 */
	private static String getVcardTypeString(int type, String label, TypeString[] convertion) {
		String typeStr = "";
		for (int i = 0; i < convertion.length; i++) {
			TypeString ts = convertion[i];
			if (type == ts.getNumber()) {
				typeStr = ts.getVCardType();
				break;
			}
		}
		// type 0 is a custom type with its own label
		if (type == 0 && label != null) {
			// The label is put in double quotes as it stands; quotes inside it are not escaped.
			typeStr = TYPE + "\"" + label + "\"";
		}
		return typeStr;
	}
	
	/**
	 * Same lookup as getVcardTypeString but returns display text. A work-fax phone gives "WORK
	 * FAX", and a custom label is returned bare, without quotes or a prefix.
	 */
	public static String getDisplayTypeString(int type, String label, TypeString[] convertion) {
		String typeStr = "";
		for (int i = 0; i < convertion.length; i++) {
			TypeString ts = convertion[i];
			if (type == ts.getNumber()) {
				typeStr = ts.getDisplayType();
				break;
			}
		}
		// type 0 is a custom type with its own label
		if (type == 0 && label != null) {
			typeStr = label;
		}
		return typeStr;
	}
	
	/**
	 * Pairs a provider type code with one or two vCard TYPE values; typeStr2 is null for the
	 * one-value form.
	 */
	static class TypeString {
		
		/**
		 * Provider type code compared against each row's TYPE column.
		 */
		int number;
		String typeStr1;
		String typeStr2;
		
		TypeString(int number, String typeStr) {
			this.number = number;
			this.typeStr1 = typeStr;
			this.typeStr2 = null;
		}
		
		TypeString(int number, String typeStr1, String typeStr2) {
			this.number = number;
			this.typeStr1 = typeStr1;
			this.typeStr2 = typeStr2;
		}
		
		/**
		 * Example: (TYPE_WORK_MOBILE, WORK, CELL) gives "TYPE=WORK;TYPE=CELL"; a one-value entry
		 * gives just "TYPE=WORK".
		 */
		public String getVCardType() {
			// An empty first value yields "" even if a second value were set.
			if (typeStr1.equals("")) {
				return "";
			}
			String vcardType = TYPE + typeStr1;
			if (typeStr2 != null) {
				vcardType = vcardType + ";" + TYPE + typeStr2;
			}
			return vcardType;
		}
		
		/**
		 * Joins both values with a space, so (WORK, PAGER) shows "WORK PAGER"; unlike getVCardType
		 * it does not special-case an empty first value.
		 */
		public String getDisplayType() {
			String displayType = typeStr1;
			if (typeStr2 != null) {
				displayType = displayType + " " + typeStr2;
			}
			return displayType;
		}
		
		public int getNumber() {
			return number;
		}

		public void setNumber(int number) {
			this.number = number;
		}
	}
	
   /**
    * Lists every contact with its id and display name, in the order the provider returns them and
    * with no filtering.
    */
   public ArrayList<ContactsInfo.Contacts> getContactsList() {
		ArrayList<ContactsInfo.Contacts> dataList = new ArrayList<ContactsInfo.Contacts>();

		long contactsIdLong = 0;
		String displayName = null;

		ContentResolver cr = context.getContentResolver();

		Cursor cContacts = cr.query(
				ContactsContract.Contacts.CONTENT_URI,
				new String[] {
						ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME
				},
				null,
				null,
				null);

		// moveToFirst is false on an empty cursor, so no contacts yields an empty list instead of
		// reading a row that does not exist.
		if (cContacts.moveToFirst()) {
			do {
				contactsIdLong = cContacts.getInt(0);
				displayName = cContacts.getString(1);

				Log.d("contactsId", "contactsId : " + contactsIdLong);
				Log.d("displayName", "displayName : " + displayName);

				ContactsInfo.Contacts contacts = new ContactsInfo.Contacts(contactsIdLong, displayName);
				dataList.add(contacts);
			} while (cContacts.moveToNext());
		}
		cContacts.close();
		return dataList;
	}
   
   /**
    * Searches contacts by text and returns one entry per matching Data row, so a contact with
    * several matching rows appears more than once. A null queryString throws at length().
    */
   public ArrayList<ContactsInfo.Contacts> getContactsList(String queryString) {
		ArrayList<ContactsInfo.Contacts> dataList = new ArrayList<ContactsInfo.Contacts>();

		long contactsIdLong = 0;
		String displayName = null;

		ContentResolver cr = context.getContentResolver();

		Cursor cContacts;
		
		// Strings shorter than 3 characters skip both quote stripping and whitespace normalization
		// and are searched as given, so "ab" becomes query("ab").
		if (queryString.length() >= 3) {
			// A fully quoted string is searched as one phrase with the quotes removed: "\"a b\""
			// becomes query("a b"), even though it contains a space.
			if (queryString.matches("^\".*\"$")){
				queryString = queryString.substring(1, queryString.length()-1);
				cContacts = query(queryString);
		    } else {
		        // The single char built from 0x3000 is replaced by an ASCII space before
		        // splitting, so both kinds of space separate words.
		        char[] spaceChars = {0x3000};
				String wspace = new String(spaceChars);
				String normalizedQuery = queryString.replaceAll(wspace, " ");
				normalizedQuery = normalizedQuery.trim();
				// After trimming and collapsing runs of spaces, " x   y " becomes "x y", and the
				// split yields exactly ["x", "y"] with no empty words.
				normalizedQuery = normalizedQuery.replaceAll(" {2,}", " ");
			    // Two or more words go to the all-words query; a single word goes to the
			    // one-string query.
			    String[] queryStringArray = normalizedQuery.split(" ");
			    if (queryStringArray.length > 1){
			    	cContacts = query(queryStringArray);
			    } else {
			    	cContacts = query(normalizedQuery);
			    }
		    }
		} else {
			// Every branch assigns cContacts, so it is always set when the rows are read below.
			cContacts = query(queryString);
		}

		if (cContacts.moveToFirst()) {
			do {
				contactsIdLong = cContacts.getInt(0);
				displayName = cContacts.getString(1);

				ContactsInfo.Contacts contacts = new ContactsInfo.Contacts(contactsIdLong, displayName);
				dataList.add(contacts);
			} while (cContacts.moveToNext());
		}
		cContacts.close();
		return dataList;
	}
   
   /**
    * Matches any non-group-membership Data row whose DATA1 or display name contains the text, or a
    * structured-name row whose DATA7, DATA8 or DATA9 contains it. Results are ordered by contact
    * id.
    */
   Cursor query(String queryString){
	   
	   ContentResolver cr = context.getContentResolver();
	   
	   String likeArg = "%" + queryString + "%";
	   
	   // The text only reaches the provider as the five bound "?" arguments, so each of the five
	   // LIKE tests gets the same "%text%" value; % and _ in the text still act as LIKE wildcards.
	   Cursor cContacts = cr.query(
			Data.CONTENT_URI,
			new String[] { Data.CONTACT_ID, Data.DISPLAY_NAME },
			Data.MIMETYPE + " != '" + GroupMembership.CONTENT_ITEM_TYPE + "' "
			+ "and (" + Data.DATA1 + " LIKE ?" 
			+ " or (" +  Data.MIMETYPE + " = '" + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' and " + Data.DATA7 + " LIKE ?)"
			+ " or (" +  Data.MIMETYPE + " = '" + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' and " + Data.DATA8 + " LIKE ?)"
			+ " or (" +  Data.MIMETYPE + " = '" + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' and " + Data.DATA9 + " LIKE ?)"
			+ " or " + Data.DISPLAY_NAME + " LIKE ?)",
			new String[] { likeArg, likeArg, likeArg, likeArg, likeArg },
			Data.CONTACT_ID);
	   
	   return cContacts;
   }
   
   /**
    * Builds five AND-joined groups, one per column, and ORs them. Because SQL binds AND tighter
    * than OR, a row matches only if one column contains every word. The sort order is null, so row
    * order is left to the provider.
    */
   Cursor query(String[] queryStringArray) {
	   
	   String filterDATA1 = "";
	   String filterDATA7 = "";
	   String filterDATA8 = "";
	   String filterDATA9 = "";
	   String filterDISPLAY_NAME = "";

	   // one argument per placeholder, grouped in the order the filters are joined
	   int count = queryStringArray.length;
	   String[] selectionArgs = new String[count * 5];

	   for (int i=0; i<queryStringArray.length; i++) {   
		   filterDATA1 += Data.DATA1 + " LIKE ?";
		   filterDATA7 += "(" +  Data.MIMETYPE + " = '" + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' and " + Data.DATA7 + " LIKE ?)";
		   filterDATA8 += "(" +  Data.MIMETYPE + " = '" + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' and " + Data.DATA8 + " LIKE ?)";
		   filterDATA9 += "(" +  Data.MIMETYPE + " = '" + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' and " + Data.DATA9 + " LIKE ?)";
		   filterDISPLAY_NAME += Data.DISPLAY_NAME + " LIKE ?";
		   String likeArg = "%" + queryStringArray[i] + "%";
		   for (int k = 0; k < 5; k++) {
			   // Placeholders appear grouped by column, then by word, so word i for column group k
			   // goes to index k*count+i. With two words w0 and w1, indexes 0,2,4,6,8 hold %w0%
			   // and 1,3,5,7,9 hold %w1%, matching DATA1 ?, DATA1 ?, DATA7 ?, DATA7 ?, and so on.
			   selectionArgs[k * count + i] = likeArg;
		   }
		   if (i<(queryStringArray.length-1)){
			   filterDATA1 += " AND ";
			   filterDATA7 += " AND ";
			   filterDATA8 += " AND ";
			   filterDATA9 += " AND ";
			   filterDISPLAY_NAME += " AND ";
		   }
	   }
	   
	   // The outer parentheses keep the group-membership exclusion applied to every OR branch.
	   String filter = Data.MIMETYPE + " != '" + GroupMembership.CONTENT_ITEM_TYPE + "' and ("
			   + filterDATA1 + " or " + filterDATA7 + " or " + filterDATA8 + " or " + filterDATA9 + " or " + filterDISPLAY_NAME + ")";
	   
	   ContentResolver cr = context.getContentResolver();
	   
	   Cursor cContacts = cr.query(
			Data.CONTENT_URI,
			new String[] { Data.CONTACT_ID, Data.DISPLAY_NAME },
			filter,
			selectionArgs,
			null);
	   
	   return cContacts;
   }

	/**
	 * Returns null if either argument is null. Otherwise it builds a ContactsInfo and fills only
	 * its name, whatever the setting flags say.
	 */
	public ContactsInfo getContactsInfo(ContactsSetting setting, ContactsInfo.Contacts c) {
		ContactsInfo ci = null;
		if (setting != null && c != null) {
			ci = new ContactsInfo(c);
			ContentResolver cr = context.getContentResolver();
			getContactsName(cr, ci);
		}
		return ci;
	}
	
	/**
	 * Reads only the first structured-name row. A contact with no such row keeps whatever name ci
	 * already had. Any exception is logged and swallowed, so the caller continues without a name.
	 */
	private void getContactsName(ContentResolver cr, ContactsInfo ci) {
		try {
            Cursor cData = cr.query(
					Data.CONTENT_URI,
					null,
					Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
					new String[] {
							String.valueOf(ci.getContacts().getId()),
							CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE },
					null);
            if (cData.moveToFirst()) {
            	String displayName = "";
            	String givenName = "";
            	String familyName = "";
            	// Null columns stay as empty strings, so the stored Name never holds null parts
            	// from this path.
            	if ( !cData.isNull(cData.getColumnIndex(CommonDataKinds.StructuredName.DISPLAY_NAME)) ) {
                	displayName = cData.getString(cData.getColumnIndex(CommonDataKinds.StructuredName.DISPLAY_NAME));
                }
            	if ( !cData.isNull(cData.getColumnIndex(CommonDataKinds.StructuredName.GIVEN_NAME)) ) {
                	givenName = cData.getString(cData.getColumnIndex(CommonDataKinds.StructuredName.GIVEN_NAME));
                }
            	if ( !cData.isNull(cData.getColumnIndex(CommonDataKinds.StructuredName.FAMILY_NAME)) ) {
                	familyName = cData.getString(cData.getColumnIndex(CommonDataKinds.StructuredName.FAMILY_NAME));
                }
                Log.d("displayName", "displayName : " + displayName);
                Log.d("givenName", "givenName : " + givenName);
                Log.d("familyName", "familyName : " + familyName);
                
                ci.setName(new ContactsInfo.Name(displayName, givenName, familyName));
            }
            cData.close();
		} catch (Exception e) {
			Log.d("ContactsOperation", e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Collects the postal rows for ci's contact and stores them with setAddressList. If the query
	 * or a column read throws, the catch logs it and the list is never set.
	 */
	private void getContactsAddress(ContentResolver cr, ContactsInfo ci) {
		try {
			ArrayList<ContactsInfo.Address> dataList = new ArrayList<ContactsInfo.Address>();
            Cursor cData = cr.query(
					Data.CONTENT_URI,
					null,
					Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
					new String[] {
							String.valueOf(ci.getContacts().getId()),
							StructuredPostal.CONTENT_ITEM_TYPE },
					null);
            if (cData.moveToFirst()) {
                do {
                    String formattedAddress = cData.getString(cData.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));
                    int type = cData.getInt(cData.getColumnIndex(StructuredPostal.TYPE));
                    String label = cData.getString(cData.getColumnIndex(StructuredPostal.LABEL));
    				String street = cData.getString(cData.getColumnIndex(StructuredPostal.STREET));
    				String pobox = cData.getString(cData.getColumnIndex(StructuredPostal.POBOX));
    				String neighborhood = cData.getString(cData.getColumnIndex(StructuredPostal.NEIGHBORHOOD));
    				String city = cData.getString(cData.getColumnIndex(StructuredPostal.CITY));
    				String region = cData.getString(cData.getColumnIndex(StructuredPostal.REGION));
    				String postcode = cData.getString(cData.getColumnIndex(StructuredPostal.POSTCODE));
    				String country = cData.getString(cData.getColumnIndex(StructuredPostal.COUNTRY));
                    Log.d("formattedAddress", "formattedAddress : " + formattedAddress);
                    Log.d("type", "type : " + type);
                    Log.d("label", "label : " + label);
                    Log.d("street", "street : " + street);
                    Log.d("pobox", "pobox : " + pobox);
                    Log.d("neighborhood", "neighborhood : " + neighborhood);
                    Log.d("city", "city : " + city);
                    Log.d("region", "region : " + region);
                    Log.d("postcode", "postcode : " + postcode);
                    Log.d("country", "country : " + country);

                    ContactsInfo.Address item = new ContactsInfo.Address(
                    		formattedAddress,
                    		type,
                            label,
                            street,
                            pobox,
                            neighborhood,
                            city,
                            region,
                            postcode,
                            country);
                    dataList.add(item);

                    // 設定画面による　
                    if (!getAllType) {
	                    // Marking the first row selected before stopping gives the vCard and
	                    // display code exactly one address to use when only one row is fetched.
	                    item.setSelected(true);
	                    break;
                    }
                } while (cData.moveToNext());
            }
            cData.close();
            ci.setAddressList(dataList);
		} catch (Exception e) {
			Log.d("ContactsOperation", e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Same pattern as the address fetch for phone rows: number, type code and label. It stops
	 * after the first row unless getAllType is set.
	 */
	private void getContactsPhone(ContentResolver cr, ContactsInfo ci) {
		try {
			ArrayList<ContactsInfo.Phone> dataList = new ArrayList<ContactsInfo.Phone>();
            Cursor cData = cr.query(
					Data.CONTENT_URI,
					null,
					Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
					new String[] {
							String.valueOf(ci.getContacts().getId()),
							Phone.CONTENT_ITEM_TYPE },
					null);
            if (cData.moveToFirst()) {
                do {
                    String number = cData.getString(cData.getColumnIndex(Phone.NUMBER));
                    int type = cData.getInt(cData.getColumnIndex(Phone.TYPE));
                    String label = cData.getString(cData.getColumnIndex(Phone.LABEL));
                    Log.d("number", "number : " + number);
                    Log.d("type", "type : " + type);
                    Log.d("label", "label : " + label);

                    ContactsInfo.Phone item = new ContactsInfo.Phone(number, type, label);
                    dataList.add(item);
                    // 設定画面による　
                    if (!getAllType) {
	                    item.setSelected(true);
	                    break;
                    }
                } while (cData.moveToNext());
            }
            cData.close();
            ci.setPhoneList(dataList);
		} catch (Exception e) {
			Log.d("ContactsOperation", e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Same pattern for email rows; the address column becomes the MailAddress value and is set
	 * with setMailAddressList.
	 */
	private void getContactsMail(ContentResolver cr, ContactsInfo ci) {
		try {
			ArrayList<ContactsInfo.MailAddress> dataList = new ArrayList<ContactsInfo.MailAddress>();
            Cursor cData = cr.query(
					Data.CONTENT_URI,
					null,
					Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
					new String[] {
							String.valueOf(ci.getContacts().getId()),
							Email.CONTENT_ITEM_TYPE },
					null);
            if (cData.moveToFirst()) {
                do {
                    String email = cData.getString(cData.getColumnIndex(Email.ADDRESS));
                    int type = cData.getInt(cData.getColumnIndex(Email.TYPE));
                    String label = cData.getString(cData.getColumnIndex(Email.LABEL));

                    Log.d("email", "email : " + email);
                    Log.d("type", "type : " + type);
                    Log.d("label", "label : " + label);

                    ContactsInfo.MailAddress item = new ContactsInfo.MailAddress(email, type, label);
                    dataList.add(item);
                    // 設定画面による　
                    if (!getAllType) {
	                    item.setSelected(true);
	                    break;
                    }
                } while (cData.moveToNext());
            }
            cData.close();
            ci.setMailAddressList(dataList);
		} catch (Exception e) {
			Log.d("ContactsOperation", e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Same pattern for organization rows; only the company name, type and label are read, and the
	 * list is set with setCompanyList.
	 */
	private void getContactsCompany(ContentResolver cr, ContactsInfo ci) {
		try {
			ArrayList<ContactsInfo.Company> dataList = new ArrayList<ContactsInfo.Company>();
            Cursor cData = cr.query(
					Data.CONTENT_URI,
					null,
					Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
					new String[] {
							String.valueOf(ci.getContacts().getId()),
							Organization.CONTENT_ITEM_TYPE },
					null);
            if (cData.moveToFirst()) {
                do {
                    String campanyName = cData.getString(cData.getColumnIndex(Organization.COMPANY));
                    int type = cData.getInt(cData.getColumnIndex(Organization.TYPE));
                    String label = cData.getString(cData.getColumnIndex(Organization.LABEL));

                    Log.d("campanyName", "campanyName : " + campanyName);
                    Log.d("type", "type : " + type);
                    Log.d("label", "label : " + label);

                    ContactsInfo.Company item = new ContactsInfo.Company(campanyName, type, label);
                    dataList.add(item);
                    // 設定画面による　
                    if (!getAllType) {
	                    item.setSelected(true);
	                    break;
                    }
                } while (cData.moveToNext());
            }
            cData.close();
            ci.setCompanyList(dataList);
		} catch (Exception e) {
			Log.d("ContactsOperation", e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the contact photo and binarizes it with the SDK.
	 * @param cr
	 * @param ci
	 */
	private void getContactsPhoto(ContentResolver cr, ContactsInfo ci) {
		// The cursor is declared outside try so finally can close it on every path, including when
		// decoding throws.
		Cursor cData = null;
        try {
        	Bitmap bitmap = null;
        	byte[] bytes = null;
            cData = cr.query(
					Data.CONTENT_URI,
					null,
					Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
					new String[] {
							String.valueOf(ci.getContacts().getId()),
							CommonDataKinds.Photo.CONTENT_ITEM_TYPE },
					null);
            // Each photo row with a non-null blob replaces the stored photo, so with several rows
            // the last decodable one is kept.
            if (cData.moveToFirst()) {
                do {
                	bytes = cData.getBlob(cData.getColumnIndex(CommonDataKinds.Photo.PHOTO));
		    		if (bytes != null) {
		    		    // If the bytes cannot be decoded, decodeByteArray returns null, the
		    		    // getWidth call throws, and the catch logs it without setting a photo.
		    		    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		    		    bitmap = LWPrintBitmapBinarizer.
		    		             convertByThreshold(bitmap, bitmap.getWidth(), bitmap.getHeight(), Color.BLACK, 128);
		    		    // The photo stored is the binarized bitmap returned by convertByThreshold
		    		    // with black and 128, not the decoded original.
		    		    ci.setPhoto(new ContactsInfo.Photo(bitmap));
		    		}
                } while (cData.moveToNext());
            }
		} catch (Exception e) {
			Log.d("ContactsOperation", e.getMessage());
			e.printStackTrace();
		} finally {
			if (cData != null) {
				cData.close();
			}
		}
	}
	

	/**
	 * Builds one ContactsInfo per input pair, in input order, and fills each enabled detail kind
	 * with its own query. An exception in one fetch is swallowed there, so the other kinds and
	 * later contacts still load.
	 */
	public ArrayList<ContactsInfo> getContactsInfo(ContactsSetting cs, ArrayList<ContactsInfo.Contacts> dataList) {

		ContentResolver cr = context.getContentResolver();

		ArrayList<ContactsInfo> al = new ArrayList<ContactsInfo>();
		
		for (int i = 0; i < dataList.size(); i++) {
			ContactsInfo.Contacts contacts = dataList.get(i);
			// The entry is added before it is filled, so a contact whose fetches all fail still
			// appears with only its id and display name.
			ContactsInfo ci = new ContactsInfo(contacts, null, null, null, null, null, null);
			al.add(ci);
			// Each fetch runs one provider query per contact, so n contacts with k enabled kinds
			// cost n*k queries.
			if (cs.isSelectAddress()) getContactsAddress(cr, ci);
			if (cs.isSelectName()) getContactsName(cr, ci);
			if (cs.isSelectCompany()) getContactsCompany(cr, ci);
			if (cs.isSelectPhone()) getContactsPhone(cr, ci);
			if (cs.isSelectMail()) getContactsMail(cr, ci);
			if (cs.isSelectPhoto()) getContactsPhoto(cr, ci);
		}
		return al;
	}
	
	/**
	 * Returns one string per contact, in the same order, using the same field order and rules as
	 * the single-contact version. A contact with no non-empty enabled fields gives "".
	 */
	public static ArrayList<String> makeContactsString(ContactsSetting cs, ArrayList<ContactsInfo> allDataList) {
		ArrayList<String> al = new ArrayList<String>();
		for (int i = 0; i < allDataList.size(); i++) {
			ContactsInfo ci = allDataList.get(i);			
			StringBuffer sb = new StringBuffer();
			if( cs.isSelectAddress() && !"".equals(ci.getDisplayAddress()) ){
				sb.append( ci.getDisplayAddress() ).append( "\n" );
			}
			if( cs.isSelectName() && !"".equals(ci.getDisplayName()) ){
				sb.append( ci.getDisplayName() ).append( "\n" );
			}
			if( cs.isSelectCompany() && !"".equals(ci.getDisplayCompany()) ){
				sb.append( ci.getDisplayCompany() ).append( "\n" );
			}
			if( cs.isSelectPhone() && !"".equals(ci.getDisplayPhone()) ){
				sb.append( ci.getDisplayPhone() ).append( "\n" );
			}
			if( cs.isSelectMail() && !"".equals(ci.getDisplayMail()) ){
				sb.append( ci.getDisplayMail() ).append( "\n" );
			}
			// Removes the "\n" left after the last field, so fields are separated but not
			// terminated: address A and name N give "A\nN".
			if( sb.length() != 0 ){
				sb.deleteCharAt( sb.length()-1 );
			}
			al.add( sb.toString() );
		}
		return al;
	}
	
	/**
	 * Joins the enabled, non-empty display fields in the order address, name, company, phone,
	 * mail, one per line.
	 */
	public static String makeContactsString(ContactsSetting cs, ContactsInfo ci) {	
		StringBuffer sb = new StringBuffer();
		if( cs.isSelectAddress() && !"".equals(ci.getDisplayAddress()) ){
			sb.append( ci.getDisplayAddress() ).append( "\n" );
		}
		// Only the name has a null check here; the other getters are compared against "" directly,
		// and a null from them would be appended.
		if( cs.isSelectName() && ci.getDisplayName() != null && !"".equals(ci.getDisplayName()) ){
			sb.append( ci.getDisplayName() ).append( "\n" );
		}
		if( cs.isSelectCompany() && !"".equals(ci.getDisplayCompany()) ){
			sb.append( ci.getDisplayCompany() ).append( "\n" );
		}
		if( cs.isSelectPhone() && !"".equals(ci.getDisplayPhone()) ){
			sb.append( ci.getDisplayPhone() ).append( "\n" );
		}
		if( cs.isSelectMail() && !"".equals(ci.getDisplayMail()) ){
			sb.append( ci.getDisplayMail() ).append( "\n" );
		}
		if( sb.length() != 0 ){
			sb.deleteCharAt( sb.length()-1 );
		}
		return sb.toString();
	}

	/*
	 * Joins the address parts with spaces
	 */
	public static String makeFormattedAddress(ContactsInfo.Address address) {		
		// The order here is neighborhood, PO box, street, city, region, postcode, which differs
		// from the vCard ADR order. Empty parts still get their space, so only street S and city C
		// give " S C  " with a leading space.
		char separator = ' ';
		StringBuffer sb = new StringBuffer();
		sb.append(address.getNeighborhood());
		sb.append(separator);
		sb.append(address.getPobox());
		sb.append(separator);
		sb.append(address.getStreet());
		sb.append(separator);
		sb.append(address.getCity());
		sb.append(separator);
		sb.append(address.getRegion());
		sb.append(separator);
		sb.append(address.getPostcode());
		return sb.toString();
	}
	
	/*
	 * 名字、苗字の文字列化
	 */
	public static String makeFormattedName(ContactsInfo.Name name) {		
		// Given name first, then family name: given G and family F give "G F", and a null part is
		// appended as "null".
		char separator = ' ';
		StringBuffer sb = new StringBuffer();
		sb.append(name.getGivenName());
		sb.append(separator);
		sb.append(name.getFamilyName());
		return sb.toString();
	}

}
