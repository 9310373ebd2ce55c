/*
 * Loads key/value settings once, at construction, from an application meta-data string that is
 * ROT13-shifted and then Base64-encoded, and answers lookups from the resulting table. The decoded
 * text is a list of key=value entries separated by semicolons. readConfig and readConfigLong
 * return an empty string or 0 when a key is missing or unparsable instead of throwing. In debug
 * mode, construction also logs the signing certificate's SHA-1 and MD5 fingerprints.
 */
package com.allatia;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

/**
 * Key/value settings read from the application's manifest meta-data entry "com.allatia.config".
 */
public class AppConfig{
	/**
	 * Filled only by loadConfig; it stays empty if the meta-data is missing or cannot be decoded.
	 */
	private Hashtable config;

	Activity activity;
	
	public AppConfig(Activity activity){
		this.activity = activity;
		loadConfig();
	}
	 

	
	private void log(String msg){
		JNexusInterface.logDebug("AppConfig: " + msg);
	}


	private void loadConfig(){

		// In debug mode, log the signing certificate fingerprints
		if (JNexusInterface.debugMode) {
		    try {
		        PackageInfo info = activity.getPackageManager().getPackageInfo(
		                activity.getPackageName(), 
		                PackageManager.GET_SIGNATURES);
		        for (Signature signature : info.signatures) {
		            StringBuilder hexString = new StringBuilder();
		            // "SHA" selects SHA-1 in the standard providers; each digest byte is then
		            // printed as two lowercase hex digits, with colons between bytes.
		            MessageDigest md = MessageDigest.getInstance("SHA");
		            md.update(signature.toByteArray());
		            byte[] digest = md.digest();

		            log("MY SHA1 KEY String: " + Base64.encodeToString(digest, 0));
		            if (hexString.length() > 0)
		                hexString.delete(0, hexString.length());
		            for (byte digestByte : digest) {
		                // Masking with 0xFF keeps negative bytes positive: byte -1 gives "ff", and
		                // byte 10 gives "a", which the loop pads to "0a".
		                String hex = Integer.toHexString(0xFF & digestByte);
		                while (hex.length() < 2)
		                    hex = "0" + hex;
		                hexString.append(hex).append(':');
		            }
		            // Drops the trailing colon left by the loop.
		            if (hexString.length() > 0)
		                hexString.deleteCharAt(hexString.length() - 1);
		            log("MY SHA1 KEY HASH: " + hexString.toString());
		            
		            md = MessageDigest.getInstance("MD5");
		            md.update(signature.toByteArray());
		            digest = md.digest();

		            if (hexString.length() > 0)
		                hexString.delete(0, hexString.length());
		            for (byte digestByte : digest) {
		                String hex = Integer.toHexString(0xFF & digestByte);
		                while (hex.length() < 2)
		                    hex = "0" + hex;
		                hexString.append(hex).append(':');
		            }
		            if (hexString.length() > 0)
		                hexString.deleteCharAt(hexString.length() - 1);
		            log("MY MD5 KEY HASH: " + hexString.toString());
		        }
		    } catch (PackageManager.NameNotFoundException e) {
		    	log(e.getMessage());

		    } catch (NoSuchAlgorithmException e) {
		    	log(e.getMessage());
		    }
		}

	    try {
			// Created before decoding, so an exception further down still leaves an empty,
			// non-null table for readConfig.
			config = new Hashtable();
			String s = readMetaData("com.allatia.config");
			s = decodeConfig(s);
			String[] lines = s.split(";");
			config = new Hashtable();
		    // An entry without '=' or with an empty value, such as "k=", splits to one element and
		    // is skipped by the inner catch; "k=v=w" stores "v". Empty meta-data decodes to "",
		    // which gives one empty entry that is skipped the same way.
		    for(String line : lines ) {
		    	try{
		    		// Line breaks are removed inside each entry, so entries may be written on
		    		// separate lines after the semicolons.
		    		line = line.replace("\n", "").replace("\r", "");
			    	String[] pair = line.split("=");
			    	config.put(pair[0], pair[1]);
		    	}
		    	catch (Exception e){}
		    }
		} catch (Exception e) {
			log("Config) = ''");
		}

	}

	/**
	 * A missing tag makes get return null; the resulting exception is caught and turned into an
	 * empty string.
	 */
	public String readConfig(String tag){

		String response;
		Object o;
		try {
			o = config.get(tag);
			response = o.toString();
		}
		catch (Exception e) {
			log("ReadConfig('" + tag + "') = '' " + e.getMessage());
			response = "";
		}

		return response;
	}


	/**
	 * Empty or non-numeric values fail Long.parseLong and yield 0, so a stored 0 cannot be told
	 * apart from a missing key.
	 */
	public long readConfigLong(String tag){


		long result;
		try {
			String val = readConfig(tag);
			result = Long.parseLong(val);
		} catch (Exception e) {
			result = 0;
			log("ReadConfigLong('"+tag+"') = ''" + e.getMessage());
		}

		return result;
	}


	/**
	 * Returns "" when the meta-data bundle is absent, when the key is missing, or when the value
	 * is not a String, because the cast then throws.
	 */
	public String readMetaData(String name){

		Bundle aBundle;
		String aResultString;

		try {
			aBundle = activity.getPackageManager().getApplicationInfo(activity.getComponentName().getPackageName(), PackageManager.GET_META_DATA).metaData;
			aResultString = (String) aBundle.get(name);
			log("ReadMetaData: " + name + " = " + aResultString);
			if (aResultString == null)
				aResultString = "";
		} catch (Exception e) {
			aResultString = "";
			log("ReadMetaData: " + name + " = '' " + e.getMessage());
		}
		
		return aResultString;
	}

	// ROT13 followed by Base64 decoding
	private String decodeConfig(String s){
		// Letters are rotated by 13 within their case, for example 'a' to 'n' and 'N' to 'A'.
		// Digits, '+', '/' and '=' pass unchanged, so the Base64 alphabet survives the shift.
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i< s.length(); ++i){
			char c = s.charAt(i);
			if(c >= 'a'&& c <= 'm')
				c += 13;
			else if(c >= 'n'&& c <= 'z')
				c -= 13;
			else if(c >= 'A'&& c <= 'M')
				c += 13;
			else if(c >= 'N'&& c <= 'Z')
				c -= 13;
			sb.append(c);
		}

		// Invalid Base64 throws IllegalArgumentException, which loadConfig's outer catch logs. The
		// decoded bytes become text in the default charset.
		byte[] decodedBytes = Base64.decode(sb.toString(), Base64.DEFAULT);
		s = new String(decodedBytes);
		return s;
	}

}
