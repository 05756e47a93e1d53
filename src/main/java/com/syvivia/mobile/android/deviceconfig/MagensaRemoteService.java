/*
 * Builds SOAP request envelopes for three remote operations, posts them over HTTP with Apache
 * HttpClient, and parses the XML replies with DOM into output objects supplied by the caller. Each
 * public call follows the same path: it assembles an envelope from escaped input fields, and
 * ExecuteWebService returns either the reply body or a string starting with "Error:". A reply
 * without that prefix and without "faultcode" goes to the matching Set...Output helper, and the
 * call then returns "OK". A call therefore returns "OK", an "Error:" string, or the raw fault XML.
 * The only instance state is the service URL, which must be set before any call.
 */
package com.syvivia.mobile.android.deviceconfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MagensaRemoteService
{	
	static final private String URL_MAGENSA_RemoteServices_V2_HTTP = "http://www.magensa.net/RemoteServices/v2/ISCRAv2/";
	
	/**
	 * Endpoint used by every POST; it stays null when the no-argument constructor is used until
	 * setServiceURL is called.
	 */
	private String mServiceURL;
	
	/**
	 * Applied as both the connect timeout and the socket read timeout, in milliseconds, so each
	 * phase may wait up to 60 seconds.
	 */
	private static final int CONNECTION_TIMEOUT = 60000;
	
	public MagensaRemoteService ()
	{
		
	}
	
	public MagensaRemoteService (String sURL)
	{
		mServiceURL = sURL;
	}
	
	public void setServiceURL (String sURL)
	{
		mServiceURL = sURL;
	}
	
	public String getServiceURL ()
	{
		return mServiceURL;
	}
	
	/**
	 * Sent as the SOAPAction header; each operation must pair this value with the matching body
	 * element name below.
	 */
	private static final String SOAP_ACTION_MAGENSA_GETCOMMANDLIST    = "http://www.magensa.net/RemoteServices/v2/ISCRAv2/GetCommandList";
	private static final String SOAP_ACTION_MAGENSA_GETCOMMANDBYKSN   = "http://www.magensa.net/RemoteServices/v2/ISCRAv2/GetCommandByKSN";
	private static final String SOAP_ACTION_MAGENSA_GETCOMMANDBYMUT   = "http://www.magensa.net/RemoteServices/v2/ISCRAv2/GetCommandByMUT";
	private static final String SOAP_ACTION_MAGENSA_GETKEYLIST        = "http://www.magensa.net/RemoteServices/v2/ISCRAv2/GetKeyList";
	private static final String SOAP_ACTION_MAGENSA_GETKEYLOADCOMMAND = "http://www.magensa.net/RemoteServices/v2/ISCRAv2/GetKeyLoadCommand";
	
	/**
	 * Used to open and close the operation's wrapper element inside the SOAP body.
	 */
	private static final String METHOD_MAGENSA_GETCOMMANDLIST    = "GetCommandList";
	private static final String METHOD_MAGENSA_GETCOMMANDBYKSN   = "GetCommandByKSN";
	private static final String METHOD_MAGENSA_GETCOMMANDBYMUT   = "GetCommandByMUT";
	private static final String METHOD_MAGENSA_GETKEYLIST        = "GetKeyList";
	private static final String METHOD_MAGENSA_GETKEYLOADCOMMAND = "GetKeyLoadCommand";
	
	/**
	 * Credentials for a command-list request; the fields start as empty strings because EscapeXML
	 * passes null through, and string concatenation would then write the literal text "null" into
	 * the envelope.
	 */
	public static class GetCommandListInputData
	{
		public String mID;
		public String mPassword;
		public String mCustomerCode;
		
		public GetCommandListInputData ()
		{
			InitializeData ();
		}
		
		public void InitializeData ()
		{
			mID = "";
			mPassword = "";
			mCustomerCode = "";
		}
	}
	
	/**
	 * Filled by SetGetCommandListOutput only after a reply without a fault; a successful parse
	 * replaces the list rather than appending to it.
	 */
	public static class GetCommandListOutputData
	{
		public String mTransactionID;
		public List<CommandInfo>mCommandInfoList;
		
		public GetCommandListOutputData ()
		{
			InitializeData ();
		}
		
		public void InitializeData ()
		{
			mTransactionID = "";
			mCommandInfoList = new ArrayList<CommandInfo> ();
		}
	}
	
	/**
	 * Adds the command ID, KSN and key ID to the credentials; each field defaults to "" so that it
	 * serializes as an empty element.
	 */
	public static class GetCommandByKSNInputData
	{
		public String mID;
		public String mPassword;
		public String mCustomerCode;
		public String mCommandID;
		public String mKSN;
		public String mKeyID;
		
		public GetCommandByKSNInputData ()
		{
			InitializeData ();
		}
		
		public void InitializeData ()
		{
			mID = "";
			mPassword = "";
			mCustomerCode = "";
			mCommandID = "";
			mKSN = "";
			mKeyID = "";
		}
	}
	
	/**
	 * mCommand receives the a:Value text found under a:Command in the reply; both fields stay ""
	 * when the call fails.
	 */
	public static class GetCommandByKSNOutputData
	{
		public String mTransactionID;
		public String mCommand;
		
		public GetCommandByKSNOutputData ()
		{
			InitializeData ();
		}
		
		public void InitializeData ()
		{
			mTransactionID = "";
			mCommand = "";
		}
	}
	
	/**
	 * Like the KSN input, but it carries an update token in place of a key ID.
	 */
	public static class GetCommandByMUTInputData
	{
		public String mID;
		public String mPassword;
		public String mCustomerCode;
		public String mCommandID;
		public String mKSN;
		public String mUpdateToken;
		
		public GetCommandByMUTInputData ()
		{
			InitializeData ();
		}
		
		public void InitializeData ()
		{
			mID = "";
			mPassword = "";
			mCustomerCode = "";
			mCommandID = "";
			mKSN = "";
			mUpdateToken = "";
		}	
	}
	
	/**
	 * Filled the same way as the KSN output, from GetCommandByMUTResult.
	 */
	public static class GetCommandByMUTOutputData
	{
		public String mTransactionID;
		public String mCommand;
		
		public GetCommandByMUTOutputData ()
		{
			InitializeData ();
		}
		
		public void InitializeData ()
		{
			mTransactionID = "";
			mCommand = "";
		}
	}
	
	// Escapes a value for use as XML element text; null passes through unchanged
	private static String EscapeXML (String sValue)
	{
		if (sValue == null)
		{
			return null;
		}
		return sValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	// Rejects DTDs so a response cannot pull in external entities
	private static void DisableExternalEntities (DocumentBuilderFactory factory)
	{
		try
		{
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (Exception e)
		{
			// Parser does not support the feature; keep its defaults
		}
	}
	
	/**
	 * Parses the reply and reads the transaction ID and the command array under
	 * GetCommandListResult. The factory is left non-namespace-aware, so tags are matched by their
	 * literal qualified names, and the reply must use the "a" prefix exactly. Any parse failure is
	 * rethrown unchecked, and the caller's catch turns it into an "Error:" string.
	 */
	private void SetGetCommandListOutput (String sXML, GetCommandListOutputData CLOutputData)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DisableExternalEntities (factory);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource( new StringReader(sXML)));
			// Merging adjacent text nodes makes an element's first child hold its whole text,
			// which GetNodeValue and GetXMLDataFromDoc rely on.
			doc.getDocumentElement().normalize();
			
			CLOutputData.mTransactionID =  GetXMLDataFromDoc (doc, "GetCommandListResult", "a:MagTranId");
			CLOutputData.mCommandInfoList = GetCommandInfoListFromDoc (doc, "GetCommandListResult", "a:Commands");
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
			
		}
	}
	
	/**
	 * Returns "OK" after filling CLOutputData; otherwise it returns the error or fault text and
	 * leaves CLOutputData unchanged.
	 */
	public String GetCommandList (GetCommandListInputData CLInputData, GetCommandListOutputData CLOutputData)
	{
		String sResponse = "OK";
		
		String sSOAPFragment = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v2=\"http://www.magensa.net/RemoteServices/v2/\" xmlns:rem=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">"+
				                "<soapenv:Header/>";
		
		sSOAPFragment += "<soapenv:Body>";
		
		sSOAPFragment += "<v2:"+ METHOD_MAGENSA_GETCOMMANDLIST + ">";
		
		sSOAPFragment += "<!--Optional:-->";
		sSOAPFragment += "<v2:request>";
		
		sSOAPFragment += "<rem:Authentication>";
		sSOAPFragment += "<rem:CustomerCode>"+ EscapeXML (CLInputData.mCustomerCode) + "</rem:CustomerCode>";
		sSOAPFragment += "<rem:Password>" + EscapeXML (CLInputData.mPassword) + "</rem:Password>"; 
	    sSOAPFragment += "<rem:Username>"+ EscapeXML (CLInputData.mID) + "</rem:Username>";
	    sSOAPFragment += "</rem:Authentication>";
        
	    sSOAPFragment += "<!--Optional:-->";
        sSOAPFragment += "<rem:BillingLabel></rem:BillingLabel>";
        
        sSOAPFragment += "<!--Optional:-->";
        sSOAPFragment += "<rem:CustomerTransactionID></rem:CustomerTransactionID>";
        
        // Every list request is sent with ExecutionType ALL; the input class has no field to
        // change it.
        sSOAPFragment += "<rem:ExecutionType>ALL</rem:ExecutionType>";

	    sSOAPFragment += "</v2:request>";
	    
	    sSOAPFragment += "</v2:"+ METHOD_MAGENSA_GETCOMMANDLIST + ">";
	    
	    sSOAPFragment += "</soapenv:Body>";
                
	    sSOAPFragment += "</soapenv:Envelope>";
	    
	    try
	    {
	    	sResponse = ExecuteWebService (sSOAPFragment,mServiceURL,SOAP_ACTION_MAGENSA_GETCOMMANDLIST,"text/xml");
	    	// A transport failure is recognised by its "Error:" prefix and a SOAP fault by the
	    	// text faultcode. In either case the text is returned as is; for example, a fault
	    	// envelope reaches the caller verbatim instead of "OK".
	    	if (sResponse.startsWith("Error:") == false && sResponse.contains("faultcode") == false)
	    	{
	    		SetGetCommandListOutput (sResponse, CLOutputData);
	    		sResponse = "OK";
	    	}
	    }
	    catch (Exception e)
	    {
	    	// An exception without a message leaves sResponse at the value it held when the
	    	// exception was thrown.
	    	if (e.getMessage() != null)
	    	{
	    		sResponse = "Error: GetCommandList (" + e.getMessage () + ")";
	    	}
	    }
	    
	    return sResponse;
	}
	
	/**
	 * Reads the transaction ID and the a:Value text of the first a:Command inside
	 * GetCommandByKSNResult; errors are rethrown unchecked for the caller to convert.
	 */
	private void SetGetCommandByKSNOutput (String sXML, GetCommandByKSNOutputData GCBKOutputData)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DisableExternalEntities (factory);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource( new StringReader(sXML)));
			doc.getDocumentElement().normalize();
			
			GCBKOutputData.mTransactionID =  GetXMLDataFromDoc (doc, "GetCommandByKSNResult", "a:MagTranId");
			GCBKOutputData.mCommand =  GetXMLDataValueFromDoc (doc, "GetCommandByKSNResult", "a:Command", "a:Value");
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
			
		}
	}

	/**
	 * Follows the same flow as GetCommandList, but the request also carries CommandID, KSN and
	 * KeyID, and the reply yields a single command string.
	 */
	public String GetCommandByKSN (GetCommandByKSNInputData GCBKInputData, GetCommandByKSNOutputData GCBKOutputData)
	{
		String sResponse = "OK";
		
		String sSOAPFragment = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v2=\"http://www.magensa.net/RemoteServices/v2/\" xmlns:rem=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">"+
				                "<soapenv:Header/>";
		
		sSOAPFragment += "<soapenv:Body>";
		
		sSOAPFragment += "<v2:"+ METHOD_MAGENSA_GETCOMMANDBYKSN + ">";

		sSOAPFragment += "<v2:request>";
		
		sSOAPFragment += "<rem:Authentication>";
		sSOAPFragment += "<rem:CustomerCode>"+ EscapeXML (GCBKInputData.mCustomerCode) + "</rem:CustomerCode>";
		sSOAPFragment += "<rem:Password>" + EscapeXML (GCBKInputData.mPassword) + "</rem:Password>"; 
	    sSOAPFragment += "<rem:Username>"+ EscapeXML (GCBKInputData.mID) + "</rem:Username>";
	    sSOAPFragment += "</rem:Authentication>";
        
        sSOAPFragment += "<rem:BillingLabel></rem:BillingLabel>";
        
        sSOAPFragment += "<rem:CustomerTransactionID></rem:CustomerTransactionID>";
        
        sSOAPFragment += "<rem:CommandID>" + EscapeXML (GCBKInputData.mCommandID) + "</rem:CommandID>";
	    
        sSOAPFragment += "<rem:KSN>" + EscapeXML (GCBKInputData.mKSN) + "</rem:KSN>";
	    
        sSOAPFragment += "<rem:KeyID>" + EscapeXML (GCBKInputData.mKeyID) + "</rem:KeyID>";
	    
	    sSOAPFragment += "</v2:request>";
	    
	    sSOAPFragment += "</v2:"+ METHOD_MAGENSA_GETCOMMANDBYKSN + ">";
	    
	    sSOAPFragment += "</soapenv:Body>";
                
	    sSOAPFragment += "</soapenv:Envelope>";
	    
	    try
	    {
	    	sResponse = ExecuteWebService (sSOAPFragment,mServiceURL,SOAP_ACTION_MAGENSA_GETCOMMANDBYKSN,"text/xml");
	        // The same success test as GetCommandList: only a reply with neither marker is parsed.
	        if (sResponse.startsWith("Error:") == false && sResponse.contains("faultcode") == false)
	    	{
	        	SetGetCommandByKSNOutput (sResponse, GCBKOutputData);
	    		sResponse = "OK";
	    	}
	    }
	    catch (Exception e)
	    {
	    	if (e.getMessage() != null)
	    	{
	    		sResponse = "Error: GetCommandByKSN (" + e.getMessage () + ")";
	    	}
	    }
	    
	    return sResponse;
	}
	
	/**
	 * Mirrors SetGetCommandByKSNOutput, but reads from under GetCommandByMUTResult.
	 */
	private void SetGetCommandByMUTOutput (String sXML, GetCommandByMUTOutputData GCBMUTOutputData)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DisableExternalEntities (factory);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource( new StringReader(sXML)));
			doc.getDocumentElement().normalize();
			
			GCBMUTOutputData.mTransactionID =  GetXMLDataFromDoc (doc, "GetCommandByMUTResult", "a:MagTranId");
			GCBMUTOutputData.mCommand =  GetXMLDataValueFromDoc (doc, "GetCommandByMUTResult", "a:Command", "a:Value");
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
			
		}
	}
	
	/**
	 * Follows the same flow as GetCommandByKSN, with UpdateToken sent in place of KeyID.
	 */
	public String GetCommandByMUT (GetCommandByMUTInputData GCBMUTInputData, GetCommandByMUTOutputData GCBMUTOutputData)
	{
		String sResponse = "OK";
		
		String sSOAPFragment = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v2=\"http://www.magensa.net/RemoteServices/v2/\" xmlns:rem=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">"+
				                "<soapenv:Header/>";
		
		sSOAPFragment += "<soapenv:Body>";
		
		sSOAPFragment += "<v2:"+ METHOD_MAGENSA_GETCOMMANDBYMUT + ">";

		sSOAPFragment += "<v2:request>";
		
		sSOAPFragment += "<rem:Authentication>";
		sSOAPFragment += "<rem:CustomerCode>"+ EscapeXML (GCBMUTInputData.mCustomerCode) + "</rem:CustomerCode>";
		sSOAPFragment += "<rem:Password>" + EscapeXML (GCBMUTInputData.mPassword) + "</rem:Password>"; 
	    sSOAPFragment += "<rem:Username>"+ EscapeXML (GCBMUTInputData.mID) + "</rem:Username>";
	    sSOAPFragment += "</rem:Authentication>";
        
        sSOAPFragment += "<rem:BillingLabel></rem:BillingLabel>";
        
        sSOAPFragment += "<rem:CustomerTransactionID></rem:CustomerTransactionID>";
        
        sSOAPFragment += "<rem:CommandID>" + EscapeXML (GCBMUTInputData.mCommandID) + "</rem:CommandID>";
	    
        sSOAPFragment += "<rem:KSN>" + EscapeXML (GCBMUTInputData.mKSN) + "</rem:KSN>";
	    
        sSOAPFragment += "<rem:UpdateToken>" + EscapeXML (GCBMUTInputData.mUpdateToken) + "</rem:UpdateToken>";
	    
	    sSOAPFragment += "</v2:request>";
	    
	    sSOAPFragment += "</v2:"+ METHOD_MAGENSA_GETCOMMANDBYMUT + ">";
	    
	    sSOAPFragment += "</soapenv:Body>";
                
	    sSOAPFragment += "</soapenv:Envelope>";
	    
	    try
	    {
	    	sResponse = ExecuteWebService (sSOAPFragment,mServiceURL,SOAP_ACTION_MAGENSA_GETCOMMANDBYMUT,"text/xml");
	        if (sResponse.startsWith("Error:") == false && sResponse.contains("faultcode") == false)
	    	{
	        	SetGetCommandByMUTOutput (sResponse, GCBMUTOutputData);
	    		sResponse = "OK";
	    	}
	    }
	    catch (Exception e)
	    {
	    	if (e.getMessage() != null)
	    	{
	    		sResponse = "Error: GetCommandByMUT (" + e.getMessage () + ")";
	    	}
	    }
	    
	    return sResponse;
	}
	
	
	/**
	 * Creates a new connection manager and client for every call, posts the envelope, and returns
	 * the whole reply body as text. Every exception is turned into a string starting with "Error:
	 * " instead of propagating, so callers detect failure by that prefix. The HTTP status code is
	 * not examined, so any body the server sends is handed back for the caller's checks.
	 */
	private String ExecuteWebService  (String sSoapFragment, String sURL, String sSOAPActionName, String sContentTypeName) 
	{
		String sResponse = "OK";
		
		ThreadSafeClientConnManager connectionMgr = null;
		try
		{
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	        trustStore.load(null, null);
			
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			// Registering both schemes lets the service URL use either http on port 80 or https on
			// port 443, the latter through the library's default TLS socket factory.
			registry.register(new Scheme("http", org.apache.http.conn.scheme.PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory(), 443));

			connectionMgr = new ThreadSafeClientConnManager(params, registry);

			DefaultHttpClient httpclient = new DefaultHttpClient(connectionMgr, params);
			// The timeouts are set on the client's own params after construction, and they apply
			// to this single request.
			HttpConnectionParams.setSoTimeout(httpclient.getParams(), CONNECTION_TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), CONNECTION_TIMEOUT);

			HttpPost httppost = new HttpPost(sURL);
			httppost.setHeader(new BasicHeader("Content-Type", sContentTypeName));
			httppost.setHeader(new BasicHeader("SOAPAction", sSOAPActionName));
			// The envelope is sent as raw bytes, and the headers above give the content type and
			// the SOAP action.
			httppost.setEntity(new ByteArrayEntity(sSoapFragment.getBytes()));
		   
			HttpResponse resp = httpclient.execute(httppost);
			
		    HttpEntity ent = resp.getEntity();
			// A response without an entity produces an "Error:" string, so the caller never tries
			// to parse it.
			if (ent != null)
			{	    
			    InputStream stream = ent.getContent();
				sResponse = convertStreamToString(stream);
			}  
			else
			{
				sResponse = "Error: Execute Web Service (Invalid Response Entity)";
			}   
		}
		catch(Exception e)
		{
			// When the exception has no message, the result is just "Error: ", which still passes
			// the callers' prefix test.
			sResponse = "Error: ";
			if (e.getMessage() != null)
			{
				sResponse += "Execute Web Service (" + e.getMessage () + ")";
			}
		}
		finally
		{
			if (connectionMgr != null)
			{
				// Runs on both success and failure, closing the per-call connection pool; the body
				// has already been read into a string by this point.
				connectionMgr.shutdown();
			}
		}
			
        return sResponse;   
	}
	
	/**
	 * Decodes the stream as UTF-8 line by line and appends "\n" after every line. For example,
	 * "a\r\nb" becomes "a\nb\n". A null stream yields "", and the stream is closed even when
	 * reading throws.
	 */
	public String convertStreamToString(InputStream inputStream) throws IOException 
    {
    	String sResponse = "";
    	
    	if (inputStream != null) 
    	{
	    	StringBuilder sb = new StringBuilder();
            String line;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                while ((line = reader.readLine()) != null)
                {
                    sb.append(line).append("\n");
                }
            } 
            finally 
            {
                inputStream.close();
            }
            sResponse = sb.toString();
    	}
    	return sResponse;
    }
	
	/**
	 * Returns the value of the first child of the first descendant element named sTagName. It
	 * returns "" when there is no such element or the element has no children, and null when that
	 * first child is itself an element, since DOM gives elements no node value.
	 */
	private String GetNodeValue (Element DocElement, String sTagName)
	{
		String sValue = "";
	
		NodeList DocElementList = DocElement.getElementsByTagName(sTagName);
		if (DocElementList.getLength() > 0)
		{
			Element DocSubElement = (Element) DocElementList.item(0);
			
			NodeList DocSubElementList = DocSubElement.getChildNodes();
		    if (DocSubElementList.getLength() > 0)
		    {
		    	sValue = DocSubElementList.item(0).getNodeValue();
		    }		
		}	
		return sValue;
	}
	
	/**
	 * For each ParentTagName element, takes the first ItemArrayName descendant and turns each of
	 * its element children into a CommandInfo built from five field texts. Any exception, such as
	 * the one raised when the array element is absent, ends the walk, and the items gathered so
	 * far are returned.
	 */
	private List<CommandInfo> GetCommandInfoListFromDoc (Document XMLDoc, String ParentTagName, String ItemArrayName)
	{
		CommandInfo Command;
		List<CommandInfo> CommandInfoList = new ArrayList<CommandInfo>();
		
		try
		{
			NodeList Nodelst = XMLDoc.getElementsByTagName(ParentTagName);

			for (int index = 0; index < Nodelst.getLength(); index++) 
			{
				Node nNode = Nodelst.item(index);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) 
				{
					Element eElement = (Element) nNode;	
					
					NodeList DataList = eElement.getElementsByTagName (ItemArrayName);
					// Only the first matching array element under each parent is read; any later
					// ones are ignored.
					Element DataArrayElement = (Element) DataList.item(0);
					
					NodeList DataArrayElementList = DataArrayElement.getChildNodes();
					
					for (int index2 = 0; index2 < DataArrayElementList.getLength(); index2++) 
					{
						Node ArrayElementNode = DataArrayElementList.item(index2);
						// Skips the whitespace text nodes between items so that only real entries
						// become commands.
						if (ArrayElementNode.getNodeType() == Node.ELEMENT_NODE) 
						{
							Element ArrayElement = (Element) ArrayElementNode;	
							
							// Each field is read with GetNodeValue, so a missing tag becomes ""
							// rather than stopping the item.
							String Description = GetNodeValue (ArrayElement, "a:Description");
							String ExecutionType =  GetNodeValue (ArrayElement, "a:ExecutionTypeEnum");
							String ID = GetNodeValue (ArrayElement, "a:ID");
							String Name = GetNodeValue (ArrayElement, "a:Name");
							String Value = GetNodeValue (ArrayElement, "a:Value");
							
							Command = new CommandInfo (Description, ExecutionType, ID, Name, Value);
							CommandInfoList.add(Command);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			
		}
	
		return CommandInfoList;
	}
	
	/**
	 * Returns the DataValueTag text inside the first DataTag under the first ParentTag element
	 * found, without trying any later parents. It returns "" when the parent is absent or any
	 * exception is swallowed.
	 */
	private String GetXMLDataValueFromDoc (Document XMLDoc, String ParentTag, String DataTag, String DataValueTag)
	{
		String sValue = "";
		
		try
		{
			NodeList Nodelst = XMLDoc.getElementsByTagName(ParentTag);

			for (int index = 0; index < Nodelst.getLength(); index++) 
			{
				Node nNode = Nodelst.item(index);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) 
				{
					Element eElement = (Element) nNode;	
					
					NodeList SubElementList = eElement.getElementsByTagName (DataTag);
					Element DataElement = (Element) SubElementList.item(0);
					
					sValue = GetNodeValue (DataElement, DataValueTag);
					return sValue;
				}
			}
		}
		catch (Exception e)
		{
			
		}
			
		return sValue;
	}
	
	/**
	 * Like GetXMLDataValueFromDoc, but it reads DataTag's own first child. If that element is
	 * empty, the loop moves on to the next parent element instead of returning, and it falls back
	 * to "".
	 */
	private String GetXMLDataFromDoc (Document XMLDoc, String ParentTag, String DataTag)
	{
		String sValue = "";
		
		try
		{
			NodeList Nodelst = XMLDoc.getElementsByTagName(ParentTag);

			for (int index = 0; index < Nodelst.getLength(); index++) 
			{
				Node nNode = Nodelst.item(index);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) 
				{
					Element eElement = (Element) nNode;	
					
					NodeList DataList = eElement.getElementsByTagName (DataTag);
					Element DataArrayElement = (Element) DataList.item(0);
				    NodeList DataArrayElementList = DataArrayElement.getChildNodes();
				    if (DataArrayElementList.getLength() > 0)
				    {
				    	sValue = DataArrayElementList.item(0).getNodeValue();
				    	return sValue;
				    }
				}
			}
		}
		catch (Exception e)
		{
			
		}
			
		return sValue;
	}
}
