package com.telmeno.models;

import android.net.wifi.WifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Packs data about a WiFi connection in a byte array. The output format is described below:
 * ===== OUTPUT FORMAT =====
 *  8 BYTE LONG : TIMESTAMP (MILLISECONDS SINCE EPOCH)
 *  4 BYTE INT : WIFI_DISCONNECTED = 0; WIFI_CONNECTED = 1
 *  Hexadecimal BSSID as string, without the colon (:) characters, always 12 chars long. (12 chars each 1 byte = 12 bytes)
 *  2 BYTES SHORT : SSID STRING LENGTH
 *  UP TO 32 BYTES : SSID as STRING
 *  1 BYTE : connection state
 *  2 BYTES SHORT : absolute RSSI
 */

public class TextUtils2 extends MeasurementFormatter
{
	/**
	 * WiFi data from the current access point
	 */
	private WifiInfo	wifiInfo;

	/**
	 * Last recorded timestamp in milliseconds
	 */
	private long timestamp;
	
	/**
	 * 0 if not connected, 1 otherwise
	 */
	private byte connected;
	
	/**
	 * Network name
	 */
	private String ssid;
	
	/**
	 * Access point MAC address
	 */
	private String bssid;
	
	/**
	 * Access point RSSI
	 */
	private int rssi;

	
	/**
	 * Call this to initialize values from the current connection
	 * @param newInfo the current connection info
	 * @return false if no connection info or BSSID is available
	 */
	public boolean updateFromWifiInfo( WifiInfo newInfo)
	{
		// Without a BSSID the fields keep their previous values and nothing is updated.
		if ( newInfo == null || newInfo.getBSSID() == null )
		{
			return false;
		}
		
		timestamp = System.currentTimeMillis();
		connected = 1;
		ssid = newInfo.getSSID();
		// Stripping colons turns a six-octet BSSID into the 12 characters that toByteArray writes.
		bssid = newInfo.getBSSID().replace( ":", "");
		rssi = newInfo.getRssi();
		wifiInfo = newInfo;
			
		return true;
	}
	
	/**
	 * Fills state information. Default constructor
	 */
	public TextUtils2()
	{
		// Starts from placeholders so serializing before any update still gives a full record.
		reset();
	}

	/**
	 * Resets WiFi persistent data struct to default values
	 */
	public void reset()
	{
		timestamp = 0;
		connected = 0; 
		ssid = "UNKNOWN";
		bssid =  "000000000000";
		rssi = 0;
	}

	/**
	 * Serializes WiFi data as byte array
	 * @return is the serialized output
	 */
	 public byte[] toByteArray()
	 {
		 // 61 is the largest record: 8+4+12+2+32+1+2 bytes.
		 ByteArrayOutputStream outStream = new ByteArrayOutputStream( 61 );
		 DataOutputStream dataOutStream = new DataOutputStream( outStream );
		 
		 try
		 {
			 dataOutStream.writeLong( timestamp );				// 8 bytes
			 dataOutStream.writeInt( connected == 0 ? 0 : 1 );	// 4 bytes
			 
			 // Write bssid as string (always 12 chars long, may be filled with 0s)
			 dataOutStream.writeBytes( (bssid.length() == 12) ? bssid : "000000000000" );	// 12 bytes
			 
			 // trim ssid
			 if ( ssid.length() > 32 ) { ssid = ssid.substring( 0, 32 ); }
			 
			 // write ssid string length so the reader knows how many bytes follow
			 dataOutStream.writeShort( ssid.length() );	// 2 bytes
			 // writeBytes keeps only the low byte of each char, so the length above matches the
			 // byte count only for single-byte characters.
			 dataOutStream.writeBytes( ssid );			// up to 32 bytes
			 
			 dataOutStream.writeByte( connected );		// 1 byte
			 // Written as a magnitude, so -70 dBm becomes 70.
			 dataOutStream.writeShort( Math.abs( rssi ) );	// 2 bytes
			 
			 dataOutStream.flush();
			 dataOutStream.close();	
		 }
		 catch( IOException ex )
		 {
			 // returns null if some IO error occurs
			 return null;
		 }
		 
		 return outStream.toByteArray();
	 }
	
	 @Override
	 public String toString(){
		 return ( "{SSID : " +  ssid + " }" + "{BSSID : " + bssid + " }{RSSI : " + rssi + " }" );
	 }
}
