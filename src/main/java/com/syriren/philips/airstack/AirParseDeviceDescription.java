/*
 * Reads a UPnP device description from a URL and copies vendor fields into the given AirClingDMR.
 * parse(dmr, url) stores the scheme and authority of the URL as the renderer's base URL, then
 * streams the XML through a pull parser. parseRoot walks the children of root, parseDevice
 * collects presentationURL, serialNumber and several pns: elements from each device, and skip
 * passes over any other element with its subtree. Fields reach the renderer only when a
 * pns:X_presentationProperties element was seen, and errors are logged or printed instead of
 * thrown to the caller.
 */
package com.syriren.philips.airstack;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AirParseDeviceDescription
{
	private String mBaseURL = null;
	private AirClingDMR mDMR = null;
	
	public void parse(AirClingDMR dmr,URL url)
	{
		mDMR = dmr;
		String ddurl = url.toString();
		if(ddurl!=null || ddurl.equals("") == false)
		{
			try
			{
				URL ddURL = new URL(ddurl);
				mBaseURL = ddURL.getProtocol()+"://"+ddURL.getAuthority();
			}
			catch ( MalformedURLException e ) { }
			// If re-parsing fails, the base URL keeps its earlier value, null on first use, and is
			// still passed on.
			mDMR.setBaseURL(mBaseURL);
		}
		try
		{
			InputStream is = url.openStream();
			// The returned list is discarded; the useful result is the setters called on mDMR.
			parse(is);
		}
		catch ( MalformedURLException e )
		{
			e.printStackTrace(); 
		}
		catch ( IOException e )
		{
			e.printStackTrace(); 
		}		
		catch ( Exception e )
		{
			e.printStackTrace();
		}
    }

	private List parse(InputStream in) throws XmlPullParserException, IOException
	{
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect it; nextTag moves to the first start tag so
			// parseRoot's require can check it is root.
			parser.setInput(in, null);
			parser.nextTag();
			return parseRoot(parser);
		}
		finally
		{
			in.close();
		}
	}

	private List parseRoot(XmlPullParser parser)
	{
        List entries = new ArrayList();
        try
        {
        	parser.require(XmlPullParser.START_TAG, null, "root");
        	// Child elements are fully consumed by parseDevice or skip, so the END_TAG that stops
        	// this loop belongs to root.
        	while(parser.next() != XmlPullParser.END_TAG)
        	{
        		if(parser.getEventType() != XmlPullParser.START_TAG)
        		{
                    continue;
                }
        		String name = parser.getName();
	            if(name.equals("device"))
	            {
	                entries.add(parseDevice(parser));
	            }
	            else
	            {
	            	skip(parser);
	            }
			}
        }
        catch(Exception e)
        {
        	ALog.e( "Cling", "Exception error="+e.getMessage());
        }
        return entries;
    }
	
	private String parseDevice(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		String name = null;
		
		parser.require(XmlPullParser.START_TAG, null, "device");
		
		Boolean isPhilipsDevice = false;
		String  presentationURL = null;
		String  remoteUIBaseURL = null;
		String  capabilitiesURL = null;
		String  installID = null;
		String  firmwareVersion = null;
		String  serialNumber = null;
        String  statusURL = null;

		while(parser.next() != XmlPullParser.END_TAG)
		{
			if(parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}
			name = parser.getName();
			// Namespace processing is off, so prefixed names are matched literally, including the
			// pns: prefix.
			if(name.equals("pns:X_presentationProperties"))
			{
				isPhilipsDevice = true;
				skip(parser);
			}
			else if(name.equals("presentationURL"))
			{
				presentationURL = parser.nextText();
				try
				{
					URL presURL = new URL(presentationURL);
					// A malformed presentation URL leaves the remote UI base null.
					remoteUIBaseURL = presURL.getProtocol()+"://"+presURL.getAuthority();
				}
				catch ( MalformedURLException e ) { }
				ALog.d( "Cling", "presentationURL="+presentationURL);
			}
			else if(name.equals("pns:X_capabilitiesFileURL"))
			{
				capabilitiesURL = parser.nextText();
				ALog.d( "Cling", "capsURL="+capabilitiesURL );
			}
			else if(name.equals("pns:X_installID"))
			{
				installID = parser.nextText();
				ALog.d( "Cling", "installID="+installID );
			}
            else if(name.equals("pns:X_deviceStatusURL"))
            {
                statusURL = parser.nextText();
                ALog.d( "Cling", "statusURL="+statusURL );
            }
            else if(name.equals("pns:X_firmwareString"))
			{
				firmwareVersion = parser.nextText();
				ALog.d( "Cling", "firmwareVersion="+firmwareVersion );
			}
			else if(name.equals("serialNumber"))
			{
				serialNumber = parser.nextText();
				ALog.d( "Cling", "serialNumber="+serialNumber );
			}
			else
			{
				skip(parser);
			}
		}
		
		if(isPhilipsDevice == true && mDMR != null)
		{
			mDMR.setPhilipsDMR(true);
			mDMR.setPresentationURL(presentationURL);
			mDMR.setRemoteUIBaseURL(remoteUIBaseURL);
			mDMR.setInstallID(installID);
			mDMR.setCapabilitiesURL(capabilitiesURL);
			// The capabilities URL is given to both setCapabilitiesURL and setWebSources.
			mDMR.setWebSources(capabilitiesURL);
			mDMR.setDeviceStatusURL(statusURL);
			mDMR.setFirmwareVersion(firmwareVersion);
			mDMR.setSerialNumber(serialNumber);
		}
		// Returns the name of the last child element read, not a device name.
		return name;
	}
	
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		if (parser.getEventType() != XmlPullParser.START_TAG) 
		{
			throw new IllegalStateException();
         }
		// Depth starts at 1 for the current start tag and follows nested tags to its matching end
		// tag, e.g. <a><b/></a> goes 1, 2, 1, 0.
		int depth = 1;
		while (depth != 0) 
		{
			switch (parser.next()) 
			{
	         case XmlPullParser.END_TAG:
	             depth--;
	             break;
	         case XmlPullParser.START_TAG:
	             depth++;
	             break;
			}
	     }
	}
}
