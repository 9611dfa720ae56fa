/*
 * Holds six flags that select the contact fields to use: address, company, name, phone, mail and
 * photo. The no-argument constructor leaves them all false, and the full constructor sets each
 * one. clone builds a fresh instance from the current flags, and Serializable lets an instance be
 * written to a Bundle or a stream.
 */
package com.epson.ilabel;

import java.io.Serializable;

public class ContactsSetting implements Cloneable,Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean isSelectAddress;
	
	private boolean isSelectCompany;
	
	private boolean isSelectName;
	
	private boolean isSelectPhone;
	
	private boolean isSelectMail;
	
	private boolean isSelectPhoto;
	
	ContactsSetting()
	{}
	
	ContactsSetting(boolean isSelectAddress
			,boolean isSelectCompany
			,boolean isSelectName
			,boolean isSelectPhone
			,boolean isSelectMail
			,boolean isSelectPhoto)
	{
		this.isSelectAddress = isSelectAddress;
		this.isSelectCompany = isSelectCompany;
		this.isSelectName = isSelectName;
		this.isSelectPhone = isSelectPhone;
		this.isSelectMail = isSelectMail;
		this.isSelectPhoto = isSelectPhoto;
	}
	
	@Override
	protected ContactsSetting clone()
	{
		// Builds the copy through the constructor instead of super.clone(), so
		// CloneNotSupportedException never applies. Because the fields are primitives, changing
		// the copy leaves this instance unchanged.
		return new ContactsSetting(isSelectAddress
				,isSelectCompany
				,isSelectName
				,isSelectPhone
				,isSelectMail
				,isSelectPhoto);
	}
	
	public boolean isSelectAddress()
	{
		return isSelectAddress;
	}

	public void setSelectAddress(boolean isSelectAddress)
	{
		this.isSelectAddress = isSelectAddress;
	}

	public boolean isSelectCompany()
	{
		return isSelectCompany;
	}

	public void setSelectCompany(boolean isSelectCompany)
	{
		this.isSelectCompany = isSelectCompany;
	}

	public boolean isSelectName()
	{
		return isSelectName;
	}

	public void setSelectName(boolean isSelectName)
	{
		this.isSelectName = isSelectName;
	}

	public boolean isSelectPhone()
	{
		return isSelectPhone;
	}

	public void setSelectPhone(boolean isSelectPhone)
	{
		this.isSelectPhone = isSelectPhone;
	}

	public boolean isSelectMail()
	{
		return isSelectMail;
	}

	public void setSelectMail(boolean isSelectMail)
	{
		this.isSelectMail = isSelectMail;
	}

	public boolean isSelectPhoto()
	{
		return isSelectPhoto;
	}

	public void setSelectPhoto(boolean isSelectPhoto)
	{
		this.isSelectPhoto = isSelectPhoto;
	}

}
