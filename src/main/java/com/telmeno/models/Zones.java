/*
 * Collects Wi-Fi access-point scan results into a BSSID-ordered set of ScanEntry records and
 * serializes that set either to a compact byte array or to an Android Parcel. addScanResults
 * converts each ScanResult through ScanEntry, which derives the channel from frequencyToChannel
 * and a 0/1/2 security code from getSecurityType. Entries with an equal BSSID collapse to the one
 * added first. The Parcel form and the byte form carry different fields, and readFromParcel must
 * read in exactly the order writeToParcel writes.
 */
package com.telmeno.models;

import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class Zones extends MeasurementFormatter implements Parcelable
{
	/**
	 * Equality, hashCode and ordering all use only bssid, which keeps the TreeSet's duplicate rule
	 * consistent with equals.
	 */
	public class ScanEntry implements Comparable
	{//implemented to be compared with its same class objects.
		public ScanEntry()
		{
			resetDefaults();
		}
		
		public ScanEntry( ScanResult res )
		{
			resetDefaults();
			populateFrom( res );
		}
		
		private void resetDefaults()
		{
			channel = 0;
			frequency = 0;
			ssid = "" ;
			bssid = "";
			rssi = 0;
			security = 2;
		}
		
		public void populateFrom( ScanResult result )
		{
			if ( result != null )
			{
				frequency = result.frequency;
				channel = frequencyToChannel( frequency );
				ssid = result.SSID ;
				// A colon-separated MAC strips to exactly 12 characters; substring throws if fewer
				// than 12 remain.
				bssid = result.BSSID.replaceAll( ":", "" ).substring( 0, 12 );
				rssi = result.level ;
				// getSecurityType is mapped to 0 for "Open", 1 for a WEP, WPA or WPA2 match, and 2
				// when capabilities is null.
				security = ( Zones.getSecurityType( result ) != null )? ((Zones.getSecurityType( result ).contains( "Open" ))?0:1) : 2;
			}
		}
		
		/**
		 * This is used as default comparator. BSSID string will be used to compare two ScanEntries.
		 * @return the result of comparing both BSSIDs
		 */
		@Override
		public int compareTo( Object o )
		{
			 return this.compareByBssid( (ScanEntry) o );
		}
		
		public int compareByBssid( ScanEntry o )
		{
			 return this.bssid.compareTo( o.bssid );
		}
		
		@Override
		public boolean equals( Object o )
		{
			return o instanceof ScanEntry && bssid.equals( ((ScanEntry) o).bssid );
		}
		
		@Override
		public int hashCode()
		{
			return bssid.hashCode();
		}
		
		/**
		 * Absolute Scan Entry frequency
		 */
		public int frequency;
		
		/**
		 * Network Channel
		 */
		public int channel; 
		
		/**
		 * Network ESSID. Empty if hidden network.
		 */
		public String ssid;
		
		/**
		 * Network BSSID (L2 MAC address as 12 characters)
		 */
		public String bssid;
		
		/**
		 * Received Signal Strength Indicator
		 */
		public int rssi;
		
		/**
		 * Network security: 0 open, 1 secured, 2 unknown
		 */
		public int security;
	}
	
	public static int frequencyToChannel( int frequency )
	{

		// Examples: 2437 gives (30 × 0.2) = 6, 5240 gives (60/20)×4+36 = 48, and 5520 gives 104.
		// 5745 gives 149. Anything above 5885 gives 0.
		if( frequency <= 2412 )
		{
			// Frequencies up to 2412, including 0, give 1. The later branches snap the gaps 2485
			// to 5180 to 36 and 5321 to 5500 to 100. Integer division floors off-centre values, so
			// 5250 gives (70/20)×4+36 = 48.
			return 1;
		}
		else if ( frequency <= 2474 ) return Math.round(( (float) ( frequency - 2407 )) * 0.200f ); // channels 2 to 13
		else if ( frequency <= 2484 )                    return 14 ;
		else if ( frequency <= 5180 )               return 36 ;
		else if ( frequency <= 5320 )               return (( frequency - 5180) / 20) * 4 +  36 ;
		else if ( frequency <= 5500 )               return 100;
		else if ( frequency <= 5885 )               return ( frequency - 5000 ) / 5 ;

		return 0;
	}
	
	public static String getSecurityType( ScanResult result )
	{
		String cap = result.capabilities ;
		if( cap == null )
		{
			return null ;
		}

		String[] securityModes = { "WEP", "WPA", "WPA2" };
	
		// Scans from the end so WPA2 is tested before WPA; since "WPA2" contains "WPA", the
		// forward order would report WPA2 networks as WPA.
		for ( int i =  securityModes.length-1 ; i  >= 0; i-- )
		{
	        if ( cap.contains( securityModes[ i ] ) )
	        {
	            return securityModes[ i ];
	        }
	    }
		
		// Reached when capabilities names none of the three modes; populateFrom turns this into
		// security 0.
		return "Open";
	}
	
	/**
	 * Entry timestamp, written to and read from parcels
	 */
	private long timestamp;
	
	/**
	 * Gives AP scan entries
	 */
	private TreeSet<ScanEntry> scanEntries = new TreeSet<ScanEntry>();
	
	/**
	 * Scan label
	 */
	private String label;

	/**
	 * Scan timestamp
	 */
	private long scanTimestamp;

	public void addScanResults( List<ScanResult> results, long newTimestamp, long newScanTimestamp )
	{
		if ( results != null )
		{
			for( int i = 0; i < results.size(); i++ )
			{
				// TreeSet.add keeps an existing entry with the same BSSID, so a repeated access
				// point, in results or already in the set, does not replace the stored RSSI or
				// SSID.
				scanEntries.add( new ScanEntry( results.get( i ) ) );
			}
			
			timestamp = newTimestamp; 
			scanTimestamp = newScanTimestamp ; 
		}
	}
	
	public void clearEntries()
	{
		label = "";
		timestamp = 0 ;
		scanTimestamp = 0 ;
		scanEntries.clear();
	}
	
	public Iterator<ScanEntry> entryIterator() 
	{
		return scanEntries.iterator();
	}
	
	public int getEntryCount() 
	{
		return scanEntries.size();
	}
	
	/**
	 * Fields are read in writeToParcel's order: timestamp, count, then ssid, bssid, rssi, channel
	 * and security per entry. frequency, label and scanTimestamp are not in the parcel and keep
	 * their reset values.
	 */
	private void readFromParcel( Parcel in )
	{
		scanEntries.clear();
		timestamp = in.readLong();
		
		int numEntries = in.readInt();
		for( int i = 0; i < numEntries; i ++ )
		{
			ScanEntry currEntry = new ScanEntry();
			currEntry.ssid 		= in.readString();
			currEntry.bssid 	= in.readString();
			currEntry.rssi 		= in.readInt();
			currEntry.channel 	= in.readInt();
			currEntry.security 	= in.readInt();
			
			scanEntries.add( currEntry ); 
		}
	}
	
	public Zones()
	{
		reset();
	}
	
	public Zones( Parcel in )
	{
		this();
		readFromParcel( in );
	}
	
	private void reset()
	{
		timestamp = 0;
		scanTimestamp = 0 ;
		scanEntries.clear();
		label = "" ;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Serializes WiFi data as byte array
	 * @return is the serialized output
	 */
	 public byte[] toByteArray( )
	 {
		 // 12 covers the 8-byte scanTimestamp plus the 4-byte count; the capacity is only an
		 // initial size, and the stream grows past it.
		 int total_size = 12;
		 if(scanEntries !=null)
		 {
			 total_size+=scanEntries.size()* 51;
		 }
 
		 ByteArrayOutputStream outStream = new ByteArrayOutputStream( total_size ); 
		 DataOutputStream dataOutStream = new DataOutputStream( outStream );
		 
		 try
		 {			 		
			 // The byte form starts with scanTimestamp, whereas the parcel carries timestamp.
			 dataOutStream.writeLong( scanTimestamp );
			 
			 if( scanEntries !=null)
			 {
				 dataOutStream.writeInt( scanEntries.size() );
			 
				 for(Iterator<Zones.ScanEntry> it= entryIterator(); it.hasNext();)
				 {
					 ScanEntry scanEntry = it.next();
					 if ( scanEntry instanceof Zones.ScanEntry )
					 {
						 
						 dataOutStream.writeBytes( scanEntry.bssid );
						 
						 // The 32-character trim is stored back into the entry, so later parcels
						 // also carry the shortened SSID.
						 if ( scanEntry.ssid.length() > 32 )
						{ 
							 scanEntry.ssid = scanEntry.ssid.substring( 0, 32 );
						}
						 // writeBytes keeps only the low 8 bits of each character, so bssid and
						 // ssid go out one byte per char, and this char count matches the SSID
						 // bytes that follow.
						 dataOutStream.writeShort( scanEntry.ssid.length() );				
						 dataOutStream.writeBytes( scanEntry.ssid );
						 // Channel goes out as one byte. The largest value frequencyToChannel
						 // returns is 177, which fits unsigned.
						 dataOutStream.writeByte( (byte)scanEntry.channel );				
						 // RSSI goes out as its magnitude, so -67 dBm is written as 67.
						 dataOutStream.writeShort( Math.abs( scanEntry.rssi ) );	
						 dataOutStream.writeByte( scanEntry.security );
					 }
				 }
			 }
			 else
			 {
				 dataOutStream.writeInt( 0 );
			 }
			 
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
	public void writeToParcel( Parcel dest, int flags )
	{		
		dest.writeLong( timestamp );
		dest.writeInt( getEntryCount() );
		
		for ( ScanEntry currEntry : scanEntries )
		{
			dest.writeString( currEntry.ssid );
			dest.writeString( currEntry.bssid );
			dest.writeInt( currEntry.rssi );
			dest.writeInt( currEntry.channel );
			dest.writeInt( currEntry.security );
		}		
	}
	
	//===================================================================================
	///// PARCELABLE CREATOR /////
	//////////////////////////////  
	
	public static final Parcelable.Creator<Zones> CREATOR = new Parcelable.Creator<Zones>()
	{
		@Override
		public Zones createFromParcel( Parcel s )
		{
			return new Zones( s );
		}

		@Override
		public Zones[] newArray(int size)
		{
			return new Zones[size];
		}	
	};

}
