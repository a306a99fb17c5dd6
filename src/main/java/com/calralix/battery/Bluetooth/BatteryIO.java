/*
 * Builds and parses the comma-separated text frames exchanged with a battery board, and converts
 * the board's raw readings into volts, amps and degrees. Every outgoing frame comes from
 * prepareToRequest as "@request,type,value" with decimal numbers. The request, config, set and
 * send helpers each wrap one type constant and return the frame as UTF-8 bytes. Incoming bytes go
 * through byteToItem or byteToItemVersion into a BATTERYITEM, and the frame's type decides whether
 * its value is kept as text or as an int. The Calculate methods turn raw ints into display units,
 * BATTERY_INFO collects readings with -20 marking a field not yet received, and getDateTimeString
 * fetches network time on a background thread and posts it to a Handler.
 */
package com.calralix.battery.Bluetooth;

import android.os.Handler;
import android.os.Message;

import com.calralix.battery.global.GLog;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Calendar;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

/**
 * Holds no instance state. Almost every member is static, but setUseBattery and setUseUSB are
 * instance methods and need a BatteryIO object.
 */
public class BatteryIO {

	
	/**
	 * Result codes that getDateTimeString puts in Message.arg1. IO_FAILED is set first and is
	 * replaced by IO_SUCCESS only after a time was obtained.
	 */
	public final static int IO_SUCCESS = 1;
	public final static int IO_FAILED = -1;
	
	/**
	 * Type codes for the second field of a frame. They are written in hex here, but
	 * prepareToRequest emits them with Integer.toString, so BBP_TEMPERATURE goes out as 206, and
	 * byteToItem compares the decimal number it parses against these same constants.
	 */
	public final static int BBP_STATUS = 0x01;
	public final static int BBP_BOARDID = 0xC8;
	public final static int BBP_FW_VERSION = 0xC9;
	public final static int BBP_INPUT_CURRENT = 0xCA;
	public final static int BBP_INPUT_VOLTAGE = 0xCB;
	public final static int BBP_OUTPUT_CURRENT = 0xCC;
	public final static int BBP_OUTPUT_VOLTAGE = 0xCD;
	public final static int BBP_TEMPERATURE = 0xCE;
	public final static int BBP_ISCHARGING = 0xCF;
	public final static int BBP_ISDISCHARGING = 0xD0;
	public final static int BBP_USE_BYPASS = 0xD1;
	public final static int BBP_USE_ADAPTER = 0xD2;
	public final static int BBP_IS_FULLCHARGING = 0xD3;
	public final static int BBP_CONFIG_CHARGING_CURRENT = 0xD4;
	public final static int BBP_CONFIG_USE_BATTERY= 0xD5;
	public final static int BBP_CONFIG_USE_USB = 0xD6; 
	public final static int BBP_CONFIGBATTERY_LBP = 0xD7;
	public final static int BBP_BATTERY_DATA_TIME = 0xD8;
	public final static int BBP_BATTERY_FIRST_CONNECT_DATE = 0xD9;
	public final static int BBP_BATTERY_DELETE_PAIRING_DATA = 0xDC;
	public final static int BBP_BATTERY_FW_DATE = 0xDB;
	
	/**
	 * Along with the serial, time-sync and date types, these are kept by byteToItem as text rather
	 * than parsed as ints.
	 */
	public final static int BBP_BATTERY_DATA_CHG_TIME = 0xDF;
	public final static int BBP_BATTERY_DATA_DISCHG_TIME = 0xE0;
	public final static int BBP_BATTERY_DATA_NEUTRALITY_TIME = 0xE1;
	public final static int BBP_BATTERY_DATA_SERIAL_1 = 0xDD;
	public final static int BBP_BATTERY_DATA_SERIAL_2 = 0xDE;
	public final static int BBP_BATTERY_TIMESYNC_DATE = 0xE2;
	public final static int BBP_BATTERY_TIMESYNC_TIME = 0xE3;
	public final static int BBP_BATTERY_WATT = 0xE4;
	public final static int BBP_CONFIG_USE_ISG = 0xE7;
	public final static int BBP_CONFIG_SETTING_ISG = 0xE8;
	public final static int BBP_PRODUCTION_DATE = 0xE6;
	public final static int BBP_CONFIG_USE_LBP = 0xE5;
	
	public final static int BBP_CHECK_UP_PAIRING = 0xE9;
	public final static int BBP_CONFIG_LOW_VOLTAGE_MODE = 0xEA;
	public final static int BBP_BATTERY_DATA_CAPACITY = 0xEC;
	public final static int BBP_BATTERY_DATA_BATTERY_1 = 0xF1;
	public final static int BBP_BATTERY_DATA_BATTERY_2 = 0xF2;
	public final static int BBP_BATTERY_DATA_BATTERY_3 = 0xF3;
	public final static int BBP_BATTERY_DATA_BATTERY_4 = 0xF4;
	public final static int BBP_BATTERY_DATA_MICOM_VERSION = 0xF5;
	
	
	/**
	 * Lower-case hex makes no difference: this is 246 on the wire.
	 */
	public final static int BBP_CONFIG_USE_ADAPTER = 0xf6;
	
	/**
	 * Parses sbuff as base 16 into a long and returns its decimal text, so "FF" gives "255" and
	 * "1A" gives "26". Text with a non-hex character, or a value too large for a long, throws
	 * NumberFormatException to the caller.
	 */
	public static String getHexToDec(String sbuff)
	{
		long v = Long.parseLong(sbuff, 16);
	    return String.valueOf(v);
	}
	
	/**
	 * Goes the other way, so "255" gives "FF" in upper case. A negative input comes back in
	 * Long.toHexString's two's-complement form, so "-1" gives sixteen F digits.
	 */
	public static String getDecToHex(String str) 
	{
		Long intDec = Long.parseLong(str);
	   return Long.toHexString(intDec).toUpperCase();
	}
	
	public static double getValueToVoltage()
	{
		
		return 0.0f;
		
	}
	
	public static double getValueToCurrent()
	{
		
		return 0.0f;
		
	}
	
	
	// Request frame format: "@request,type,value"
	public static String prepareToRequest(int request,int type,int value)
	{
		// Numbers are joined in decimal with no padding and no terminator, so (1, BBP_TEMPERATURE,
		// 0) yields "@1,206,0". The leading character is the one both parsers skip by starting at
		// index 1.
		String ret = "@"+Integer.toString(request)+","+Integer.toString(type)+","+Integer.toString(value);
		return ret;
		
	}
	
	/**
	 * String form for types whose value is text, such as serials and dates. The value is appended
	 * as given, so a null becomes the text "null". The parsers split only at the first two commas,
	 * so any commas inside the value stay in the last field when the frame is read back.
	 */
	public static String prepareToRequest(int request,int type,String value)
	{
		String ret = "@"+Integer.toString(request)+","+Integer.toString(type)+","+value;
		return ret;
		
	}
	
	/**
	 * Uses only the item's int value. A text value stored through setValue(String) is not sent,
	 * and isSendData plays no part in the frame.
	 */
	public static String prepareToRequest(BATTERYITEM item)
	{
		String ret = "@"+Integer.toString(item.request)+","+Integer.toString(item.type)+","+Integer.toString(item.value);
		return ret;
		
	}
	
	
	public static BATTERYITEM byteToItemVersion(byte[] txValue)
	{
		String tmp;
		BATTERYITEM ret = new BATTERYITEM();
		
		if(txValue != null)
		{
			try {
				tmp = new String(txValue, "UTF-8");
				
				// Index 1 skips the frame's first character, expected to be the '@' that
				// prepareToRequest writes. That character is not checked.
				int index = 1;
				int des = tmp.indexOf(',');
				
				int request = 0;
				int type = 0;
				String strValue = "";
				// A missing comma, or a comma as the very first character, makes the method return
				// null. A null byte array instead returns an empty item with request, type and
				// value all 0, so callers must handle both results.
				if(des <= 0)
				{
					ret = null;
				}
				else
				{
					// The request field must be a decimal integer. A non-numeric or empty field
					// throws NumberFormatException, which the UnsupportedEncodingException catch
					// does not cover, so it reaches the caller.
					request = Integer.parseInt(tmp.substring(index, des));
					index = des+1;
					// If there is no second comma, indexOf returns -1 and the substring call
					// throws StringIndexOutOfBoundsException, which is also left to the caller.
					des = tmp.indexOf(",",index);
					type = Integer.parseInt(tmp.substring(index, des));
					index = des+1;
					// Everything after the second comma becomes the value, further commas
					// included. A frame like "@1,201," yields an empty string.
					des = tmp.length();
					
					strValue = tmp.substring(index, des);		
					ret.setRequest(request);
					ret.setType(type);
					ret.setValue(strValue);
					
				}
				
			} catch (UnsupportedEncodingException e) {
			
				e.printStackTrace();
			}
			
				
		}
		
		
		
		return ret;
	}
	public static BATTERYITEM byteToItem(byte[] txValue)
	{
		String tmp;
		BATTERYITEM ret = new BATTERYITEM();
		
		if(txValue != null)
		{
			try {
				tmp = new String(txValue, "UTF-8");
				int index = 1;
				int des = tmp.indexOf(',');
				
				int request = 0;
				int type = 0;
				int value = 0;
				String strValue = "";
				// Same short-frame rule as byteToItemVersion: a missing or leading comma returns
				// null, while null bytes return an all-zero item.
				if(des <= 0)
				{
					ret = null;
				}
				else
				{
					request = Integer.parseInt(tmp.substring(index, des));
					index = des+1;
					// A missing second comma makes des -1, so the substring on the next line
					// throws before any field of ret is set.
					des = tmp.indexOf(",",index);
					type = Integer.parseInt(tmp.substring(index, des));
					index = des+1;
					
					
					
					// These types carry a text value; the others are numeric
					if(type == BBP_FW_VERSION 
							|| type == BBP_BATTERY_DATA_CHG_TIME
							|| type == BBP_BATTERY_DATA_NEUTRALITY_TIME
							|| type == BBP_BATTERY_DATA_DISCHG_TIME
							|| type == BBP_BATTERY_DATA_SERIAL_1
							|| type == BBP_BATTERY_DATA_SERIAL_2
							|| type == BBP_BATTERY_TIMESYNC_DATE
							|| type == BBP_BATTERY_TIMESYNC_TIME
							|| type == BBP_BATTERY_FIRST_CONNECT_DATE
							|| type == BBP_PRODUCTION_DATE
							|| type == BBP_BATTERY_FW_DATE)
					{
						// Text types keep the rest of the frame as it is, so getValue() stays 0
						// for these items and callers must read getstrValue() instead.
						strValue = tmp.substring(index, tmp.length());
						
						ret.setValue(strValue);
					}
					else
					{
						// A board ID field of "101" parses with radix 2 to 5. Any digit other than
						// 0 or 1 throws NumberFormatException.
						if(type == BBP_BOARDID)
						{
							// Board ID is sent as a binary string
							value = Integer.parseInt(tmp.substring(index, tmp.length()),2);
							
							ret.setValue(value);
						}
						else
						{
							// Every other type, including codes not listed above, must carry a
							// decimal int. "@1,205,-3" gives -3, while "1.5" throws
							// NumberFormatException.
							int des1 = tmp.length();
							value = Integer.parseInt(tmp.substring(index, des1));
							ret.setValue(value);
							
						}
					}
					
					
					
					// request and type are set only after the value has parsed. If parsing fails,
					// the exception propagates and no item is returned.
					ret.setRequest(request);
					ret.setType(type);
					
					
				}
				
			} catch (UnsupportedEncodingException e) {
			
				e.printStackTrace();
			}
			
				
		}
		
		
		
		return ret;
	}
	
	public static byte[] requestBattery_cel_1()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_BATTERY_DATA_BATTERY_1,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static byte[] requestBattery_cel_2()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_BATTERY_DATA_BATTERY_2,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static byte[] requestBattery_cel_3()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_BATTERY_DATA_BATTERY_3,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static byte[] requestBattery_cel_4()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_BATTERY_DATA_BATTERY_4,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}
	public static byte[] requestMicom_version()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_BATTERY_DATA_MICOM_VERSION,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Asks for type 200. The reply's value is the binary string that byteToItem parses with radix
	 * 2.
	 */
	public static byte[] requestBoardID()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_BOARDID,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static byte[] requestInCurrent()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_INPUT_CURRENT,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	
	public static byte[] requestInVoltage()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_INPUT_VOLTAGE,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		
		
		return ret;
	}
	public static byte[] requestOutCurrent()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_OUTPUT_CURRENT,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	
	public static byte[] requestOutVoltage()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_OUTPUT_VOLTAGE,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}
	public static byte[] requestTemperature()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_TEMPERATURE,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	public static byte[] requestCharging()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_ISCHARGING,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	public static byte[] requestDischarging()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_ISDISCHARGING,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	
	public static byte[] requestUseBypass()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_USE_BYPASS,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	
	public static byte[] requestUseAdapter()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_USE_ADAPTER,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	
	
	public static byte[] requestStatus()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_STATUS,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	
	public static byte[] requestFWVersion()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_FW_VERSION,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	
	
	public static byte[] requestFWVersionDate()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_BATTERY_FW_DATE,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	
	
	public static byte[] requestFullCharging()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_IS_FULLCHARGING,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	
	

	public static byte[] requestConfigChargingCurrent()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_CONFIG_CHARGING_CURRENT,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	
	public static byte[] requestConfigUseBattery()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_CONFIG_USE_BATTERY,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	
	public static byte[] requestConfigUseUsb()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_CONFIG_USE_USB,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	
	public static byte[] requestConfigBatteryLBP()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_CONFIGBATTERY_LBP,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	

	public static byte[] requestConfigUseLBP()
	{
		byte[] ret = null;
		
		try {
			
			String hex = prepareToRequest(1,BBP_CONFIG_USE_LBP,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	
	public static byte[] requestConfigUseISG()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_CONFIG_USE_ISG,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	
	public static byte[] requestConfigSettingISG()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_CONFIG_SETTING_ISG,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	public static byte[] requestConfigLowVoltageMode()
	{
		byte[] ret = null;
		
		try {

			String hex = prepareToRequest(1,BBP_CONFIG_LOW_VOLTAGE_MODE,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	public static byte[] requestFirstConnectDate()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_BATTERY_FIRST_CONNECT_DATE,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}

	/**
	 * Always sends the value 0 on type 220. sendPairingDelete uses the same code and type but lets
	 * the caller choose the value.
	 */
	public static byte[] requestPairingDelete()
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_BATTERY_DELETE_PAIRING_DATA,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	
	
	/**
	 * From here on, the request methods catch Exception rather than only
	 * UnsupportedEncodingException. With constant arguments the result is the same.
	 */
	public static byte[] requestSerial_1()
	{
		byte[] ret = null;
		
		
		try {
			String hex = prepareToRequest(1,BBP_BATTERY_DATA_SERIAL_1,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return ret;
		
	}


	public static byte[] requestSerial_2()
	{
		byte[] ret = null;
		
		
		try {
			String hex = prepareToRequest(1,BBP_BATTERY_DATA_SERIAL_2,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return ret;
		
	}
	
	public static byte[] requestProductionDate()
	{
		byte[] ret = null;
		
		
		try {
			String hex = prepareToRequest(1,BBP_PRODUCTION_DATE,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return ret;
		
	}
	public static byte[] requestTimeSync_Date()
	{
		byte[] ret = null;
		
		
		try {
			String hex = prepareToRequest(1,BBP_BATTERY_TIMESYNC_DATE,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return ret;
		
	}
	
	public static byte[] requestTimeSync_Time()
	{
		byte[] ret = null;
		
		
		try {
			String hex = prepareToRequest(1,BBP_BATTERY_TIMESYNC_TIME,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return ret;
		
	}
	
	public static byte[] requestNeutraliyTime()
	{
		byte[] ret = null;
		
		
		try {
			String hex = prepareToRequest(1,BBP_BATTERY_DATA_NEUTRALITY_TIME,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return ret;
		
	}
	
	public static byte[] requestChargingTime()
	{
		byte[] ret = null;
		
		
		try {
			String hex = prepareToRequest(1,BBP_BATTERY_DATA_CHG_TIME,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return ret;
		
	}
	
	public static byte[] requestDisChargingTime()
	{
		
		byte[] ret = null;
		
		
		try {
			String hex = prepareToRequest(1,BBP_BATTERY_DATA_DISCHG_TIME,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return ret;
		
	}
	
	
	public static byte[] requestBatteryWatt()
	{
		byte[] ret = null;
		
		
		try {
			String hex = prepareToRequest(1,BBP_BATTERY_WATT,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return ret;
		
	}
	public static byte[] requestCheckPairing()
	{
		byte[] ret = null;
		
		
		try {
			String hex = prepareToRequest(1,BBP_CHECK_UP_PAIRING,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return ret;
		
	}
	public static byte[] requestBatteryCapacity()
	{
		byte[] ret = null;
		
		
		try {
			String hex = prepareToRequest(1,BBP_BATTERY_DATA_CAPACITY,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return ret;
		
	}
	

	public static byte[] requestConfigUseAdater()
	{
		byte[] ret = null;
		
		
		try {
			String hex = prepareToRequest(1,BBP_CONFIG_USE_ADAPTER,0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return ret;
		
	}

	public static byte[] configUseAdapter(int Data)
	{
		byte[] ret = null;
		boolean state = false;
		if(Data == 1)
			state = true;
		
		try {
			String hex = prepareToRequest(2,BBP_CONFIG_USE_ADAPTER,(state)?1:0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}

	public static byte[] configChargingCurrent(int Current)
	{
		byte[] ret = null;
		
		
		
		try {
				
			String hex = prepareToRequest(2,BBP_CONFIG_CHARGING_CURRENT,Current);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	/**
	 * Uses the same 1-or-0 reduction as configUseAdapter, on type 213.
	 */
	public static byte[] configUseBattery(int Data)
	{
		byte[] ret = null;
		boolean state = false;
		
		
		if(Data == 1)
			state = true;
		
		try {
			String hex = prepareToRequest(2,BBP_CONFIG_USE_BATTERY,(state)?1:0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	
	/**
	 * Uses the same 1-or-0 reduction, on type 214.
	 */
	public static byte[] configUseUSB(int Data)
	{
		byte[] ret = null;
		boolean state = false;
		if(Data == 1)
			state = true;
		
		try {
			String hex = prepareToRequest(2,BBP_CONFIG_USE_USB,(state)?1:0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
		
	}
	
	public static byte[] configBatteryLBP(int percentage)
	{
		byte[] ret = null;
		
		
		
		try {
			String hex = prepareToRequest(2,BBP_CONFIGBATTERY_LBP,percentage);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static byte[] configUseLBP(int Data)
	{
		byte[] ret = null;
		boolean state = false;
		if(Data == 1)
			state = true;

		// Logs the reduced flag before building the frame, so the log shows 0 for any Data other
		// than 1.
		GLog.d("SendLBP",String.format("SendUseLBP %d",(state)?1:0));
		try {
			String hex = prepareToRequest(2,BBP_CONFIG_USE_LBP,(state)?1:0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Uses the same 1-or-0 reduction, on type 231.
	 */
	public static byte[] configUseISG(int Data)
	{
		byte[] ret = null;
		boolean state = false;
		if(Data == 1)
			state = true;
		
		try {
			String hex = prepareToRequest(2,BBP_CONFIG_USE_ISG,(state)?1:0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}

	public static byte[] configSettingISG(int Data)
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(2,BBP_CONFIG_SETTING_ISG,Data);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}

	
	/**
	 * Data is passed through unchanged on type 234, so values other than 0 and 1 are sent as they
	 * are.
	 */
	public static byte[] configLowVoltageMode(int Data)
	{
		byte[] ret = null;

		
		try {
			String hex = prepareToRequest(2,BBP_CONFIG_LOW_VOLTAGE_MODE,Data);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	
	}
	
	/**
	 * Boolean form of configChargingCurrent on the same type 212: true sends 1 and false sends 0,
	 * so only those two values can be set through it.
	 */
	public static byte[] setChargingCurrent(boolean Charging12Ampere)
	{
		byte[] ret = null;
		
		
		int current = 0;
		
		if(Charging12Ampere)
			current = 1;
		
		
		
		try {
				
			String hex = prepareToRequest(2,BBP_CONFIG_CHARGING_CURRENT,current);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}

	
	/**
	 * Instance method, unlike its static neighbours. true maps to 1 and false to 0, on the same
	 * type that configUseBattery writes.
	 */
	public byte[] setUseBattery(boolean useBattery)
	{
		byte[] ret = null;
		
		
		
		try {
			
			String hex = prepareToRequest(2,BBP_CONFIG_USE_BATTERY,useBattery?1:0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	/**
	 * Instance method like setUseBattery, writing 1 or 0 on the USB config type 214.
	 */
	public byte[] setUseUSB(boolean useUSB)
	{
		byte[] ret = null;
		
		
		
		try {
				
			String hex = prepareToRequest(2,BBP_CONFIG_USE_USB,useUSB?1:0);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	
	
	/**
	 * The returned frame carries number as text with request code 1 on type 217. The format of
	 * number is left to the caller and is not checked here.
	 */
	public static byte[] sendFirstConnectDate(String number)
	{
		byte[] ret = null;
		
		try {
			GLog.d("FirstConnect",prepareToRequest(3,BBP_BATTERY_FIRST_CONNECT_DATE,number));
			String hex = prepareToRequest(1,BBP_BATTERY_FIRST_CONNECT_DATE,number);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static byte[] sendPairingDelete(int value)
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(1,BBP_BATTERY_DELETE_PAIRING_DATA,value);
			ret=hex.getBytes("UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * Request code 3 is used for a returned frame here and nowhere else in this class. time goes
	 * out as a decimal int on type 216.
	 */
	public static byte[] sendBatteryTime(int time)
	{
		byte[] ret = null;
		
		try {
			String hex = prepareToRequest(3,BBP_BATTERY_DATA_TIME,time);
			
			ret=hex.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
		
	}

	/**
	 * The text setters use request code 2 and insert the string as given. This one writes on type
	 * 230, and a null date becomes the text "null".
	 */
	public static byte[] sendProductionDate(String ProductionDate)
	{
		byte[] ret = null;
		
		
		
		try {
			String hex = prepareToRequest(2,BBP_PRODUCTION_DATE,ProductionDate);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	public static byte[] sendSerialNumber_1st(String SerialNumber)
	{
		byte[] ret = null;
		
		
		
		try {
			String hex = prepareToRequest(2,BBP_BATTERY_DATA_SERIAL_1,SerialNumber);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	public static byte[] sendSerialNumber_2nd(String SerialNumber)
	{
		byte[] ret = null;
		
		
		
		try {
			String hex = prepareToRequest(2,BBP_BATTERY_DATA_SERIAL_2,SerialNumber);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
		
	}

	/**
	 * The date and time of a sync are sent as two separate frames, on types 226 and 227. The
	 * caller supplies both strings already formatted.
	 */
	public static byte[] sendTimeSync_Date(String timeSyncDate)
	{
		byte[] ret = null;
		
		
		
		try {
			String hex = prepareToRequest(2,BBP_BATTERY_TIMESYNC_DATE,timeSyncDate);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
		
	}

	public static byte[] sendTimeSync_Time(String timeSyncTime)
	{
		byte[] ret = null;
		
		
		
		try {
			String hex = prepareToRequest(2,BBP_BATTERY_TIMESYNC_TIME,timeSyncTime);
			
			ret=hex.getBytes("UTF-8");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	

	/**
	 * Converts a raw count to volts with an offset and a scale, then subtracts 0.07. A count of
	 * 4000 or less returns 0.0. For example 4502 gives (4502-4092.5)/204.85 ≈ 1.999, and 1.929
	 * after the trim.
	 */
	public static double CalculateInputVoltageMicom(int Voltage)
	{
		double ReturnVoltage =0.0;
		if(Voltage > 4000)
		{
			ReturnVoltage = (Voltage - 4092.5) / 204.850;
			ReturnVoltage = ReturnVoltage - 0.07;
		}
		
		return ReturnVoltage;
	}
	/**
	 * Each cell has its own offset and divisor. Cell 1 with 4297 gives (4297-4092.5)/204.85 ≈
	 * 0.998. A count of 4000 or less returns 0.0, so a missing reading and a real zero look the
	 * same.
	 */
	public static double CalculateCell1(int Cell)
	{
		double ReturnVoltage =0.0;

		if(Cell > 4000)
			ReturnVoltage = (Cell - 4092.5) / 204.850;
		
		return ReturnVoltage;
	}
	
	/**
	 * Same shape with offset 4094.5 and divisor 203.97, so 4298 gives about 0.998.
	 */
	public static double CalculateCell2(int Cell)
	{
		double ReturnVoltage =0.0;

		if(Cell > 4000)
			ReturnVoltage = (Cell - 4094.5) / 203.970;

		return ReturnVoltage;
	}
	
	public static double CalculateCell3(int Cell)
	{
		double ReturnVoltage =0.0;

		if(Cell > 4000)
			ReturnVoltage = (Cell - 4096.8) / 203.950;

		return ReturnVoltage;
	}

	/**
	 * Cell 4 also subtracts 0.06 after scaling: 4298 gives (4298-4098.6)/199.07 ≈ 1.002, then
	 * about 0.942.
	 */
	public static double CalculateCell4(int Cell)
	{
		double ReturnVoltage =0.0;

		if(Cell > 4000)
		{
			ReturnVoltage = (Cell - 4098.6) / 199.070;
			ReturnVoltage = ReturnVoltage - 0.06;
		}
		
		return ReturnVoltage;
	}
	/**
	 * Rounds to one decimal before adding 10, so results fall on 0.1 steps. Math.round returns a
	 * long, which is divided by 10.000 as a double. For 300, 146*0.066*10 = 96.36 rounds to 96,
	 * giving 9.6 and then 19.6. A count of 100 or less returns 0.0, and 101 to 153 give less than
	 * 10 because (n-154) is negative.
	 */
	public static double CalculateInputVoltage(int nInputVoltage)
	{
		double ReturnVoltage =0.0;

		if(nInputVoltage > 100)
			ReturnVoltage =  Math.round((nInputVoltage - 154) *0.066*10.0)/10.000 + 10.0f;

		return ReturnVoltage;
	}
	/**
	 * Same shape with offset 152 and a lower threshold of 50. For 200, 48*0.66 = 31.68 rounds to
	 * 32, giving 3.2 and then 13.2.
	 */
	public static double CalculateOutputVoltage(int nOutputVoltage)
	{
		double ReturnVoltage =0.0;
		if(nOutputVoltage > 50)
			ReturnVoltage =  Math.round((nOutputVoltage-152) *0.066*10.0)/10.000 + 10.0f;
		

		return ReturnVoltage;
	}
	
	

	/**
	 * Newer linear form with no rounding: 564 gives (564-0.7601)/46.947 ≈ 11.997. A count of 100
	 * or less returns 0.0.
	 */
	public static double CalculateInputVoltageNew(int nInputVoltage)
	{
		double ReturnVoltage =0.0;

		if(nInputVoltage > 100)
			ReturnVoltage =  (nInputVoltage - 0.7601) / 46.947;

		return ReturnVoltage;
	}
	/**
	 * Same divisor and threshold as the input version, but with offset 6.7601, so 570 gives about
	 * 11.997.
	 */
	public static double CalculateOutputVoltageNew(int nOutputVoltage)
	{
		double ReturnVoltage =0.0;
		if(nOutputVoltage > 100)
			ReturnVoltage = (nOutputVoltage - 6.7601) / 46.947;
		

		return ReturnVoltage;
	}
	
	
	/**
	 * Counts above 471 are scaled by 0.043 and rounded to one decimal, so 571 gives 100*0.043*10 =
	 * 43, which is 4.3. A count of 471 or less gives 0.
	 */
	public static double CalculateInputCurrentNew(int nInputCurrent)
	{
		double ReturnCurrent =0;
		if(nInputCurrent > 471)
			ReturnCurrent = Math.round((nInputCurrent - 471) *0.043*10.0) / 10.000;
		
		return ReturnCurrent ;
	
		
	}
	
	/**
	 * Scales by 1.369 and rounds to the nearest ten. A count of 30 or less returns 0.
	 */
	public static int CalculateOutputCurrentNew(int nOutputCurrent)
	{
		int ReturnCurrent =0;
		if(nOutputCurrent > 30)
		{
			double nCurrent = nOutputCurrent *1.369;
			
			
			// Dividing by 10.0f promotes to double, so Math.round gives a long before the int
			// cast. For 100, 136.9/10 = 13.69 rounds to 14, giving 140.
			ReturnCurrent =(int)(Math.round(nCurrent / 10.0f) *10);
			
			
		}
		
		return ReturnCurrent ;
	
	}
	
	
	/**
	 * Same formula and threshold as CalculateInputCurrentNew, so 571 again gives 4.3.
	 */
	public static double CalculateInputCurrent(int nInputCurrent)
	{
		double ReturnCurrent =0;
		if(nInputCurrent > 471)
			ReturnCurrent = Math.round((nInputCurrent - 471) *0.043*10.0) / 10.000;
		
		return ReturnCurrent ;
	
		
	}
	
	/**
	 * Same computation as CalculateOutputCurrentNew: 31 gives 42.439, which rounds to 4 tens,
	 * giving 40.
	 */
	public static int CalculateOutputCurrent(int nOutputCurrent)
	{
		int ReturnCurrent =0;
		if(nOutputCurrent > 30)
		{
			double nCurrent = nOutputCurrent *1.369;
			
			ReturnCurrent =(int)(Math.round(nCurrent / 10.0f) *10);
			
		}
		
		return ReturnCurrent ;
	
	}
	

	// Maps a raw sensor reading to degrees Celsius using a lookup table
	public static int CalculateTemperature(int nValue)
	{
		// Walks ascending upper bounds and returns the degree of the first band the value falls
		// below. For 300, the <298 check fails and <308 matches, giving 8. Bands vary in width;
		// only 469 maps to 25. A negative value returns 0, which is also the result for 224 to
		// 234.
		int nTemperatrue = 0;
		
		// Below 94, the value is extended at 4 counts per degree using integer division, which
		// truncates toward zero. So 90 gives -4/4-20 = -21, while 91 to 93 all give -20.
		if(nValue < 0)
			nTemperatrue = 0;
		else if(nValue < 94)
			nTemperatrue = (nValue - 94) / 4 - 20;
		else if(nValue < 96)
			nTemperatrue = -19;
		else if(nValue < 102)
			nTemperatrue = -18;
		else if(nValue < 107)
			nTemperatrue = -17;
		else if(nValue < 114)
			nTemperatrue = -16;
		else if(nValue < 119)
			nTemperatrue = -15;
		else if(nValue < 125)
			nTemperatrue = -14;
		else if(nValue < 130)
			nTemperatrue = -13;
		else if(nValue < 139)
			nTemperatrue = -12;
		else if(nValue < 146)
			nTemperatrue = -11;
		else if(nValue < 152)
			nTemperatrue = -10;
		else if(nValue < 159)
			nTemperatrue = -9;
		else if(nValue < 167)
			nTemperatrue = -8;
		else if(nValue < 175)
			nTemperatrue = -7;
		else if(nValue < 183)
			nTemperatrue = -6;
		else if(nValue < 191)
			nTemperatrue = -5;
		else if(nValue < 199)
			nTemperatrue = -4;
		else if(nValue < 209)
			nTemperatrue = -3;
		else if(nValue < 217)
			nTemperatrue = -2;
		else if(nValue < 224)
			nTemperatrue = -1;
		else if(nValue < 235)
			nTemperatrue = 0;
		else if(nValue < 243)
			nTemperatrue = 1;
		else if(nValue < 253)
			nTemperatrue = 2;
		else if(nValue < 262)
			nTemperatrue = 3;
		else if(nValue < 271)
			nTemperatrue = 4;
		else if(nValue < 280)
			nTemperatrue = 5;
		else if(nValue < 288)
			nTemperatrue = 6;
		else if(nValue < 298)
			nTemperatrue = 7;
		else if(nValue < 308)
			nTemperatrue = 8;
		else if(nValue < 318)
			nTemperatrue = 9;
		else if(nValue < 328)
			nTemperatrue = 10;
		else if(nValue < 338)
			nTemperatrue = 11;
		else if(nValue < 348)
			nTemperatrue = 12;
		else if(nValue < 358)
			nTemperatrue = 13;
		else if(nValue < 368)
			nTemperatrue = 14;
		else if(nValue < 378)
			nTemperatrue = 15;
		else if(nValue < 388)
			nTemperatrue = 16;
		else if(nValue < 398)
			nTemperatrue = 17;
		else if(nValue < 408)
			nTemperatrue = 18;
		else if(nValue < 418)
			nTemperatrue = 19;
		else if(nValue < 428)
			nTemperatrue = 20;
		else if(nValue < 436)
			nTemperatrue = 21;
		else if(nValue < 447)
			nTemperatrue = 22;
		else if(nValue < 458)
			nTemperatrue = 23;
		else if(nValue < 469)
			nTemperatrue = 24;
		else if(nValue < 470)
			nTemperatrue = 25;
		else if(nValue < 480)
			nTemperatrue = 26;
		else if(nValue < 488)
			nTemperatrue = 27;
		else if(nValue < 498)
			nTemperatrue = 28;
		else if(nValue < 508)
			nTemperatrue = 29;
		else if(nValue < 517)
			nTemperatrue = 30;
		else if(nValue < 534)
			nTemperatrue = 31;
		else if(nValue < 546)
			nTemperatrue = 32;
		else if(nValue < 557)
			nTemperatrue = 33;
		else if(nValue < 566)
			nTemperatrue = 34;
		else if(nValue < 579)
			nTemperatrue = 35;
		else if(nValue < 593)
			nTemperatrue = 36;
		else if(nValue < 602)
			nTemperatrue = 37;
		else if(nValue < 614)
			nTemperatrue = 38;
		else if(nValue < 622)
			nTemperatrue = 39;
		else if(nValue < 633)
			nTemperatrue = 40;
		else if(nValue < 648)
			nTemperatrue = 41;
		else if(nValue < 655)
			nTemperatrue = 42;
		else if(nValue < 668)
			nTemperatrue = 43;
		else if(nValue < 680)
			nTemperatrue = 44;
		else if(nValue < 684)
			nTemperatrue = 45;
		else if(nValue < 687)
			nTemperatrue = 46;
		else if(nValue < 691)
			nTemperatrue = 47;
		else if(nValue < 694)
			nTemperatrue = 48;
		else if(nValue < 698)
			nTemperatrue = 49;
		else if(nValue < 705)
			nTemperatrue = 50;
		else if(nValue < 712)
			nTemperatrue = 51;
		else if(nValue < 720)
			nTemperatrue = 52;
		else if(nValue < 728)
			nTemperatrue = 53;
		else if(nValue < 735)
			nTemperatrue = 54;
		else if(nValue < 743)
			nTemperatrue = 55;
		else if(nValue < 751)
			nTemperatrue = 56;
		else if(nValue < 754)
			nTemperatrue = 57;
		else if(nValue < 759)
			nTemperatrue = 58;
		else if(nValue < 763)
			nTemperatrue = 59;
		else if(nValue < 768)
			nTemperatrue = 60;
		else if(nValue < 772)
			nTemperatrue = 61;
		else if(nValue < 778)
			nTemperatrue = 62;
		else if(nValue < 782)
			nTemperatrue = 63;
		else if(nValue < 787)
			nTemperatrue = 64;
		else if(nValue < 793)
			nTemperatrue = 65;
		else if(nValue < 800)
			nTemperatrue = 66;
		else if(nValue < 804)
			nTemperatrue = 67;
		else if(nValue < 808)
			nTemperatrue = 68;
		else if(nValue < 812)
			nTemperatrue = 69;
		else if(nValue < 816)
			nTemperatrue = 70;
		else if(nValue < 821)
			nTemperatrue = 71;
		else if(nValue < 828)
			nTemperatrue = 72;
		else if(nValue < 833)
			nTemperatrue = 73;
		else if(nValue < 838)
			nTemperatrue = 74;
		else if(nValue < 840)
			nTemperatrue = 75;
		else if(nValue < 842)
			nTemperatrue = 76;
		else if(nValue < 844)
			nTemperatrue = 77;
		else if(nValue < 846)
			nTemperatrue = 78;
		else if(nValue < 848)
			nTemperatrue = 79;
		else if(nValue < 851)
			nTemperatrue = 80;
		else 
		nTemperatrue = Math.round((nValue -851) /4 + 80);
			
		// The final else continues 4 counts per degree above 80 from 851 upward. The division is
		// already integer, so Math.round only turns the result back into an int. So 859 gives
		// 8/4+80 = 82, and 851 to 854 give 80.
		return nTemperatrue ;
	
	}
	
	
	/**
	 * Runs one NTP query on a new thread and always reports through handler. On success, arg1 is
	 * IO_SUCCESS and obj is a Calendar; on any exception, arg1 is IO_FAILED and obj is null. The
	 * result arrives on the handler's thread, so callers must not wait for it on the calling
	 * thread.
	 */
	public static void getDateTimeString(final Handler handler,final int nProtocol) {
		new Thread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				// The message is taken and marked failed before any network work, so every path
				// below has a complete message to send.
				Message message = handler.obtainMessage();
				message.arg1 = BatteryIO.IO_FAILED;
				Calendar calendar = null;

				NTPUDPClient timeClient = new NTPUDPClient();
				// The five-second timeout bounds how long the thread waits for a reply. A timeout
				// throws and falls into the catch.
				timeClient.setDefaultTimeout(5000);
				InetAddress inetAddress;
				try {
					// Host lookup and the query can both throw. Either failure skips straight to
					// the catch with calendar still null.
					inetAddress = InetAddress.getByName("2.android.pool.ntp.org");
					TimeInfo timeInfo = timeClient.getTime(inetAddress);
					// The server's transmit timestamp, converted to epoch milliseconds, becomes
					// the time. The Calendar uses the device's default time zone and locale.
					long getTime = timeInfo.getMessage().getTransmitTimeStamp().getTime();
					calendar = Calendar.getInstance();
					calendar.setTimeInMillis(getTime);
					GLog.d("GET Time", calendar.toString());
					// Success is recorded only after the Calendar is built, so a failure at any
					// earlier step leaves arg1 at IO_FAILED and obj null.
					message.arg1 = BatteryIO.IO_SUCCESS;

					message.obj = calendar;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The client is closed on both the success and the failure path before the message
				// is sent.
				timeClient.close();
				if (calendar == null)
					GLog.e("GET Time", "Failed");
				// The message goes to the handler's Looper, and receivers should check arg1 before
				// using obj as a Calendar.
				handler.sendMessage(message);

			}
		}).start();


	}

	
	 /**
	  * Holds the latest decoded values for one board. Every int field starts at -20, which
	  * isRecvAllData and isReady treat as not yet received; String fields start null and is12Ampre
	  * starts false. Setters store exactly what they are given, so whether a field holds a raw
	  * count or a converted unit depends on the caller.
	  */
	 public static final class BATTERY_INFO
	  {
	    /**
	     * -20 is the not-received marker, so a real value of -20 stored here cannot be told apart
	     * from a missing one.
	     */
	    int boardID=-20;
	    
	    /**
	     * Text readings stay null until set and are not part of either readiness check.
	     */
	    String fwVersion;
	    
	    String modelName;
	    boolean is12Ampre;
	    
	    String batteryTime;
	    
	    int status =-20;
	    int input_c =-20;
	    int input_v =-20;
	    int output_c =-20;
	    int output_v =-20;
	    int temperature = -20;
	    int charging_c =-20;
	    int is_charging =-20;
	    int is_discharging =-20;
	    int is_fullCharged =-20;
	    int using_bypass =-20;
	    int using_adapter =-20;
	    int config_charging_c =-20;
	    int config_use_battery =-20;
	    int config_use_usb =-20;
	    int config_lbp =-20;
	    int config_use_lbp=-20;
	    int config_use_isg=-20;
	    int config_use_adapter=-20;
	    int config_setting_isg=-20;
	    
	   
	    
	    String ChargingTime;
	    String DisChargingTime;
	    String SerialNumber1st;
	    String SerialNumber2nd;
	    String TimeSyncDate;
	    String TimeSyncTime;
	    String NeutralityTime;
	    String ProductionDate;
	    String FirstConnectDate;
	    String fwVersionDate;
	    
	    /**
	     * These fields, the cells and micom_version use the same -20 marker, but of them only
	     * battery_watt is checked by the readiness methods.
	     */
	    int battery_watt =-20;
	    int check_pairing =-20;
	    int battery_capacity=-20;
	    
	    int battery_cel_1 = -20;
	    int battery_cel_2 = -20;
	    int battery_cel_3 = -20;
	    int battery_cel_4 = -20;
	    
	    int micom_version = -20;
	    
	    public int getMicom_version() {
			return micom_version;
		}

		public void setMicom_version(int micom_version) {
			this.micom_version = micom_version;
		}

		public int getBattery_cel_1() {
			return battery_cel_1;
		}

		public void setBattery_cel_1(int battery_cel_1) {
			this.battery_cel_1 = battery_cel_1;
		}

		public int getBattery_cel_2() {
			return battery_cel_2;
		}

		public void setBattery_cel_2(int battery_cel_2) {
			this.battery_cel_2 = battery_cel_2;
		}

		public int getBattery_cel_3() {
			return battery_cel_3;
		}

		public void setBattery_cel_3(int battery_cel_3) {
			this.battery_cel_3 = battery_cel_3;
		}

		public int getBattery_cel_4() {
			return battery_cel_4;
		}

		public void setBattery_cel_4(int battery_cel_4) {
			this.battery_cel_4 = battery_cel_4;
		}

		public int getConfig_use_adapter() {
			return config_use_adapter;
		}

		public void setConfig_use_adapter(int config_use_adapter) {
			this.config_use_adapter = config_use_adapter;
		}

		/**
		 * Sets seven config fields to -20, the value their initializers already give, so a new
		 * object starts with every int unset.
		 */
		public BATTERY_INFO()
	    {
	      this.config_charging_c = -20;
	      this.config_lbp = -20;
	      this.config_use_battery = -20;
	      this.config_use_usb = -20;
	      this.config_use_lbp =-20;
	      this.config_use_isg =-20;
	      this.config_setting_isg =-20;
	    }
	    

	    /**
	     * Returns false while any of thirteen fields still holds -20: the four input and output
	     * readings, watt, the three charge-state flags, board ID, temperature, and the three LBP
	     * and ISG config fields. All thirteen are also checked by isReady, so isReady returning
	     * true implies this returns true.
	     */
	    public boolean isRecvAllData()
	    {
	    	if( this.input_c == -20 || this.input_v == -20 || this.output_c == -20 || this.output_v == -20
	    			|| this.battery_watt == -20 || this.is_charging == -20 || this.is_discharging == -20 || this.is_fullCharged == -20
	    			|| this.boardID == -20|| this.config_use_lbp == -20|| this.config_use_isg == -20 || this.temperature == -20 
	    			|| this.config_setting_isg ==-20)
	    	{
	    		// The warning prints only the first nine checked values, so a false result caused
	    		// by temperature or a config field shows no -20 in this line.
	    		GLog.w("RecvCheck", String.format("%d %d %d %d %d %d %d %d %d",this.input_c,this.input_v,this.output_c,this.output_v,this.battery_watt
	    		,this.is_charging,this.is_discharging,this.is_fullCharged,this.boardID));
	    		return false;
	    	}
	    	else
	    		return true;
	    }
	    
	    /**
	     * Stricter check over twenty fields: the thirteen from isRecvAllData plus charging_c,
	     * using_bypass, using_adapter, config_charging_c, config_use_battery, config_use_usb and
	     * config_lbp. status, config_use_adapter, the cells, micom_version, check_pairing and
	     * battery_capacity never hold it back.
	     */
	    public boolean isReady()
	    {
	      if (this.boardID != -20 && this.input_c != -20 && this.input_v != -20 && this.output_c != -20 && this.output_v != -20 && 
	        this.battery_watt != -20 && this.temperature != -20 && this.charging_c != -20 && 
	        
	        this.is_charging != -20 && this.is_discharging != -20 && 
	        
	        this.is_fullCharged != -20 && this.using_bypass != -20 && 
	        
	        this.using_adapter != -20 && this.config_charging_c != -20 && this.config_use_battery != -20 && 
	        
	        this.config_use_usb != -20 && this.config_lbp != -20 && this.config_use_lbp != -20 && this.config_use_isg != -20 && this.config_setting_isg != -20) {
	        return true;
	      }
	      return false;
	    }
	    
	    public int getBoardID()
	    {
	      return this.boardID;
	    }
	    
	    public void setBoardID(int boardID)
	    {
	      this.boardID = boardID;
	    }
	    
	    public int getStatus()
	    {
	      return this.status;
	    }
	    
	    public void setStatus(int status)
	    {
	      this.status = status;
	    }
	    
	    public int getCharging_c()
	    {
	      return this.charging_c;
	    }
	    
	    public void setCharging_c(int charging_c)
	    {
	      this.charging_c = charging_c;
	    }
	    
	    public int getConfig_charging_c()
	    {
	      return this.config_charging_c;
	    }
	    
	    public void setConfig_charging_c(int config_charging_c)
	    {
	      this.config_charging_c = config_charging_c;
	    }
	    
	    public int getConfig_use_lbp()
	    {
	      return this.config_use_lbp;
	    }
	    
	    public void setConfig_use_lbp(int config_use_lbp)
	    {
	      this.config_use_lbp = config_use_lbp;
	    }
	    
	    public int getConfig_lbp() {
	      return this.config_lbp;
	    }
	    
	    public void setConfig_lbp(int config_lbp)
	    {
	      this.config_lbp = config_lbp;
	    }
	    
	    public int getConfig_use_battery()
	    {
	      return this.config_use_battery;
	    }
	    
	    public void setConfig_use_battery(int config_use_battery)
	    {
	      this.config_use_battery = config_use_battery;
	    }
	    
	    public int getConfig_use_usb()
	    {
	      return this.config_use_usb;
	    }
	    
	    public void setConfig_use_usb(int config_use_usb)
	    {
	      this.config_use_usb = config_use_usb;
	    }
	    
	    public int getConfig_use_isg()
	    {
	      return this.config_use_isg;
	    }
	    
	    public void setConfig_use_isg(int config_use_isg)
	    {
	      this.config_use_isg = config_use_isg;
	    }
	    
	    public int getConfig_setting_isg()
	    {
	      return this.config_setting_isg;
	    }
	    
	    public void setConfig_setting_isg(int config_setting_isg)
	    {
	      this.config_setting_isg = config_setting_isg;
	    }
	    
	    public String getFwVersion()
	    {
	      return this.fwVersion;
	    }
	    
	    public void setFwVersion(String fwVersion)
	    {
	      this.fwVersion = fwVersion;
	    }
	    
		  public String getFwVersionDate()
		    {
		      return this.fwVersionDate;
		    }
		    
		    public void setFwVersionDate(String fwVersionDate)
		    {
		      this.fwVersionDate = fwVersionDate;
		    }

	    
	    public int getInput_c()
	    {
	      return this.input_c;
	    }
	    
	    public void setInput_c(int input_c)
	    {
	      this.input_c = input_c;
	    }
	    
	    public int getInput_v()
	    {
	      return this.input_v;
	    }
	    
	    public void setInput_v(int input_v)
	    {
	      this.input_v = input_v;
	    }
	    
	    /**
	     * Plain boolean with no -20 marker, so it reads false until set and is not part of either
	     * readiness check.
	     */
	    public boolean getIs12Ampre()
	    {
	      return this.is12Ampre;
	    }
	    
	    public void setIs12Ampre(boolean is12Ampre)
	    {
	      this.is12Ampre = is12Ampre;
	    }
	    
	    public int getIs_charging()
	    {
	      return this.is_charging;
	    }
	    
	    public void setIs_charging(int is_charging)
	    {
	      this.is_charging = is_charging;
	    }
	    
	    public int getIs_discharging()
	    {
	      return this.is_discharging;
	    }
	    
	    public void setIs_discharging(int is_discharging)
	    {
	      this.is_discharging = is_discharging;
	    }
	    
	    public int getIs_fullCharged()
	    {
	      return this.is_fullCharged;
	    }
	    
	    public void setIs_fullCharged(int is_fullCharged)
	    {
	      this.is_fullCharged = is_fullCharged;
	    }
	    
	    public String getModelName()
	    {
	      return this.modelName;
	    }
	    
	    public void setModelName(String modelName)
	    {
	      this.modelName = modelName;
	    }
	    
	    public int getOutput_c()
	    {
	      return this.output_c;
	    }
	    
	    public void setOutput_c(int output_c)
	    {
	      this.output_c = output_c;
	    }
	    
	    public int getOutput_v()
	    {
	      return this.output_v;
	    }
	    
	    public void setOutput_v(int output_v)
	    {
	      this.output_v = output_v;
	    }
	    
	    public int getTemperature()
	    {
	      return this.temperature;
	    }
	    
	    public void setTemperature(int temperature)
	    {
	      this.temperature = temperature;
	    }
	    
	    public int getUsing_adapter()
	    {
	      return this.using_adapter;
	    }
	    
	    public void setUsing_adapter(int using_adapter)
	    {
	      this.using_adapter = using_adapter;
	    }
	    
	    public int getUsing_bypass()
	    {
	      return this.using_bypass;
	    }
	    
	    public void setUsing_bypass(int using_bypass)
	    {
	      this.using_bypass = using_bypass;
	    }
	    
	    public String getBatteryTime()
	    {
	    	return batteryTime;
	    }
	    
	    public void setBatteryTime(String batteryTime)
	    {
	    	this.batteryTime = batteryTime;
	    }
	    
	    public void setBatteryChargingTime(String BatteryChargingTime)
	    {
	    	this.ChargingTime = BatteryChargingTime;
	    }
	    
	    public String getBatteryChargingTime()
	    {
	    	return this.ChargingTime;
	    }
	    public void setBatteryDisChargingTime(String BatteryDisChargingTime)
	    {
	    	this.DisChargingTime = BatteryDisChargingTime;
	    }
	    
	    public String getBatteryDisChargingTime()
	    {
	    	return this.DisChargingTime;
	    }
	    
	    public void setSerialNumber1st(String SerialNumber)
	    {
	    	this.SerialNumber1st = SerialNumber;
	    }
	    public String getSerialNumber1st()
	    {
	    	return this.SerialNumber1st;
	    }
	    public void setSerialNumber2nd(String SerialNumber)
	    {
	    	this.SerialNumber2nd = SerialNumber;
	    }
	    public String getSerialNumber2nd()
	    {
	    	return this.SerialNumber2nd;
	    }
	    public void setTimeSyncDate(String SyncDate)
	    {
	    	this.TimeSyncDate = SyncDate;
	    }
	    public String getTimeSyncDate()
	    {
	    	return this.TimeSyncDate;
	    }
	    public void setTimeSyncTime(String SyncTime)
	    {
	    	this.TimeSyncTime = SyncTime;
	    }
	    public String getTimeSyncTime()
	    {
	    	return this.TimeSyncTime;
	    }
	    public void setNeutralityTime(String NeutralityTime)
	    {
	    	this.NeutralityTime = NeutralityTime;
	    }
	    public String getNeutralityTime()
	    {
	    	return this.NeutralityTime;
	    }
	    
	    public void setBattery_watt(int battery_watt)
	    {
	    	this.battery_watt = battery_watt;
	    }
	    public int getBattery_watt()
	    {
	    	return battery_watt;
	    }
	    public void setProductionDate(String ProductionDate)
	    {
	    	this.ProductionDate = ProductionDate;
	    }
	    public String getProductionDate()
	    {
	    	return this.ProductionDate;
	    }
	    
	    public void setFirstConnectDate(String FirstConnectDate)
	    {
	    	this.FirstConnectDate = FirstConnectDate;
	    }
	    public String getFirstConnectDate()
	    {
	    	return FirstConnectDate;
	    }

	    public void setCheckpairing(int CheckPairing)
	    {
	    	this.check_pairing = CheckPairing;
	    }
	    
	    public int getCheckPairing()
	    {
	    	return check_pairing;
	    }
	    
	    public void setBattery_capacity(int battery_capacity)
	    {
	    	this.battery_capacity = battery_capacity;
	    }
	    public int getBattery_capacity()
	    {
	    	return this.battery_capacity;
	    }

	    /**
	     * Lists fields only up to config_lbp. The LBP and ISG settings, times, serials, cells and
	     * the other later fields do not appear.
	     */
	    @Override
	    public String toString() {
			return "BATTERY_INFO{" +
					"boardID=" + boardID +
					", fwVersion='" + fwVersion + '\'' +
					", modelName='" + modelName + '\'' +
					", is12Ampre=" + is12Ampre +
					", status=" + status +
					", input_c=" + input_c +
					", input_v=" + input_v +
					", output_c=" + output_c +
					", output_v=" + output_v +
					", temperature=" + temperature +
					", charging_c=" + charging_c +
					", is_charging=" + is_charging +
					", is_discharging=" + is_discharging +
					", is_fullCharged=" + is_fullCharged +
					", using_bypass=" + using_bypass +
					", using_adapter=" + using_adapter +
					", config_charging_c=" + config_charging_c +
					", config_use_battery=" + config_use_battery +
					", config_use_usb=" + config_use_usb +
					", config_lbp=" + config_lbp +
					'}';
		}

	  }
	 
	 
	 /**
	  * One frame, either parsed or about to be sent: request and type codes plus an int value or a
	  * text value, depending on which setValue overload filled it.
	  */
	 public static class BATTERYITEM
	 {
		
		 /**
		  * Leaves out strValue, so a text-valued item prints value=0.
		  */
		 @Override
		public String toString() {
			return "BATTERYITEM [isSendData=" + isSendData + ", request="
					+ request + ", type=" + type + ", value=" + value + "]";
		}


		/**
		 * Both parsers leave this false and prepareToRequest ignores it. Only the four-argument
		 * constructor and setSendData change it.
		 */
		boolean isSendData;
		
		int request;
		int type;
		/**
		 * value and strValue are separate slots. After byteToItem, getValue returns 0 for text
		 * types and getstrValue returns null for numeric ones.
		 */
		int value;
		String strValue;
		
		public BATTERYITEM()
		{
			
		}
		
		public BATTERYITEM(boolean isSendData,int request,int type,int value)
		{
			this.isSendData = isSendData;
			this.request = request;
			this.type = type;
			this.value = value;
			
		}

		public boolean isSendData() {
			return isSendData;
		}

		public void setSendData(boolean isSendData) {
			this.isSendData = isSendData;
		}

		public int getRequest() {
			return request;
		}

		public void setRequest(int request) {
			this.request = request;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public int getValue() {
			return value;
		}

		
		public String getstrValue() {
			return strValue;
		}
		/**
		 * The overload is picked by argument type when compiling: an int fills value and a String
		 * fills strValue. Neither clears the other slot.
		 */
		public void setValue(int value) {
			this.value = value;
		}

		public void setValue(String value) {
			this.strValue = value;
		}
		
	 }

	 
}
