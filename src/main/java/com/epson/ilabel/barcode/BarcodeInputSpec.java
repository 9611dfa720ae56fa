/*
 * Describes which text each barcode type accepts. Subclasses override the length limits, the
 * allowed-character regex, the start and stop characters and the check digit setting, and validate
 * applies them. validate keeps only the characters that match the pattern. It can report invalid
 * characters and an invalid length together in one result.
 */
package com.epson.ilabel.barcode;

import android.text.TextUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BarcodeInputSpec
{
	public enum CheckDigitSetting {
		AllowedToSelect,
		ForcedToOn,
		ForcedToOff
	}

	public enum ValidateError {
		InvalidLength,
		InvalidCharacter
	}

	protected static final String NumberTextPattern = "[0-9]+";
	
	protected int minCharacterCount(){return 1;}
	public int maxCharacterCount(){return Integer.MAX_VALUE;}
	protected String availableTextPattern(){return null;}
	public List<String> startCharacters(){return null;}
	public List<String> stopCharacters(){return null;}
	public CheckDigitSetting checkDigitSetting(){return CheckDigitSetting.ForcedToOn;}
	
	public boolean usesStartCharacter(){
		List<String> startChars = startCharacters();
		return (startChars != null && startChars.size() > 0);
	}

	/**
	 * Compares the pattern string itself, so only specs that return NumberTextPattern count as
	 * numbers-only.
	 */
	public boolean acceptsNumberOnly(){
		String pattern = availableTextPattern();
		return TextUtils.equals(pattern, NumberTextPattern);
	}
    
	public ValidateResult validate(String text){
		ValidateResult result = new ValidateResult(text);
    	int count = text.length();
    	
		// Example with the CODE39 pattern: "ab12" fails the full match, the matcher collects the
		// run "12", and the result text becomes "12" with InvalidCharacter.
		if(!TextUtils.isEmpty(text) && !text.matches(availableTextPattern())){
			Pattern p = Pattern.compile(availableTextPattern());

			Matcher m = p.matcher(text);
			StringBuffer buffer = new StringBuffer();
			
			while (m.find()) {
			    buffer.append(m.group());
			}
			
			result.text = buffer.toString();
			result.errors.add(ValidateError.InvalidCharacter);
		}
		
		// Length is checked on the original text, not the filtered one. Empty text gives a count
		// of 0, below the default minimum of 1, so it reports InvalidLength.
		if(count < minCharacterCount() || maxCharacterCount() < count){
			result.errors.add(ValidateError.InvalidLength);   
		}
		return result;
	}
	
	/**
	 * errors is a mutable EnumSet, so validate can add to it after construction.
	 */
	public static class ValidateResult {
		public String text;
		public Set<ValidateError> errors;
		
		ValidateResult(String text, ValidateError error){
			this.text = text;
			if(error==null){
				this.errors = EnumSet.noneOf(ValidateError.class);
			}else{
				this.errors = EnumSet.of(error);
			}
		}
		ValidateResult(String text, Set<ValidateError> errors){
			this.text = text;
			this.errors = EnumSet.copyOf(errors);
		}
		ValidateResult(String text){
			this.text = text;
			this.errors = EnumSet.noneOf(ValidateError.class);
		}
	}

}
