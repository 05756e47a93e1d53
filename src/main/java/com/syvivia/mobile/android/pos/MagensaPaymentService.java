/*
 * Builds SOAP and JSON requests for a remote card-payment web service, posts them over HTTP, and
 * copies fields of each reply into caller-supplied output objects. Each public operation pairs an
 * input class with an output class. It writes the input into an envelope, either by concatenation
 * or with XmlSerializer, and hands it to ExecuteWebService or ExecuteWebServiceJSON. A reply that
 * does not start with "Error:" goes to a private Set...Output method, which parses it with DOM and
 * reads values through GetXMLDataFromDoc or GetXMLDataFromDoc2. Each operation returns a status
 * string: OK, an "Error:" message, or, for some calls, the SOAP fault code or the raw JSON reply.
 * Most operations post to mServiceURL, so it must be set first; ProcessEMVSRED and CreateTokens
 * post to fixed endpoint constants instead.
 */
package com.syvivia.mobile.android.pos;

import android.os.Build;
import android.util.Base64;
import android.util.Xml;

import com.syvivia.mobile.android.common.TLS12SocketFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

/**
 * No connection is held between calls: every request builds its own HTTP client and shuts it down.
 * The only mutable field is mServiceURL, so one instance can serve any sequence of operations as
 * long as they share that endpoint.
 */
public class MagensaPaymentService
{
    private static final String URL_AZURE_V2_DECRYPT_SERVICE = "https://dev-waf.example:543/auth/service.svc";

    private static final String URL_AZURE_V2_DECRYPT_MTHSMSERVICESOAP = "https://hsm-dev.example/mthsmws/mthsmservice.asmx";

    private static final String URL_AZURE_V2_DECRYPT_MAGNEPRINT_SERVICE = "https://dev-waf.example:543/MagnePrint/Service.svc";
    private static final String URL_AZURE_DECRYPT_V2 = "https://dev-waf.example:543/DecryptV2/Decrypt.svc";
    private static final String URL_MAGENSA_TOKEN_V2_SERVICE = "https://svc1.magensa.net/Tokenv2Create/api/StoredToken/create";
    /**
     * Sent as the user:password pair for HTTP Basic authentication; ExecuteWebServiceJSON
     * Base64-encodes it into the Authorization header when CreateTokens_V2 calls it.
     */
    private static final String URL_MAGENSA_TOKEN_V2_LOGIN_STRING = "YOUR_TOKEN_USERNAME:YOUR_TOKEN_PASSWORD";

    /**
     * Fixed endpoint for CreateTokens, which posts here regardless of mServiceURL.
     */
    private static final String URL_MAGENSA_TOKEN_SERVICE = "https://svc1.magensa.net/CreateToken/CreateTokensService.svc"; 
        
    /**
     * Default namespace placed on the operation element of most envelopes, so the unprefixed input
     * elements nested inside it fall into this namespace as well.
     */
    private static final String URL_MAGENSA_HTTP = "http://www.magensa.net/";
    
    /**
     * Namespace for the SendEmail10 operation element. It holds the same text as the general
     * namespace constant but is kept as its own constant for that call.
     */
    private static final String URL_MAGENSA_HTTP_MAIL = "http://www.magensa.net/";
    /**
     * Fixed endpoint for ProcessEMVSRED, which ignores mServiceURL.
     */
    private static final String URL_MAGENSA_MPPG_V2_SERVICE = "https://mppg.magensa.net/v2/MPPGv2Service.svc";

    private static final String URL_MAGENSA_MPPG_V2_HTTP = "http://www.magensa.net/MPPGv2/IMPPGv2Service/";
    /**
     * Customer code, username and password that ProcessEMVSRED writes into its Authentication
     * block as raw text, without passing them through escapeXmlText.
     */
    private static final String URL_MAGENSA_MPPG_V2_CUSTCODE = "YOUR_MPPG_CUSTOMER_CODE";
    private static final String URL_MAGENSA_MPPG_V2_USERNAME = "YOUR_MPPG_USERNAME";
    private static final String URL_MAGENSA_MPPG_V2_PASSWORD = "YOUR_MPPG_PASSWORD";		

    public static final String URL_MAGENSA_INVOICE_SERVICE = "https://qpgw.magensa.net/QwickPAY/Service.asmx";

    /**
     * Endpoint for every operation except ProcessEMVSRED and CreateTokens. It stays null until the
     * one-argument constructor or setServiceURL sets it. While it is null, building the HttpPost
     * fails inside ExecuteWebService and the operation returns a string starting with "Error:".
     */
    private String mServiceURL;
    
    /**
     * These qualified names are written literally into the envelope. The soap prefix works only
     * because the same root element also carries the xmlns:soap declaration, which both the string
     * builders and the serializer emit.
     */
    private static final String SOAP_ENVELOPE = "soap:Envelope";
    private static final String SOAP_BODY = "soap:Body";

    /**
     * Value in milliseconds, so 60000 is one minute. Both request helpers apply it to the connect
     * timeout and to the socket read timeout.
     */
    private static final int CONNECTION_TIMEOUT = 60000;
    
    private static final String SOAP_ENCODING_VALUE = "UTF-8";
    
    /**
     * Namespace-declaration name and value pairs, written onto every soap:Envelope root as plain
     * attributes.
     */
    private static final String SOAP_ENVELOPE_XMLNS_XSI = "xmlns:xsi";
    private static final String SOAP_ENVELOPE_XMLNS_XSI_VALUE = "http://www.w3.org/2001/XMLSchema-instance";
    
    private static final String SOAP_ENVELOPE_XMLNS_XSD = "xmlns:xsd";
    private static final String SOAP_ENVELOPE_XMLNS_XSD_VALUE = "http://www.w3.org/2001/XMLSchema";
    
    private static final String SOAP_ENVELOPE_XMLNS_SOAP = "xmlns:soap";
    private static final String SOAP_ENVELOPE_XMLNS_SOAP_VALUE = "http://schemas.xmlsoap.org/soap/envelope/";
    
    /**
     * Each operation has an element name and a SOAPAction header value. The plain and numbered
     * constants of a pair hold identical text, so mixing them in one request still keeps the
     * element name and the header in step.
     */
    private static final String METHOD_MAGENSA_PROCESSCS11 = "ProcessCS11";
    private static final String METHOD_MAGENSA_PROCESSCS = "ProcessCS11";
    private static final String SOAP_ACTION_MAGENSA_PROCESSCS11 = "http://www.magensa.net/ProcessCS11";
    private static final String SOAP_ACTION_MAGENSA_PROCESSCS = "http://www.magensa.net/ProcessCS11";
    
    private static final String METHOD_MAGENSA_PROCESSTI10 = "ProcessTI10";
    private static final String METHOD_MAGENSA_PROCESSTI = "ProcessTI10";
    private static final String SOAP_ACTION_MAGENSA_PROCESSTI10 = "http://www.magensa.net/ProcessTI10";
    private static final String SOAP_ACTION_MAGENSA_PROCESSTI = "http://www.magensa.net/ProcessTI10";
    
    private static final String METHOD_MAGENSA_GENERATEOTP10 = "GenerateOTP";
    private static final String METHOD_MAGENSA_GENERATEOTP = "GenerateOTP";
    private static final String SOAP_ACTION_MAGENSA_GENERATEOTP10 = "http://www.magensa.net/GenerateOTP";
    private static final String SOAP_ACTION_MAGENSA_GENERATEOTP = "http://www.magensa.net/GenerateOTP";
    
    private static final String METHOD_MAGENSA_PROCESSDATA10 = "ProcessDATA10";
    private static final String SOAP_ACTION_MAGENSA_PROCESSDATA10 = "http://www.magensa.net/ProcessDATA10";

    private static final String METHOD_MAGENSA_PROCESSEMVSRED = "ProcessEMVSRED";
    /**
     * Unlike the other actions, this SOAPAction includes a service path, matching the separate
     * envelope style that ProcessEMVSRED builds.
     */
    private static final String SOAP_ACTION_MAGENSA_PROCESSEMVSRED = "http://www.magensa.net/MPPGv2/IMPPGv2Service/ProcessEMVSRED";

    private static final String METHOD_MAGENSA_GENERATEINVOICE10 = "GenerateInvoice10";
    private static final String METHOD_MAGENSA_GENERATEINVOICE = "GenerateInvoice10";
    private static final String SOAP_ACTION_MAGENSA_GENERATEINVOICE10 = "http://www.magensa.net/GenerateInvoice10";
    private static final String SOAP_ACTION_MAGENSA_GENERATEINVOICE = "http://www.magensa.net/GenerateInvoice10";
    
    /**
     * In this pair the names differ: SendEmail10 and SendEmail are separate operations, each with
     * its own method, operation element and result tag.
     */
    private static final String METHOD_MAGENSA_SENDEMAIL10 = "SendEmail10";
    private static final String METHOD_MAGENSA_SENDEMAIL = "SendEmail";
    private static final String SOAP_ACTION_MAGENSA_SENDEMAIL10 = "http://www.magensa.net/SendEmail10";
    private static final String SOAP_ACTION_MAGENSA_SENDEMAIL = "http://www.magensa.net/SendEmail";
    
    private static final String METHOD_MAGENSA_CREATETOKENS = "CreateTokens";
    /**
     * SOAPAction for CreateTokens, which posts to the fixed token endpoint.
     */
    private static final String SOAP_ACTION_MAGENSA_CREATETOKENS = "http://www.magensa.net/Token/ITokenService/CreateTokens";
    
    private static final String METHOD_MAGENSA_PROCESSME10 = "ProcessME10";
    private static final String METHOD_MAGENSA_PROCESSME_10 = "ProcessME10";
    private static final String SOAP_ACTION_MAGENSA_PROCESSME10 = "http://www.magensa.net/ProcessME10";
    private static final String SOAP_ACTION_MAGENSA_PROCESSME_10 = "http://www.magensa.net/ProcessME10";

    private static final String METHOD_MAGENSA_PROCESSME11 = "ProcessME11";
    private static final String METHOD_MAGENSA_PROCESSME_11 = "ProcessME11";
    private static final String SOAP_ACTION_MAGENSA_PROCESSME11 = "http://www.magensa.net/ProcessME11";
    private static final String SOAP_ACTION_MAGENSA_PROCESSME_11 = "http://www.magensa.net/ProcessME11";

    private static final String METHOD_MAGENSA_PROCESSPC11 = "ProcessPC11";
    private static final String METHOD_MAGENSA_PROCESSPC = "ProcessPC11";
    private static final String SOAP_ACTION_MAGENSA_PROCESSPC11 = "http://www.magensa.net/ProcessPC11";
    private static final String SOAP_ACTION_MAGENSA_PROCESSPC = "http://www.magensa.net/ProcessPC11";

    private static final String METHOD_MAGENSA_GETTRANSACTIONRECEIPT10 = "GetTransactionReceipt10";
    private static final String METHOD_MAGENSA_GETTRANSACTIONRECEIPT = "GetTransactionReceipt10";
    private static final String SOAP_ACTION_MAGENSA_GETTRANSACTIONRECEIPT10 = "http://www.magensa.net/GetTransactionReceipt10";
    private static final String SOAP_ACTION_MAGENSA_GETTRANSACTIONRECEIPT = "http://www.magensa.net/GetTransactionReceipt10";

    private static final String METHOD_MAGENSA_GETPCODE10 = "GetPCode10";
    private static final String METHOD_MAGENSA_GETPCODE = "GetPCode10";
    private static final String SOAP_ACTION_MAGENSA_GETPCODE10 = "http://www.magensa.net/GetPCode10";
    private static final String SOAP_ACTION_MAGENSA_GETPCODE = "http://www.magensa.net/GetPCode10";

    private static final String METHOD_MAGENSA_GETIMAGE10 = "GetImage10";
    private static final String METHOD_MAGENSA_GETIMAGE = "GetImage10";
    private static final String SOAP_ACTION_MAGENSA_GETIMAGE10 = "http://www.magensa.net/GetImage10";
    private static final String SOAP_ACTION_MAGENSA_GETIMAGE = "http://www.magensa.net/GetImage10";

    private static final String METHOD_MAGENSA_ASSOCIATEEMAIL2TRANID10 = "AssociateEmail2TranID10";
    private static final String METHOD_MAGENSA_ASSOCIATEEMAIL2TRANID = "AssociateEmail2TranID10";
    private static final String SOAP_ACTION_MAGENSA_ASSOCIATEEMAIL2TRANID10 = "http://www.magensa.net/AssociateEmail2TranID10";
    private static final String SOAP_ACTION_MAGENSA_ASSOCIATEEMAIL2TRANID = "http://www.magensa.net/AssociateEmail2TranID10";

    private static final String METHOD_MAGENSA_GETRECEIPT10 = "GetReceipt10";
    private static final String METHOD_MAGENSA_GETRECEIPT = "GetReceipt10";
    private static final String SOAP_ACTION_MAGENSA_GETRECEIPT10 = "http://www.magensa.net/GetReceipt10";
    private static final String SOAP_ACTION_MAGENSA_GETRECEIPT = "http://www.magensa.net/GetReceipt10";

    private static final String METHOD_MAGENSA_VALIDATEMERCHANT10 = "ValidateMerchant10";
    private static final String METHOD_MAGENSA_VALIDATEMERCHANT = "ValidateMerchant10";
    private static final String SOAP_ACTION_MAGENSA_VALIDATEMERCHANT10 = "http://www.magensa.net/ValidateMerchant10";
    private static final String SOAP_ACTION_MAGENSA_VALIDATEMERCHANT = "http://www.magensa.net/ValidateMerchant10";


    /**
     * Input for AssociateEmail2TranID. That method takes host credentials as parameters and reads
     * only the merchant credentials, mTransactionID and mToEmailInfo from this object.
     */
    public static class AssociateEmail2TranIDInputData
    {
        public String mHostID;
        public String mHostPWD;
        public String mMerchantID;
        public String mMerchantPWD;
        public String mTransactionID;
        public String mToEmailInfo;
        
        /**
         * As in every data class below, the constructor calls InitializeData, so all string fields
         * start empty. escapeXmlText then writes them as empty elements rather than as the text
         * null.
         */
        public AssociateEmail2TranIDInputData()
        {
            InitializeData();
        }
        
        /**
         * Can be called again to clear an instance before it is reused for another request.
         */
        public void InitializeData()
        {
             mMerchantID = "";
             mHostID = "";
             mHostPWD = "";
             mMerchantPWD = "";      
             mTransactionID = "";
             mToEmailInfo = "";
        }         
    }

    /**
     * Filled by SetAssociateEmail2TranIDOutput from the AssociateEmail2TranID10Result element of
     * the reply. Any element missing from the reply leaves its field as an empty string.
     */
    public static class AssociateEmail2TranIDOutputData
    {
        public String mStatusCode;
        public String mStatusMsg;
        public AssociateEmail2TranIDOutputData()
        {
            InitializeData();
        }
        public void InitializeData()
        {
            mStatusCode = "";
            mStatusMsg = "";
        }         
    }
    
    /**
     * Input for GetReceipt. Only mMerchantID and mMerchantPWD are read from here; host credentials
     * arrive as method parameters.
     */
    public static class GetReceiptInputData
    {
        public String mHostID;
        public String mHostPWD;
        public String mMerchantID;
        public String mMerchantPWD;
        
        public GetReceiptInputData()
        {
            InitializeData();
        }
        
        public void InitializeData()
        {
             mMerchantID = "";
             mHostID = "";
             mHostPWD = "";
             mMerchantPWD = "";      
        }         
    }
    
    /**
     * Filled by SetGetReceiptOutput from GetReceipt10Result. The logo, header and footer strings
     * are stored exactly as the reply's text nodes hold them, with no decoding.
     */
    public static class GetReceiptOutputData
    {
        public String mStatusCode;
        public String mStatusMsg;
        public String mVersion;
        public String mLogoData;
        public String mHeaderData;
        public String mFooterData;
        public GetReceiptOutputData()
        {
                InitializeData();
        }
        public void InitializeData()
        {
                mStatusCode = "";
                mStatusMsg = "";
                mVersion = "";
                mLogoData = "";
                mHeaderData = "";
                mFooterData = "";
        }         
    }

    /**
     * Input for GetTransactionReceipt. mTransactionType and mPaymentMethod decide whether EMV
     * detail pairs are added, and mFallback decides whether an IsSwipeFallback element is sent.
     */
    public static class GetTransactionReceiptInputData
    {
        public String mHostID;
        public String mHostPWD;
        public String mMerchantID;
        public String mMerchantPW;
        public String mTransactionID;
        public String mTransactionType;
        public String mSignatureAsBase64String;
        public String mLatitude;
        public String mLongitude;
        public String mTID;
        public String mCardType;
        public String mPaymentMethod;
        public String mAID;
        public String mIAD;
        public String mApplicationPreferredName;
        public String mApplicationLabel;
        public String mTVR;
        public String mARC;
        public String mTSI;
        /**
         * Only true adds an IsSwipeFallback element. False leaves the element out entirely rather
         * than sending the value false.
         */
        public boolean mFallback;

        public void InitializeData()
        {
            mHostID = "";
            mHostPWD = "";
            mMerchantID = "";
            mMerchantPW = "";      
            mTransactionID = "";
            mTransactionType = "";
            mSignatureAsBase64String = "";
            mLatitude = "";
            mLongitude = "";
            mTID = "";
            mCardType = "";
            mPaymentMethod = "";
            mAID = "";
            mIAD = "";
            mApplicationPreferredName = "";
            mApplicationLabel = "";
            mTVR = "";
            mARC = "";
            mTSI = "";
            mFallback = false;
        }

        public GetTransactionReceiptInputData()
        {
            InitializeData();
        }
    }
    
    /**
     * Filled by SetGetTransactionReceiptOutput from GetTransactionReceipt10Result. The receipt URL
     * and email settings are copied as plain text.
     */
    public static class GetTransactionReceiptOutputData
    {
        public String mStatusCode;
        public String mStatusMsg;
        public String mReceiptURL;
        public String mReceiptEmailCC;
        public String mReceiptEmailBCC;
        public String mReceiptEmailMessage;
        public GetTransactionReceiptOutputData()
        {
                InitializeData();
        }
        public void InitializeData()
        {
                mStatusCode = "";
                mStatusMsg = "";
                mReceiptURL = "";
                mReceiptEmailCC = "";
                mReceiptEmailBCC = "";
                mReceiptEmailMessage = "";
        }         
    }
    
    /**
     * Input for GetImage. mImageName names the requested image and the merchant fields
     * authenticate the request.
     */
    public static class GetImageInputData
    {
        String mHostID;
        String mHostPWD;
        public String mMerchantID;
        public String mMerchantPWD;
        public String mImageName;
        
        public GetImageInputData()
        {
            InitializeData();
        }
        
        public void InitializeData()
        {
             mHostID = "";
             mHostPWD = "";
             mMerchantID = "";
             mMerchantPWD = "";      
             mImageName = "";
        }     
    }

    /**
     * Filled by SetGetImageOutput. mImageData receives the ImageData text unchanged. The status
     * fields have package access, so only code in this package can read them.
     */
    public static class GetImageOutputData
    {
        String mStatusCode;
        String mStatusMsg;
        public String mImageData;
        public GetImageOutputData()
        {
            InitializeData();
        }
        public void InitializeData()
        {
            mStatusCode = "";
            mStatusMsg = "";
            mImageData = "";
        }         
    }

    /**
     * Input for GetPCode. Encrypted track and device data, limits, contact, billing, shipping and
     * bank details are each written as a separate element of the GetPCode10 request.
     */
    public static class GetPCodeInputData
    {
        public String mEncTrack1;
        public String mEncTrack2;
        public String mEncTrack3;
        public String mEncMagnePrint;
        public String mKSN;
        public String mMagnePrintStatus;
        public String mPIN;
        public String mMerchantID;
        public String mMerchantPWD;
        public String mDSN;
        public String mPayTo;
        public String mDollarLimit;
        public String mPCExpDays;
        public String mEmail;
        public String mBillingName;
        public String mBillingAddr1;
        public String mBillingAddr2;
        public String mBillingCity;
        public String mBillingState;
        public String mBillingZipcode;
        public String mShippingName;
        public String mShippingAddr1;
        public String mShippingAddr2;
        public String mShippingCity;
        public String mShippingState;
        public String mShippingZipcode;
        public String mComments;
        public String mUsername;
        public String mPassword;
        public String mRTN;
        public String mBankAccountNumber;
        public String mBankName;
        public String mAuthValue1;
        public String mAuthValue2;
        public String mAuthValue3;
        
        public String mHostID;
        public String mHostPWD;

        
        public GetPCodeInputData()
        {
            InitializeData();
        }

        public void InitializeData()
        {
             mEncTrack1 = "";
             mEncTrack2 = "";
             mEncTrack3 = "";
             mEncMagnePrint = "";
             mKSN = "";
             mMagnePrintStatus = "";
             mPIN = "";
             mMerchantID = "";
             mMerchantPWD = "";
             mDSN = "";
             mPayTo = "";
             mDollarLimit = "";
             mPCExpDays = "";
             mPIN = "";
             mEmail = "";
             mBillingName = "";
             mBillingAddr1 = "";
             mBillingAddr2 = "";
             mBillingCity = "";
             mBillingState = "";
             mBillingZipcode = "";
             mShippingName = "";
             mShippingAddr1 = "";
             mShippingAddr2 = "";
             mShippingCity = "";
             mShippingState = "";
             mShippingZipcode = "";
             mComments = "";
             mUsername = "";
             mPassword = "";
             mRTN = "";
             mBankAccountNumber = "";
             mBankName = "";
             mAuthValue1 = "";
             mAuthValue2 = "";
             mAuthValue3 = "";  
        }     
    }

    /**
     * Filled by SetGetPCodeOutput. GetPCode sets mServiceError to 1 only when an exception reaches
     * its catch block, and nothing sets it back to 0, so InitializeData must run before the
     * instance is reused.
     */
    public static class GetPCodeOutputData
    {
        public int mServiceError;
        public String mStatusCode;
        public String mStatusMsg;
        public String mPCode;
        public String mScore;
        public String mMagnePrintDays;
        public String mMagnePrintCount;
        public String mMagnePrintRegBy;
        public String mMagensaID;
        
        public GetPCodeOutputData()
        {
            InitializeData();
        }

        public void InitializeData()
        {
            mServiceError = 0;
            mStatusCode = "";
            mStatusMsg = "";
            mPCode = "";
            mScore = "";
            mMagnePrintDays = "";
            mMagnePrintCount = "";
            mMagnePrintRegBy = "";
            mMagensaID = "";
        }       
    }

    /**
     * Input shared by ProcessME, ProcessME10 and ProcessME11. ProcessME10 sends the separate
     * encrypted tracks; ProcessME11 sends the single mEncData block with its padding count and
     * expiry date.
     */
    public static class ProcessMEInputData
    {
        public String mTransactionType;
        public String mHostID;
        public String mHostPWD;
        public String mMerchantID;
        public String mMerchantPWD;
        public String mEncTrack1;
        public String mEncTrack2;
        public String mEncTrack3;
        public String mEncMagnePrint;
        /**
         * InitializeData does not reset this field, so a fresh instance holds null. ProcessME
         * routes a request to ProcessME11 only when this field is non-null and non-empty.
         */
        public String mEncData;
        public String mKSN;
        /**
         * Read only by ProcessME11. Like mEncData and mCardExpDt, InitializeData leaves it null,
         * and escapeXmlText turns null into the four-letter text null in the request.
         */
        public String mNumberOfPaddedBytes;
        public String mCHName;
        public String mAmount;
        public String mTaxAmount;
        public String mPurchaseOrder;
        public String mInvoiceNumber;
        public String mCHZipcode;
        public String mAuthCode;
        public String mEmail;
        public String mPhone;
        public String mSubTotal;
        public String mTaxPct;
        public String mTipAmount;
        public String mTipPct;
        public String mFirstName;
        public String mLastName;
        public String mCustAddress1;
        public String mCustAddress2;
        public String mCustCity;
        public String mCustState;
        public String mCustZip;
        public String mCardExpDt;
        public String mComments;
        public String mTerminalName;
        public String mDeviceSN;
    
        public ProcessMEInputData()
        {
            InitializeData();
        }

        public void InitializeData()
        {
            mTransactionType = "";
            mHostID = "";
            mHostPWD = "";
            mMerchantID = "";
            mMerchantPWD = "";
            mEncTrack1 = "";
            mEncTrack2 = "";
            mEncTrack3 = "";
            mEncMagnePrint = "";
            mKSN = "";
            mCHName = "";
            mAmount = "";
            mTaxAmount = "";
            mPurchaseOrder = "";
            mInvoiceNumber = "";
            mCHZipcode = "";
            mAuthCode = "";
            mEmail = "";
            mPhone = "";
            mSubTotal = "";
            mTaxPct = "";
            mTipAmount = "";
            mTipPct = "";
            mFirstName = "";
            mLastName = "";
            mCustAddress1 = "";
            mCustAddress2 = "";
            mCustCity = "";
            mCustState = "";
            mCustZip = "";
            mComments = "";
            mTerminalName = "";
            mDeviceSN = "";
        }                
    }

    /**
     * Filled by SetProcessMEOutput for both ProcessME10 and ProcessME11. The fault fields come
     * from a soap:Fault element and stay empty on a normal reply. mServiceError follows the same
     * one-way rule as in the other output classes.
     */
    public static class ProcessMEOutputData
    {
        public int mServiceError;
        public String mTransactionID;
        public String mTransactionStatus;
        public String mTransactionFaultCode;
        public String mTransactionFaultString;
        public String mTransactionMsg;
        public String mAuthCode;
        public String mCVVMatch;
        public String mAVSMatch;
        public String mStatusCode;
        public String mStatusMsg;
        public String mCardID;
        public String mMagnePrintScore;
        public String mMagnePrintAge;
        public String mMagnePrintCount;
        public String mMagnePrintRegBy;
        public String mLast4PAN;
        public String mCHName;
        public String mCardExpDate;
        public String mPartialAuthIndicator;
        public String mAuthAmount;
        public String mOriginalAmount;
        
        public ProcessMEOutputData()
        {
            InitializeData();
        }
    
        public void InitializeData()
        {
            mServiceError = 0;
            mTransactionID = "";
            mTransactionStatus = "";
            mTransactionFaultCode = "";
            mTransactionFaultString = "";
            mTransactionMsg = "";
            mAuthCode = "";
            mCVVMatch = "";
            mAVSMatch = "";
            mStatusCode = "";
            mStatusMsg = "";
            mCardID = "";
            mMagnePrintScore = "";
            mMagnePrintAge = "";
            mMagnePrintCount = "";
            mMagnePrintRegBy = "";
            mLast4PAN = "";
            mCHName = "";
            mCardExpDate = "";
            mPartialAuthIndicator = "";
            mAuthAmount = "";
            mOriginalAmount = "";
        }
    }    

    /**
     * Input for ProcessCardSwipe. The method writes the transaction, merchant, encrypted track,
     * KSN, amount and verification fields as elements and takes host credentials from its own
     * parameters.
     */
    public static class ProcessCSInputData
    {
        public String mTransactionType;
        public String mHostID;
        public String mHostPWD;
        public String mMerchantID;
        public String mMerchantPWD;
        public String mEncTrack1;
        public String mEncTrack2;
        public String mEncTrack3;
        public String mEncMagnePrint;
        public String mKSN;
        public String mMagnePrintStatus;
        public String mAmount;
        public String mTaxAmount;
        public String mPurchaseOrder;
        public String mInvoiceNumber;
        public String mCVV;
        public String mZipcode;
        public String mAuthCode;

        public ProcessCSInputData()
        {
            InitializeData();
        }

        public void InitializeData()
        {
            mTransactionType = "";
            mHostID = "";
            mHostPWD = "";
            mMerchantID = "";
            mMerchantPWD = "";
            mEncTrack1 = "";
            mEncTrack2 = "";
            mEncTrack3 = "";
            mEncMagnePrint = "";
            mKSN = "";
            mMagnePrintStatus = "";
            mAmount = "";
            mTaxAmount = "";
            mPurchaseOrder = "";
            mInvoiceNumber = "";
            mCVV = "";
            mZipcode = "";
            mAuthCode = "";
        }                
    }
    
    /**
     * Filled by SetProcessCardSwipeOutput from ProcessCS11Result. This class has no mServiceError
     * field, so a failed call shows up only in the returned string.
     */
    public static class ProcessCSOutputData
    {
        public String mTransactionID;
        public String mTransactionStatus;
        public String mTransactionMsg;
        public String mAuthCode;
        public String mCVVMatch;
        public String mAVSMatch;
        public String mStatusCode;
        public String mStatusMsg;
        public String mCardID;
        public String mMagnePrintScore;
        public String mMagnePrintAge;
        public String mMagnePrintCount;
        public String mMagnePrintRegBy;
        public String mLast4PAN;
        public String mCHName;
        public String mCardExpDate;
        public String mPartialAuthIndicator;
        public String mAuthAmount;
        public String mOriginalAmount;
        
        public ProcessCSOutputData()
        {
            InitializeData();
        }

        public void InitializeData()
        {
            mTransactionID = "";
            mTransactionStatus = "";
            mTransactionMsg = "";
            mAuthCode = "";
            mCVVMatch = "";
            mAVSMatch = "";
            mStatusCode = "";
            mStatusMsg = "";
            mCardID = "";
            mMagnePrintScore = "";
            mMagnePrintAge = "";
            mMagnePrintCount = "";
            mMagnePrintRegBy = "";
            mLast4PAN = "";
            mCHName = "";
            mCardExpDate = "";
            mPartialAuthIndicator = "";
            mAuthAmount = "";
            mOriginalAmount = "";
        }
    }

    /**
     * Input for ProcessPCode. mPCode and mLast4PAN stand in for card track data, and
     * mCHShippingZipcode is sent as STZIP next to the billing ZIP.
     */
    public static class ProcessPCInputData
    {
        public String mTransactionType;
        public String mHostID;
        public String mHostPWD;
        public String mMerchantID;
        public String mMerchantPWD;
        public String mAmount;
        public String mTaxAmount;
        public String mPurchaseOrder;
        public String mInvoiceNumber;
        public String mCVV;
        public String mCHZipcode;
        public String mPCode;
        public String mLast4PAN;
        public String mCHShippingZipcode;
        public String mCHLastName;
        public String mAuthenticationValue1;
        public String mAuthenticationValue2;
        public String mAuthenticationValue3;
        public String mEmail;
        public String mUsername;
        public String mPassword;
        public String mAuthCode;
        public String mPhone;
        public String mSubTotal;
        public String mTaxPct;
        public String mTipAmount;
        public String mTipPct;
        public String mFirstName;
        public String mLastName;
        public String mCustAddress1;
        public String mCustAddress2;
        public String mCustCity;
        public String mCustState;
        public String mCustZip;
        public String mComments;
        public String mTerminalName;
        public String mDeviceSN;
        
        
        public ProcessPCInputData()
        {
            InitializeData();
        }

        public void InitializeData()
        {
            mTransactionType = "";
            mHostID = "";
            mHostPWD = "";
            mMerchantID = "";
            mMerchantPWD = "";
            mAmount = "";
            mTaxAmount = "";
            mPurchaseOrder = "";
            mInvoiceNumber = "";
            mCVV = "";
            mCHZipcode = "";
            mPCode = "";
            mLast4PAN = "";
            mCHShippingZipcode = "";
            mCHLastName = "";
            mAuthenticationValue1 = "";
            mAuthenticationValue2 = "";
            mAuthenticationValue3 = "";
            mEmail = "";
            mUsername = "";
            mPassword = "";
            mAuthCode = "";
            mPhone = "";
            mSubTotal = "";
            mTaxPct = "";
            mTipAmount = "";
            mTipPct = "";
            mFirstName = "";
            mLastName = "";
            mCustAddress1 = "";
            mCustAddress2 = "";
            mCustCity = "";
            mCustState = "";
            mCustZip = "";
            mComments = "";
            mTerminalName = "";
            mDeviceSN = "";
        }                
    }
    
    /**
     * Filled by SetProcessPCodeOutput from ProcessPC11Result. ProcessPCode sets mServiceError to 1
     * only from its catch block, and later calls do not clear it.
     */
    public static class ProcessPCOutputData
    {
        public int mServiceError;
        public String mTransactionID;
        public String mTransactionStatus;
        public String mTransactionMsg;
        public String mAuthCode;
        public String mCVVMatch;
        public String mAVSMatch;
        public String mStatusCode;
        public String mStatusMsg;
        public String mCardID;
        public String mMagnePrintScore;
        public String mMagnePrintAge;
        public String mMagnePrintCount;
        public String mMagnePrintRegBy;
        public String mLast4PAN;
        public String mCHName;
        public String mCardExpDate;
        public String mPartialAuthIndicator;
        public String mAuthAmount;
        public String mOriginalAmount;
        
        public ProcessPCOutputData()
        {
            InitializeData();
        }

        public void InitializeData()
        {
            mServiceError = 0;
            mTransactionID = "";
            mTransactionStatus = "";
            mTransactionMsg = "";
            mAuthCode = "";
            mCVVMatch = "";
            mAVSMatch = "";
            mStatusCode = "";
            mStatusMsg = "";
            mCardID = "";
            mMagnePrintScore = "";
            mMagnePrintAge = "";
            mMagnePrintCount = "";
            mMagnePrintRegBy = "";
            mLast4PAN = "";
            mCHName = "";
            mCardExpDate = "";
            mPartialAuthIndicator = "";
            mAuthAmount = "";
            mOriginalAmount = "";
        }
    }

    /**
     * Input for GenerateInvoice. It carries amounts, tax, tip and customer details but no card
     * data.
     */
    public static class GenerateInvoiceInputData
    {
        public String mTransactionType;
        public String mHostID;
        public String mHostPWD;
        public String mMerchantID;
        public String mMerchantPWD;
        public String mAmount;
        public String mTaxAmount;
        public String mPurchaseOrder;
        public String mInvoiceNumber;
        public String mEmail;
        public String mAuthCode;
        public String mPhone;
        public String mSubTotal;
        public String mTaxPct;
        public String mTipAmount;
        public String mTipPct;
        public String mFirstName;
        public String mLastName;
        public String mCustAddress1;
        public String mCustAddress2;
        public String mCustCity;
        public String mCustState;
        public String mCustZip;
        public String mComments;
        public String mTerminalName;

        
        public GenerateInvoiceInputData()
        {
            InitializeData();
        }

        public void InitializeData()
        {
            mTransactionType = "";
            mHostID = "";
            mHostPWD = "";
            mMerchantID = "";
            mMerchantPWD = "";
            mAmount = "";
            mTaxAmount = "";
            mPurchaseOrder = "";
            mInvoiceNumber = "";
            mEmail = "";
            mAuthCode = "";
            mPhone = "";
            mSubTotal = "";
            mTaxPct = "";
            mTipAmount = "";
            mTipPct = "";
            mFirstName = "";
            mLastName = "";
            mCustAddress1 = "";
            mCustAddress2 = "";
            mCustCity = "";
            mCustState = "";
            mCustZip = "";
            mComments = "";
            mTerminalName = "";
        }                
    }
    
    /**
     * Filled by SetGenerateInvoiceOutputData from GenerateInvoice10Result. mServiceError follows
     * the same one-way rule as in the other output classes.
     */
    public static class GenerateInvoiceOutputData
    {
        public int mServiceError;
        public String mTransactionID;
        public String mTransactionStatus;
        public String mTransactionMsg;
        public String mAuthCode;
        public String mStatusCode;
        public String mStatusMsg;
        public GenerateInvoiceOutputData()
        {
            InitializeData();
        }

        public void InitializeData()
        {
            mServiceError = 0;
            mTransactionID = "";
            mTransactionStatus = "";
            mTransactionMsg = "";
            mAuthCode = "";
            mStatusCode = "";
            mStatusMsg = "";
        }
    }

    /**
     * Input for SendEmail10. Its fields have package access, so callers outside this package
     * cannot fill them. The serializer writes each field as element text, except mMessageBody,
     * which goes into a CDATA section.
     */
    public static class SendEmail10InputData
    {
        String mHostID;
        String mHostPW;
        String mMerchantID;
        String mMerchantPW;
        String mSendTo;
        String mSendFrom;
        String mSendCC;
        String mSendBCC;
        String mMessageBody;
        String mSubject;
        String mAttachmentName;
        String mAttachmentData;

        public SendEmail10InputData()
        {
            InitializeData();
        }

        public void InitializeData()
        {
            mHostID = "";
            mHostPW =  "";
            mMerchantID = "";
            mMerchantPW = "";      
            mSendTo = "";
            mSendFrom = "";
            mSendCC = "";
            mSendBCC = "";
            mMessageBody = "";
            mSubject = "";
            mAttachmentName = "";
            mAttachmentData = "";
        }         
    }
    
    /**
     * Filled by SetSendEmail10Output. SendEmail10 compares mStatusCode with 1000 right after
     * parsing, so a missing StatusCode element, which becomes an empty string, is reported as a
     * failure.
     */
    public static class SendEmail10OutputData
    {
        String mMagensaID;
        String mStatusCode;
        String mStatusMsg;
        public SendEmail10OutputData()
        {
            InitializeData();
        }
        public void InitializeData()
        {
            mMagensaID = "";
            mStatusCode = "";
            mStatusMsg = "";
        }         
    }

    /**
     * Input for SendEmail. It has the same fields as SendEmail10InputData, but SendEmail writes
     * mMessageBody as escaped text and wraps an attachment in FileObject instead of FileObject10.
     */
    public static class SendEmailInputData
    {
        String mHostID;
        String mHostPW;
        String mMerchantID;
        String mMerchantPW;
        String mSendTo;
        String mSendFrom;
        String mSendCC;
        String mSendBCC;
        String mMessageBody;
        String mSubject;
        String mAttachmentName;
        String mAttachmentData;
        
        public SendEmailInputData()
        {
            InitializeData();
        }
        
        public void InitializeData()
        {
             mHostID = "";
             mHostPW = "";
             mMerchantID = "";
             mMerchantPW = "";      
             mSendTo = "";
             mSendFrom = "";
             mSendCC = "";
             mSendBCC = "";
             mMessageBody = "";
             mSubject = "";
             mAttachmentName = "";
             mAttachmentData = "";
        }         
    }
    
    /**
     * Filled by SetSendEmailOutput from SendEmailResult. SendEmail treats any status code other
     * than 1000 as a failure.
     */
    public static class SendEmailOutputData
    {
        String mMagensaID;
        String mStatusCode;
        String mStatusMsg;
        
        public SendEmailOutputData()
        {
            InitializeData();
        }
        
        public void InitializeData()
        {
            mMagensaID = "";
            mStatusCode = "";
            mStatusMsg = "";
        }         
    }

    /**
     * Input for ProcessTransactionID, which acts on an earlier transaction named by
     * mTransactionID. mBillingName is sent as the BTName element.
     */
    public static class ProcessTIInputData
    {
        public String mTransactionType;
        public String mHostID;
        public String mHostPWD;
        public String mMerchantID;
        public String mMerchantPWD;
        public String mTransactionID;     
        public String mAmount;
        public String mPhone;
        public String mPurchaseOrder;
        public String mInvoiceNumber;
        public String mFirstName;
        public String mLastName;
        public String mBillingName;
        public String mEmail;
        public String mCustAddress1;
        public String mCustAddress2;
        public String mCustCity;
        public String mCustState;
        public String mCustZip;
        public String mComments;
        public String mTerminalName;
        
        public ProcessTIInputData()
        {
            InitializeData();
        }

        public void InitializeData()
        {
            mTransactionType = "";
            mTransactionID = "";
            mHostID = "";
            mHostPWD = "";
            mMerchantID = "";
            mMerchantPWD = "";
            mAmount = "";
            mPhone = "";
            mPurchaseOrder = "";
            mInvoiceNumber = "";
            mFirstName = "";
            mLastName = "";
            mBillingName = "";
            mEmail = "";
            mCustAddress1 = "";
            mCustAddress2 = "";
            mCustCity = "";
            mCustState = "";
            mCustZip = "";
            mComments = "";
            mTerminalName = "";
        }                
    }
    
    /**
     * Filled by SetProcessTransactionIDOutput from ProcessTI10Result. mAmount takes the reply's
     * Amt element.
     */
    public static class ProcessTIOutputData
    {
        public int mServiceError;
        public String mTransactionID;
        public String mTransactionStatus;
        public String mTransactionMsg;
        public String mAuthCode;
        public String mStatusCode;
        public String mStatusMsg;
        public String mAmount;
        
        public ProcessTIOutputData()
        {
            InitializeData();
        }

        public void InitializeData()
        {
            mServiceError = 0;
            mAmount = "";
            mTransactionID = "";
            mTransactionStatus = "";
            mTransactionMsg = "";
            mAuthCode = "";
            mStatusCode = "";
            mStatusMsg = "";
        }
    }
    
    /**
     * Input for GenerateOTP. mIntLength and mIntTimeToLiveInSeconds are concatenated as decimal
     * integers without escaping, so an untouched instance sends 0 for both.
     */
    public static class GenerateOTPInputData
    {
        public String mHostID;
        public String mHostPWD;
        public String mMerchantID;
        public String mMerchantPWD;
        public String mComplexity;
        public int mIntLength;
        public int mIntTimeToLiveInSeconds;
        public String mDescription;
        
        public GenerateOTPInputData()
        {
            InitializeData();
        }

        public void InitializeData()
        {
            mHostID = "";
            mHostPWD = "";
            mMerchantID = "";
            mMerchantPWD = "";
            mComplexity = "";
            mIntLength = 0;
            mIntTimeToLiveInSeconds = 0;
            mDescription = "";
        }                
    }
    
    /**
     * Filled by SetGenerateOTPOutput from GenerateOTPResult. mNewOTPPassword receives the
     * NewOTPPassword text.
     */
    public static class GenerateOTPOutputData
    {
        public String mNewOTPPassword;
        public String mStatusCode;
        public String mStatusMsg;
        
        public GenerateOTPOutputData()
        {
            InitializeData();
        }

        public void InitializeData()
        {
            mNewOTPPassword = "";
            mStatusCode = "";
            mStatusMsg = "";
        }                
    }

    /**
     * Input for ProcessDATA10. mARQC supplies the Data element, declared as TLV. mKSN,
     * mEncryptedDataType and mEncryptedDataPadding describe how that data is encrypted, and mName
     * fills the single transaction detail pair.
     */
    public static class ProcessDATAInputData
    {
        public String mTransactionType;
        public String mMerchantID;
        public String mMerchantPWD;
        public String mEncryptedData;
        public String mARQC;
        public String mKSN;
        public String mEncryptedDataType;
        public String mEncryptedDataPadding;

        /**
         * When true, the payment mode is sent as MagStripe instead of EMV.
         */
        public boolean mMagStripeMode;

        /**
         * Sent as the IsSwipeFallback flag of the request.
         */
        public boolean mSwipeFallback;


        public String mName;
        public String mAmount;
        public String mTaxAmount;
        public String mTaxPct;
        public String mSubTotal;
        public String mTipAmt;
        public String mTipPct;
        public String mPurchaseOrder;
        public String mInvoiceNumber;
        public String mCVV;
        public String mZipcode;
        public String mAuthCode;
        public String mEmail;
        public String mPhone;
        public String mCustAddress1;
        public String mCustAddress2;
        public String mCustCity;
        public String mCustState;
        public String mCustZip;
        public String mComments;
        public String mTerminalName;
        public String mTransactionID;
        public String mFirstName;
        public String mLastName;
        public String mCustomerCode;
        public String mDeviceSN;
        
        
        public ProcessDATAInputData()
        {
            InitializeData();
        }

        public void InitializeData()
        {
            mDeviceSN = "";
            mTransactionType = "";
            mCVV = "";
            mZipcode = "";
            mAuthCode = "";
            mComments = "";
            mTransactionID = "";
            mKSN = "";
            mEncryptedData = "";
            mEncryptedDataType = "";
            // Starts at 0 rather than empty, so NumberOfPaddedBytes carries a number when the
            // caller sets nothing.
            mEncryptedDataPadding = "0";
            mARQC = "";
            mMagStripeMode = false;
            mTaxAmount = "";
            mTaxPct = "";
            mSubTotal = "";
            mTipAmt = "";
            mTipPct = "";
            mSwipeFallback = false;
            mName = "";
            mAmount = "";
            mCustomerCode = "";
            mMerchantID = "";
            mMerchantPWD = "";
            mTerminalName = "";
            mPhone = "";
            mPurchaseOrder = "";
            mInvoiceNumber = "";
            mFirstName = "";
            mLastName = "";
            mEmail = "";
            mCustAddress1 = "";
            mCustAddress2 = "";
            mCustCity = "";
            mCustState = "";
            mCustZip = "";
        }                
    }

    /**
     * Filled by SetProcessDATAOutput. On a SOAP fault, ProcessDATA10 still passes the whole reply,
     * so the fault fields are filled and the result fields come back empty.
     */
    public static class ProcessDATAOutputData
    {
        public String mStatusCode;
        public String mStatusMsg;
        public String mIsReplay;
        public String mPANLast4;
        public String mMaskedDataOutput;
        public String mToken;
        public String mTransactionID;
        public String mTransactionStatus;
        public String mTransactionMsg;
        public String mAuthCode;
        public String mAuthAmount;
        public String mAVSMatch;
        public String mCVVMatch;

        // Fault response
        public String mTransactionFaultCode;
        public String mTransactionFaultString;


        public ProcessDATAOutputData()
        {
            InitializeData();
        }

        public void InitializeData()
        {
            mStatusCode = "";
            mStatusMsg = "";
            mIsReplay = "";
            mPANLast4 = "";
            mMaskedDataOutput = "";
            mToken = "";
            mTransactionID = "";
            mTransactionStatus = "";
            mTransactionMsg = "";
            mAuthCode = "";
            mAuthAmount = "";
            mAVSMatch = "";
            mCVVMatch = "";

            // Fault response
            mTransactionFaultCode = "";
            mTransactionFaultString = "";
        }                
    }

    /**
     * Input for ProcessEMVSRED. mEncryptedData becomes the EMVSREDData element, and the remaining
     * amount, merchant and customer fields travel as key/value pairs. The Authentication block
     * comes from class constants, not from this object.
     */
    public static class ProcessEMVSREDInputData
    {
        public String mTransactionID;
        public String mKSN;
        public String mEncryptedData;
        public String mEncryptedDataType;
        public String mEncryptedDataPadding;

        public String mName;
        public String mAmount;
        public String mCustomerCode;
        public String mMerchantID;
        public String mMerchantPWD;
        public String mTerminalName;
        public String mTaxAmount;
        public String mSubTotal;
        public String mTaxPct;
        public String mPhone;
        public String mPurchaseOrder;
        public String mInvoiceNumber;
        public String mFirstName;
        public String mLastName;
        public String mEmail;
        public String mCustAddress1;
        public String mCustAddress2;
        public String mCustCity;
        public String mCustState;
        public String mCustZip;
        public String mTipAmt;
        public String mTipPct;
        
        public ProcessEMVSREDInputData()
        {
            InitializeData();
        }

        public void InitializeData()
        {
            mTransactionID = "";
            mKSN = "";
            mEncryptedData = "";
            mEncryptedDataType = "";
            // Defaults to 0, as in the ProcessDATA10 input, so NumberOfPaddedBytes always holds a
            // value.
            mEncryptedDataPadding = "0";
            mName = "";
            mTaxAmount = "";
            mSubTotal = "";
            mTaxPct = "";
            mTipAmt = "";
            mTipPct = "";
            mAmount = "";
            mCustomerCode = "";
            mMerchantID = "";
            mMerchantPWD = "";
            mTerminalName = "";
            mPhone = "";
            mPurchaseOrder = "";
            mInvoiceNumber = "";
            mFirstName = "";
            mLastName = "";
            mEmail = "";
            mCustAddress1 = "";
            mCustAddress2 = "";
            mCustCity = "";
            mCustState = "";
            mCustZip = "";
        }                
    }

    /**
     * Filled by SetProcessEMVSREDOutput from a:TransactionOutput. Its message and status may then
     * be replaced by values from a document nested inside the reply.
     */
    public static class ProcessEMVSREDOutputData
    {
        public String mTransactionID;
        public String mTransactionStatus;
        public String mTransactionFaultCode;
        public String mTransactionFaultString;
        public String mTransactionMsg;
        public String mIsTransactionApproved;
        public String mAuthCode;

        public ProcessEMVSREDOutputData()
        {
            InitializeData();
        }

        public void InitializeData()
        {
            mTransactionID = "";
            mTransactionStatus = "";
            mTransactionFaultCode = "";
            mTransactionFaultString = "";
            mTransactionMsg = "";
            mIsTransactionApproved = "";
            mAuthCode = "";
        }                
    }

    /**
     * Input for CreateTokens and CreateTokens_V2, which turn it into a JSON object. mAmount,
     * mSubTotal and mTaxPct are inserted as unquoted JSON numbers, so they must hold numeric text.
     */
    public static class CreateTokensInputData
    {
        public String mTransactionID;
        public String mComments;
        public String mName;
        public String mAmount;
        public String mCustomerCode;
        public String mMerchantID;
        public String mMerchantPWD;
        public String mTerminalName;
        public String mSubTotal;
        public String mTaxPct;
        public String mTaxAmount;
        public String mPhone;
        public String mPurchaseOrder;
        public String mInvoiceNumber;
        public String mFirstName;
        public String mLastName;
        public String mEmail;
        public String mCustAddress1;
        public String mCustAddress2;
        public String mCustCity;
        public String mCustState;
        public String mCustZip;
        /**
         * Written as the bare JSON literal true or false for the PromptForTip member.
         */
        public boolean mPromptForTip;

        public CreateTokensInputData()
        {
            InitializeData();
        }

        public void InitializeData()
        {
            mComments = "";
            mTransactionID = "";
            mName = "";
            mAmount = "";
            mCustomerCode = "";
            mMerchantID = "";
            mMerchantPWD = "";
            mTerminalName = "";
            mTaxAmount = "";
            mSubTotal = "";
            mTaxPct = "";
            mPhone = "";
            mPurchaseOrder = "";
            mInvoiceNumber = "";
            mFirstName = "";
            mLastName = "";
            mEmail = "";
            mCustAddress1 = "";
            mCustAddress2 = "";
            mCustCity = "";
            mCustState = "";
            mCustZip = "";
            mPromptForTip = false;
        }
    }

    /**
     * Holds the single token string. CreateTokens reads it from the first b:string under a:Tokens;
     * CreateTokens_V2 reads it from the tokenKey member of the JSON reply.
     */
    public static class CreateTokensOutputData
    {
        public String mToken;
                
        public CreateTokensOutputData()
        {
            InitializeData();
        }
        
        public void InitializeData()
        {
            mToken = "";
        }                
    }

    /**
     * Input for ValidateMerchant. The ID2Validate and PWD2Validate pair is the account being
     * checked and is sent as MerchantID2Validate and MerchantPW2Validate; host credentials come
     * from the method parameters.
     */
    public static class ValidateMerchantInputData
    {
        public String mMerchantID2Validate;
        public String mMerchantPWD2Validate;
        public String mMerchantID;
        public String mMerchantPWD;

        public ValidateMerchantInputData()
        {
            InitializeData();
        }

        public void InitializeData()
        {
            mMerchantID2Validate = "";
            mMerchantPWD2Validate = "";
            mMerchantID = "";
            mMerchantPWD = "";
        }
    }

    public static class ValidateMerchantOutputData
    {
        public String mStatusCode;
        public String mStatusMsg;
        public String mValidMerchant;
        public String mReferenceID;
        /**
         * Starts as INVALID. ValidateMerchant changes it only to ERROR_HOST_NOT_REACHABLE, when an
         * exception reaches its catch block; the reply parser never touches it.
         */
        public MerchantInfoStatus mMerchantInfoStatus;

        public ValidateMerchantOutputData()
        {
            InitializeData();
        }

        public void InitializeData()
        {
            mStatusCode = "";
            mStatusMsg = "";
            mValidMerchant = "";
            mReferenceID = "";
            mMerchantInfoStatus = MerchantInfoStatus.INVALID;
        }
    }

    /**
     * Leaves mServiceURL null, so setServiceURL must run before any operation that posts to
     * mServiceURL.
     */
    public MagensaPaymentService()
    {
    }

    public MagensaPaymentService(String serviceURL)
    {
        mServiceURL = serviceURL;
    }

    public void setServiceURL(String serviceURL)
    {
        mServiceURL = serviceURL;
    }

    public String getServiceURL()
    {
        return mServiceURL;
    }

    // Validates the merchant credentials through the SOAP service
    public String ValidateMerchant(String hostID, String hostPWD, ValidateMerchantInputData validateInfo, ValidateMerchantOutputData validateMerchantOutput)
    {
        // Asks the service whether the merchant credentials in validateInfo are valid. The
        // envelope is concatenated by hand: the root declares the xsi, xsd and soap namespaces,
        // and the operation element carries a default namespace so its children need no prefix.
        // Every value passes through escapeXmlText, so &, < and > in credentials cannot break the
        // markup.
        String d_postbody = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        d_postbody += "<" + SOAP_ENVELOPE + " " + SOAP_ENVELOPE_XMLNS_XSI + "=\"" + SOAP_ENVELOPE_XMLNS_XSI_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_XSD + "=\"" + SOAP_ENVELOPE_XMLNS_XSD_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_SOAP + "=\"" + SOAP_ENVELOPE_XMLNS_SOAP_VALUE + "\">";
        
        d_postbody += "<" + SOAP_BODY + ">";
        d_postbody += "<" + METHOD_MAGENSA_VALIDATEMERCHANT + " xmlns=\"" + URL_MAGENSA_HTTP + "\">";

        d_postbody += "<" + METHOD_MAGENSA_VALIDATEMERCHANT + "_Input>";

        d_postbody += "<" + "HostID" + ">" + escapeXmlText(hostID) + "</" + "HostID" + ">";
        d_postbody += "<" + "HostPW" + ">" + escapeXmlText(hostPWD) + "</" + "HostPW" + ">";
        d_postbody += "<" + "MerchantID2Validate" + ">" + escapeXmlText(validateInfo.mMerchantID2Validate) + "</" + "MerchantID2Validate" + ">";
        d_postbody += "<" + "MerchantPW2Validate" + ">" + escapeXmlText(validateInfo.mMerchantPWD2Validate) + "</" + "MerchantPW2Validate" + ">";

        d_postbody += "</" + METHOD_MAGENSA_VALIDATEMERCHANT + "_Input>";
        
        d_postbody += "</" + METHOD_MAGENSA_VALIDATEMERCHANT + ">";
        d_postbody += "</" + SOAP_BODY + ">";
        d_postbody += "</" + SOAP_ENVELOPE + ">";

        String result = "OK";
        
        try
        {
            // ExecuteWebService reports transport failures by returning a string that starts with
            // "Error:" rather than by throwing. That prefix, not the catch block, is therefore the
            // usual failure path, and the message is returned to the caller unchanged.
            result = ExecuteWebService(d_postbody, mServiceURL, SOAP_ACTION_MAGENSA_VALIDATEMERCHANT10, "text/xml");
                                    
            if (!result.startsWith("Error:"))
            {
                // Any other reply, including a SOAP fault, is parsed and the method reports OK, so
                // callers must inspect the status fields that the parse filled in.
                SetValidateMerchantOutput(result, validateMerchantOutput);
                result = "OK";
            }
        }
        catch (Exception e)
        {
            // Reached only by an exception outside ExecuteWebService, since that helper catches
            // its own failures; it marks the merchant status as host-unreachable before building
            // the message.
            validateMerchantOutput.mMerchantInfoStatus = MerchantInfoStatus.ERROR_HOST_NOT_REACHABLE;
            
            if (e.getMessage() != null)
            {
                result = "Error: Decrypt Score and PCode (" + e.getMessage() + ")";
            }
        }
        
        return result;
        
    }
    
    /**
     * DocumentBuilderFactory is not namespace aware by default, so the lookups below match tag
     * names literally as they appear in the reply. Any parse error is swallowed, leaving the
     * output fields as they were before the call.
     */
    private void SetValidateMerchantOutput(String xml, ValidateMerchantOutputData output)
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder(); 
                    
            Document doc = db.parse(new InputSource(new StringReader(xml)));
            // normalize merges adjacent text nodes, so GetXMLDataFromDoc, which reads only an
            // element's first child, sees the element's whole text.
            doc.getDocumentElement().normalize();

            output.mStatusMsg = GetXMLDataFromDoc(doc, "ValidateMerchant10Result", "StatusMsg");
            output.mStatusCode = GetXMLDataFromDoc(doc, "ValidateMerchant10Result", "StatusCode");
            output.mValidMerchant = GetXMLDataFromDoc(doc, "ValidateMerchant10Result", "Valid_Merchant");
      }
      catch (Exception e)
      {

      }
    }

    /**
     * Sends a swiped card's encrypted tracks, encrypted MP data and KSN as a ProcessCS11
     * transaction, then copies the reply fields into processCardSwipeOutput.
     */
    public String ProcessCardSwipe(String hostID, String hostPWD, ProcessCSInputData processInfo, ProcessCSOutputData processCardSwipeOutput)
    {
        String xml_data = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        xml_data += "<" + SOAP_ENVELOPE + " " + SOAP_ENVELOPE_XMLNS_XSI + "=\"" + SOAP_ENVELOPE_XMLNS_XSI_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_XSD + "=\"" + SOAP_ENVELOPE_XMLNS_XSD_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_SOAP + "=\"" + SOAP_ENVELOPE_XMLNS_SOAP_VALUE + "\">";

        xml_data += "<" + SOAP_BODY + ">";
        xml_data += "<" + METHOD_MAGENSA_PROCESSCS + " xmlns=\"" + URL_MAGENSA_HTTP + "\">";

        xml_data += "<" + METHOD_MAGENSA_PROCESSCS + "_Input>";

        xml_data += "<" + "TransactionType" + ">" + escapeXmlText(processInfo.mTransactionType) + "</" + "TransactionType" + ">";
        xml_data += "<" + "HostID" + ">" + escapeXmlText(hostID) + "</" + "HostID" + ">";
        xml_data += "<" + "HostPW" + ">" + escapeXmlText(hostPWD) + "</" + "HostPW" + ">";
        xml_data += "<" + "MerchantID" + ">" + escapeXmlText(processInfo.mMerchantID) + "</" + "MerchantID" + ">";
        xml_data += "<" + "MerchantPW" + ">" + escapeXmlText(processInfo.mMerchantPWD) + "</" + "MerchantPW" + ">";
        xml_data += "<" + "EncryptedTrack1" + ">" + escapeXmlText(processInfo.mEncTrack1) + "</" + "EncryptedTrack1" + ">";
        xml_data += "<" + "EncryptedTrack2" + ">" + escapeXmlText(processInfo.mEncTrack2) + "</" + "EncryptedTrack2" + ">";
        xml_data += "<" + "EncryptedTrack3" + ">" + escapeXmlText(processInfo.mEncTrack3) + "</" + "EncryptedTrack3" + ">";
        xml_data += "<" + "EncryptedMP" + ">" + escapeXmlText(processInfo.mEncMagnePrint) + "</" + "EncryptedMP" + ">";
        xml_data += "<" + "KSN" + ">" + escapeXmlText(processInfo.mKSN) + "</" + "KSN" + ">";
        xml_data += "<" + "MPStatus" + ">" + escapeXmlText(processInfo.mMagnePrintStatus) + "</" + "MPStatus" + ">";
        xml_data += "<" + "Amt" + ">" + escapeXmlText(processInfo.mAmount) + "</" + "Amt" + ">";
        xml_data += "<" + "TaxAmt" + ">" + escapeXmlText(processInfo.mTaxAmount) + "</" + "TaxAmt" + ">";
        xml_data += "<" + "PurchaseOrder" + ">" + escapeXmlText(processInfo.mPurchaseOrder) + "</" + "PurchaseOrder" + ">";
        xml_data += "<" + "InvoiceNumber" + ">" + escapeXmlText(processInfo.mInvoiceNumber) + "</" + "InvoiceNumber" + ">";
        xml_data += "<" + "CVV" + ">" + escapeXmlText(processInfo.mCVV) + "</" + "CVV" + ">";
        xml_data += "<" + "ZIP" + ">" + escapeXmlText(processInfo.mZipcode) + "</" + "ZIP" + ">";
        xml_data += "<" + "AuthCode" + ">" + escapeXmlText(processInfo.mAuthCode) + "</" + "AuthCode" + ">";

        xml_data += "</" + METHOD_MAGENSA_PROCESSCS + "_Input>";

        xml_data += "</" + METHOD_MAGENSA_PROCESSCS + ">";
        xml_data += "</" + SOAP_BODY + ">";
        xml_data += "</" + SOAP_ENVELOPE + ">";

        String result = "OK";

        try
        {
            // When the helper's text starts with "Error:", it is returned as is. Otherwise the
            // reply is parsed and OK is returned even if it holds a SOAP fault; in that case every
            // output field reads as empty, because no ProcessCS11Result element exists.
            result = ExecuteWebService(xml_data, mServiceURL, SOAP_ACTION_MAGENSA_PROCESSCS11, "text/xml");
                        
            if (!result.startsWith("Error:"))
            {
                SetProcessCardSwipeOutput(result, processCardSwipeOutput);
                result = "OK";
            }
        }
        catch (Exception e)
        {
            if (e.getMessage() != null)
            {
                result = "Error: ProcessCardSwipe (" + e.getMessage() + ")";
            }
        }

        return result;
    }
    
    /**
     * Reads each value from the first ProcessCS11Result element; in this reply the cardholder name
     * arrives as CHDName. Parse failures print a stack trace and leave the output fields as they
     * were.
     */
    private void SetProcessCardSwipeOutput(String xml, ProcessCSOutputData output)
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder(); 
                    
            Document doc = db.parse(new InputSource(new StringReader(xml)));
            doc.getDocumentElement().normalize();
            
            output.mTransactionID = GetXMLDataFromDoc(doc, "ProcessCS11Result", "TransactionID");
            output.mTransactionStatus =  GetXMLDataFromDoc(doc, "ProcessCS11Result", "TransactionStatus");
            output.mTransactionMsg =  GetXMLDataFromDoc(doc, "ProcessCS11Result", "TransactionMsg");
            output.mAuthCode =  GetXMLDataFromDoc(doc, "ProcessCS11Result", "AuthCode");
            output.mCVVMatch =  GetXMLDataFromDoc(doc, "ProcessCS11Result", "CVVMatch");
            output.mAVSMatch = GetXMLDataFromDoc(doc, "ProcessCS11Result", "AVSMatch");
            output.mStatusCode =  GetXMLDataFromDoc(doc, "ProcessCS11Result", "StatusCode");
            output.mStatusMsg =  GetXMLDataFromDoc(doc, "ProcessCS11Result", "StatusMsg");
            output.mCardID =  GetXMLDataFromDoc(doc, "ProcessCS11Result", "CardID");
            output.mMagnePrintScore =  GetXMLDataFromDoc(doc, "ProcessCS11Result", "MPScore");
            output.mMagnePrintAge =  GetXMLDataFromDoc(doc, "ProcessCS11Result", "MPAge");
            output.mMagnePrintCount =  GetXMLDataFromDoc(doc, "ProcessCS11Result", "MPCount");
            output.mMagnePrintRegBy =  GetXMLDataFromDoc(doc, "ProcessCS11Result", "MPRegisteredBy");
            output.mLast4PAN =  GetXMLDataFromDoc(doc, "ProcessCS11Result", "PANLast4");
            output.mCHName =  GetXMLDataFromDoc(doc, "ProcessCS11Result", "CHDName");
            output.mCardExpDate =  GetXMLDataFromDoc(doc, "ProcessCS11Result", "CardExpDt");
            output.mPartialAuthIndicator = GetXMLDataFromDoc(doc, "ProcessCS11Result", "PartialAuthIndicator");
            output.mAuthAmount = GetXMLDataFromDoc(doc, "ProcessCS11Result", "AuthAmount");
            output.mOriginalAmount = GetXMLDataFromDoc(doc, "ProcessCS11Result", "OriginalAmount");
 
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
    }

    /**
     * Sends a follow-up request against an existing transaction ID, together with amount and
     * customer details, and fills processOutput from ProcessTI10Result.
     */
    public String ProcessTransactionID(String hostID, String hostPWD, ProcessTIInputData processInfo, ProcessTIOutputData processOutput)
    {
        String xml_data = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        xml_data += "<" + SOAP_ENVELOPE + " " + SOAP_ENVELOPE_XMLNS_XSI + "=\"" + SOAP_ENVELOPE_XMLNS_XSI_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_XSD + "=\"" + SOAP_ENVELOPE_XMLNS_XSD_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_SOAP + "=\"" + SOAP_ENVELOPE_XMLNS_SOAP_VALUE + "\">";
        
        xml_data += "<" + SOAP_BODY + ">";
        xml_data += "<" + METHOD_MAGENSA_PROCESSTI + " xmlns=\"" + URL_MAGENSA_HTTP + "\">";
        
        xml_data += "<" + METHOD_MAGENSA_PROCESSTI + "_Input>";
        
        xml_data += "<" + "TransactionType" + ">" + escapeXmlText(processInfo.mTransactionType) + "</" + "TransactionType" + ">"; 
        xml_data += "<" + "HostID" + ">" + escapeXmlText(hostID) + "</" + "HostID" + ">";
        xml_data += "<" + "HostPW" + ">" + escapeXmlText(hostPWD) + "</" + "HostPW" + ">";
        xml_data += "<" + "MerchantID" + ">" + escapeXmlText(processInfo.mMerchantID) + "</" + "MerchantID" + ">";
        xml_data += "<" + "MerchantPW" + ">" + escapeXmlText(processInfo.mMerchantPWD) + "</" + "MerchantPW" + ">"; 
        xml_data += "<" + "TransactionID" + ">" + escapeXmlText(processInfo.mTransactionID) + "</" + "TransactionID" + ">";  
        xml_data += "<" + "Amt" + ">" + escapeXmlText(processInfo.mAmount) + "</" + "Amt" + ">";             
        xml_data += "<" + "Phone" + ">" + escapeXmlText(processInfo.mPhone) + "</" + "Phone" + ">";             
        xml_data += "<" + "PurchaseOrder" + ">" + escapeXmlText(processInfo.mPurchaseOrder) + "</" + "PurchaseOrder" + ">";   
        xml_data += "<" + "InvoiceNumber" + ">" + escapeXmlText(processInfo.mInvoiceNumber) + "</" + "InvoiceNumber" + ">";
        xml_data += "<" + "FirstName" + ">" + escapeXmlText(processInfo.mFirstName) + "</" + "FirstName" + ">";         
        xml_data += "<" + "LastName" + ">" + escapeXmlText(processInfo.mLastName) + "</" + "LastName" + ">";
        xml_data += "<" + "BTName" + ">" + escapeXmlText(processInfo.mBillingName) + "</" + "BTName" + ">";	
        xml_data += "<" + "Email" + ">" + escapeXmlText(processInfo.mEmail) + "</" + "Email" + ">";    
        xml_data += "<" + "CustomerAddress1" + ">" + escapeXmlText(processInfo.mCustAddress1) + "</" + "CustomerAddress1" + ">";
        xml_data += "<" + "CustomerAddress2" + ">" + escapeXmlText(processInfo.mCustAddress2) + "</" + "CustomerAddress2" + ">";
        xml_data += "<" + "CustomerCity" + ">" + escapeXmlText(processInfo.mCustCity) + "</" + "CustomerCity" + ">";   
        xml_data += "<" + "CustomerState" + ">" + escapeXmlText(processInfo.mCustState) + "</" + "CustomerState" + ">";
        xml_data += "<" + "CustomerZip" + ">" + escapeXmlText(processInfo.mCustZip) + "</" + "CustomerZip" + ">";
        xml_data += "<" + "Comments" + ">" + escapeXmlText(processInfo.mComments) + "</" + "Comments" + ">";
        xml_data += "<" + "TerminalName" + ">" + escapeXmlText(processInfo.mTerminalName) + "</" + "TerminalName" + ">";
        xml_data += "</" + METHOD_MAGENSA_PROCESSTI + "_Input>";
        xml_data += "</" + METHOD_MAGENSA_PROCESSTI + ">";
        xml_data += "</" + SOAP_BODY + ">";
        xml_data += "</" + SOAP_ENVELOPE + ">";
        
        String result = "OK";
                
        try
        {
            result = ExecuteWebService(xml_data, mServiceURL, SOAP_ACTION_MAGENSA_PROCESSTI10, "text/xml");
                     
            if (!result.startsWith("Error:"))
            {
                SetProcessTransactionIDOutput(result, processOutput);
                result = "OK";
            }
        }
        catch (Exception e)
        {
            // Flags the exception path in processOutput so the caller can tell it apart from a
            // service reply; because ExecuteWebService catches its own failures, only exceptions
            // raised outside it land here.
            processOutput.mServiceError = 1;
            
            if (e.getMessage() != null)
            {
                result = "Error: ProcessCardSwipe (" + e.getMessage() + ")";
            }
        }
        return result;
    }
    
    /**
     * Copies seven values from the first ProcessTI10Result element; any parse failure is ignored
     * and the fields keep their earlier values.
     */
    private void SetProcessTransactionIDOutput(String xml, ProcessTIOutputData output)
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder(); 
                    
            Document doc = db.parse(new InputSource(new StringReader(xml)));
            doc.getDocumentElement().normalize();
            
            output.mTransactionID = GetXMLDataFromDoc(doc, "ProcessTI10Result", "TransactionID");
            output.mTransactionStatus = GetXMLDataFromDoc(doc, "ProcessTI10Result", "TransactionStatus");
            output.mTransactionMsg = GetXMLDataFromDoc(doc, "ProcessTI10Result", "TransactionMsg");
            output.mAuthCode = GetXMLDataFromDoc(doc, "ProcessTI10Result", "AuthCode");
            output.mStatusCode = GetXMLDataFromDoc(doc, "ProcessTI10Result", "StatusCode");
            output.mStatusMsg =  GetXMLDataFromDoc(doc, "ProcessTI10Result", "StatusMsg");
            output.mAmount =  GetXMLDataFromDoc(doc, "ProcessTI10Result", "Amt");
          }
          catch (Exception e)
          {

          }              
    }
    
    /**
     * Asks the service for a one-time password of the requested complexity, length and lifetime,
     * then copies the new password and status into generateOTPOutput.
     */
    public String GenerateOTP(String hostID, String hostPWD, GenerateOTPInputData generateOTPInfo, GenerateOTPOutputData generateOTPOutput)
    {
        String xml_data = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        xml_data += "<" + SOAP_ENVELOPE + " " + SOAP_ENVELOPE_XMLNS_XSI + "=\"" + SOAP_ENVELOPE_XMLNS_XSI_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_XSD + "=\"" + SOAP_ENVELOPE_XMLNS_XSD_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_SOAP + "=\"" + SOAP_ENVELOPE_XMLNS_SOAP_VALUE + "\">";

        xml_data += "<" + SOAP_BODY + ">";
        xml_data += "<" + METHOD_MAGENSA_GENERATEOTP + " xmlns=\"" + URL_MAGENSA_HTTP + "\">";

        xml_data += "<" + METHOD_MAGENSA_GENERATEOTP + "_Input>";

        xml_data += "<" + "HostID" + ">" + escapeXmlText(hostID) + "</" + "HostID" + ">";
        xml_data += "<" + "HostPW" + ">" + escapeXmlText(hostPWD) + "</" + "HostPW" + ">";
        xml_data += "<" + "MerchantID" + ">" + escapeXmlText(generateOTPInfo.mMerchantID) + "</" + "MerchantID" + ">";
        xml_data += "<" + "MerchantPW" + ">" + escapeXmlText(generateOTPInfo.mMerchantPWD) + "</" + "MerchantPW" + ">";
        xml_data += "<" + "Complexity" + ">" + escapeXmlText(generateOTPInfo.mComplexity) + "</" + "Complexity" + ">";
        // Length and lifetime are ints concatenated as decimal text, so no escaping is needed; 8
        // and 300, for example, become <Length>8</Length> and
        // <TimeToLiveInSeconds>300</TimeToLiveInSeconds>.
        xml_data += "<" + "Length" + ">" + generateOTPInfo.mIntLength + "</" + "Length" + ">";
        xml_data += "<" + "TimeToLiveInSeconds" + ">" + generateOTPInfo.mIntTimeToLiveInSeconds + "</" + "TimeToLiveInSeconds" + ">";
        xml_data += "<" + "Description" + ">" + escapeXmlText(generateOTPInfo.mDescription) + "</" + "Description" + ">";

        xml_data += "</" + METHOD_MAGENSA_GENERATEOTP + "_Input>";

        xml_data += "</" + METHOD_MAGENSA_GENERATEOTP + ">";
        xml_data += "</" + SOAP_BODY + ">";
        xml_data += "</" + SOAP_ENVELOPE + ">";

        String result = "OK";

        try
        {
            result = ExecuteWebService(xml_data, mServiceURL, SOAP_ACTION_MAGENSA_GENERATEOTP10, "text/xml");

            if (!result.startsWith("Error:"))
            {
                // Parsed and reported as OK whenever the helper did not return an "Error:" string;
                // the password field stays empty if the reply has no GenerateOTPResult.
                SetGenerateOTPOutput(result, generateOTPOutput);
                result = "OK";
            }
        }
        catch (Exception e)
        {
            if (e.getMessage() != null)
            {
                result = "Error: GenerateOTP (" + e.getMessage() + ")";
            }
        }
        return result;
    }

    /**
     * Reads NewOTPPassword, StatusCode and StatusMsg from GenerateOTPResult and swallows any parse
     * error.
     */
    private void SetGenerateOTPOutput(String xml, GenerateOTPOutputData output)
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.parse(new InputSource(new StringReader(xml)));
            doc.getDocumentElement().normalize();

            output.mNewOTPPassword = GetXMLDataFromDoc(doc, "GenerateOTPResult", "NewOTPPassword");
            output.mStatusCode = GetXMLDataFromDoc(doc, "GenerateOTPResult", "StatusCode");
            output.mStatusMsg = GetXMLDataFromDoc(doc, "GenerateOTPResult", "StatusMsg");
        }
        catch (Exception e)
        {

        }
    }
    
    public String ProcessDATA10(String hostID, String hostPWD, ProcessDATAInputData processInfo, ProcessDATAOutputData processOutput)
    {
    	String d_results = "OK";

    	String xml_data = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    	xml_data += "<" + SOAP_ENVELOPE + " " + SOAP_ENVELOPE_XMLNS_XSI + "=\"" + SOAP_ENVELOPE_XMLNS_XSI_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_XSD + "=\"" + SOAP_ENVELOPE_XMLNS_XSD_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_SOAP + "=\"" + SOAP_ENVELOPE_XMLNS_SOAP_VALUE + "\">";
    	// The tab prefixes only indent the generated text; they end up as whitespace between
    	// elements in the posted body.
    	xml_data += "\t<" + SOAP_BODY + ">";
    	
    	xml_data += "\t\t<" + METHOD_MAGENSA_PROCESSDATA10 + " xmlns=\"" + URL_MAGENSA_HTTP + "\">";

    	{ // "ProcessDATAInput"

    		xml_data += "\t\t\t<" + METHOD_MAGENSA_PROCESSDATA10 + "_Input>";

    		{ // "Request"
    			xml_data += "\t\t\t\t<HostID>" + escapeXmlText(hostID) + "</HostID>";
    			xml_data += "\t\t\t\t<HostPW>" + escapeXmlText(hostPWD) + "</HostPW>";
    			xml_data += "\t\t\t\t<MerchantID>" + escapeXmlText(processInfo.mMerchantID) + "</MerchantID>";
    			xml_data += "\t\t\t\t<MerchantPW>" + escapeXmlText(processInfo.mMerchantPWD) + "</MerchantPW>";

    			// The Data element is filled from mARQC and declared as TLV. IsEncrypted is always
    			// true, so the following KSN, encryption type and padding elements describe that
    			// data.
    			xml_data += "\t\t\t\t<Data>" + escapeXmlText(processInfo.mARQC) + "</Data>"; 
    			xml_data += "\t\t\t\t<DataFormatType>TLV</DataFormatType>";
    			// mMagStripeMode picks MagStripe or EMV; false, the default after InitializeData,
    			// sends EMV.
    			xml_data += "\t\t\t\t<PaymentMode>" + (processInfo.mMagStripeMode ? "MagStripe":"EMV") + "</PaymentMode>";

    			xml_data += "\t\t\t\t<IsEncrypted>true</IsEncrypted>";
    			xml_data += "\t\t\t\t<KSN>" + escapeXmlText(processInfo.mKSN) + "</KSN>";
    			xml_data += "\t\t\t\t<EncryptionType>" + escapeXmlText(processInfo.mEncryptedDataType) + "</EncryptionType>";
    			xml_data += "\t\t\t\t<NumberOfPaddedBytes>" + escapeXmlText(processInfo.mEncryptedDataPadding) + "</NumberOfPaddedBytes>";
    			// DeviceType is always sent as an empty element.
    			xml_data += "\t\t\t\t<DeviceType/>";
    			xml_data += "\t\t\t\t<DeviceSN>" + escapeXmlText(processInfo.mDeviceSN) + "</DeviceSN>";

    			xml_data += "\t\t\t\t<TransactionType>" + escapeXmlText(processInfo.mTransactionType) + "</TransactionType>";
    			// The boolean is written as lowercase true or false.
    			xml_data += "\t\t\t\t<IsSwipeFallback>" + (processInfo.mSwipeFallback ? "true" : "false" ) + "</IsSwipeFallback>";
    			xml_data += "\t\t\t\t<Amt>" + escapeXmlText(processInfo.mAmount) + "</Amt>";

    			xml_data += "\t\t\t\t<CVV>" + escapeXmlText(processInfo.mCVV) + "</CVV>";
    			xml_data += "\t\t\t\t<ZIP>" + escapeXmlText(processInfo.mZipcode) + "</ZIP>";
    			xml_data += "\t\t\t\t<AuthCode>" + escapeXmlText(processInfo.mAuthCode) + "</AuthCode>";

    			xml_data += "\t\t\t\t<TerminalName>" + escapeXmlText(processInfo.mTerminalName) + "</TerminalName>";

    			xml_data += "\t\t\t\t<SubTotal>" + escapeXmlText(processInfo.mSubTotal) + "</SubTotal>";
    			xml_data += "\t\t\t\t<TaxAmt>" + escapeXmlText(processInfo.mTaxAmount) + "</TaxAmt>";
    			xml_data += "\t\t\t\t<TaxPct>" + escapeXmlText(processInfo.mTaxPct) + "</TaxPct>";
    			xml_data += "\t\t\t\t<TipAmt>" + escapeXmlText(processInfo.mTipAmt) + "</TipAmt>";
    			xml_data += "\t\t\t\t<TipPct>" + escapeXmlText(processInfo.mTipPct) + "</TipPct>";

    			xml_data += "\t\t\t\t<PurchaseOrder>" + escapeXmlText(processInfo.mPurchaseOrder) + "</PurchaseOrder>";
    			xml_data += "\t\t\t\t<InvoiceNumber>" + escapeXmlText(processInfo.mInvoiceNumber) + "</InvoiceNumber>";
    			xml_data += "\t\t\t\t<FirstName>" + escapeXmlText(processInfo.mFirstName) + "</FirstName>";
    			xml_data += "\t\t\t\t<LastName>" + escapeXmlText(processInfo.mLastName) + "</LastName>";
    			xml_data += "\t\t\t\t<Email>" + escapeXmlText(processInfo.mEmail) + "</Email>";
    			xml_data += "\t\t\t\t<Phone>" + escapeXmlText(processInfo.mPhone) + "</Phone>";
    			xml_data += "\t\t\t\t<CustomerAddress1>" + escapeXmlText(processInfo.mCustAddress1) + "</CustomerAddress1>";
    			xml_data += "\t\t\t\t<CustomerAddress2>" + escapeXmlText(processInfo.mCustAddress2) + "</CustomerAddress2>";
    			xml_data += "\t\t\t\t<CustomerCity>" + escapeXmlText(processInfo.mCustCity) + "</CustomerCity>";
    			xml_data += "\t\t\t\t<CustomerState>" + escapeXmlText(processInfo.mCustState) + "</CustomerState>";
    			xml_data += "\t\t\t\t<CustomerZip>" + escapeXmlText(processInfo.mCustZip) + "</CustomerZip>";
    			xml_data += "\t\t\t\t<Comments>" + escapeXmlText(processInfo.mComments) + "</Comments>";

    			{ // AdditionalRequestData
    				// AdditionalRequestData always carries exactly one empty KeyValuePair.
    				xml_data += "\t\t\t\t<AdditionalRequestData>";
    				xml_data += "\t\t\t\t\t<KeyValuePair/>";
    				xml_data += "\t\t\t\t</AdditionalRequestData>";
    	        }

    		    { // TransactionInputDetails
    		    	// TransactionInputDetails carries exactly one pair, with the fixed key 5F20
    		    	// and mName, escaped, as its value.
    		    	xml_data += "\t\t\t\t<TransactionInputDetails>";
    		    
    		    	xml_data += "\t\t\t\t\t<KeyValuePair>";
    		    	xml_data += "<Key>5F20</Key>";
    		    	xml_data += "<Value>" + escapeXmlText(processInfo.mName) + "</Value>";
    		    	xml_data += "\t\t\t\t\t</KeyValuePair>";
    		    
    		    	xml_data += "\t\t\t\t</TransactionInputDetails>";
    		    }
    		}
    		
    		xml_data += "\t\t\t</" + METHOD_MAGENSA_PROCESSDATA10 + "_Input>";
    	}
    	
    	
        xml_data += "\t\t</" + METHOD_MAGENSA_PROCESSDATA10 + ">";
        xml_data += "\t</" + SOAP_BODY + ">";
        xml_data += "</" + SOAP_ENVELOPE + ">";

        try
	    { 
    		// Posts to mServiceURL; the branches below separate a transport error, a SOAP fault
    		// and a normal result.
    		d_results = ExecuteWebService(xml_data, mServiceURL, SOAP_ACTION_MAGENSA_PROCESSDATA10, "text/xml");

	      // A reply counts as a fault when its lower-cased text contains <faultcode>. Only replies
	      // with neither an "Error:" prefix nor a fault are parsed as results and reported as OK;
	      // an "Error:" string passes through unchanged.
	      if (!d_results.startsWith("Error:") && !d_results.toLowerCase().contains("<faultcode>")) {
	        SetProcessDATAOutput(d_results, processOutput);
	        d_results = "OK";
	      } else if (d_results.toLowerCase().contains("<faultcode>")) {
	          String sFaultString = "<faultcode>";
	          String eFaultString = "</faultcode>";
	          // Cuts out the text between the fault tags. For a reply containing
	          // <faultcode>s:Client</faultcode>, iStart lands just after the 11-character opening
	          // tag and iEnd on the closing tag, so the method returns s:Client.
	          int iStart = d_results.indexOf(sFaultString) +
	              sFaultString.length();
	          int iEnd = d_results.indexOf(eFaultString);
	          String response = d_results;
	          d_results = d_results.substring(iStart, iEnd);
	          // The full reply, saved before d_results was cut down, is still parsed, so the
	          // caller also gets the faultstring in mTransactionFaultString.
	          SetProcessDATAOutput(response, processOutput);
	      }
	    } catch (Exception e) {
	      if (e.getMessage() != null) {
	        d_results = "Error: ProcessDATA10 (" + e.getMessage() + ")";
	      }
	    }

	    return d_results;
    }
    
    /**
     * Reads the result fields from ProcessDATA10Result and the fault fields from s:Fault in one
     * pass. On a normal reply the fault fields come back empty, and on a fault reply the result
     * fields do.
     */
    private void SetProcessDATAOutput(String xml, ProcessDATAOutputData output)
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.parse(new InputSource(new StringReader(xml)));
            doc.getDocumentElement().normalize();

            output.mStatusCode = GetXMLDataFromDoc(doc, "ProcessDATA10Result", "StatusCode");
            output.mStatusMsg = GetXMLDataFromDoc(doc, "ProcessDATA10Result", "StatusMsg");
            output.mIsReplay = GetXMLDataFromDoc(doc, "ProcessDATA10Result", "IsReplay");
            output.mPANLast4 = GetXMLDataFromDoc(doc, "ProcessDATA10Result", "PANLast4");
            output.mMaskedDataOutput = GetXMLDataFromDoc(doc, "ProcessDATA10Result", "MaskedDataOutput");
            output.mToken = GetXMLDataFromDoc(doc, "ProcessDATA10Result", "Token");
            output.mTransactionID = GetXMLDataFromDoc(doc, "ProcessDATA10Result", "TransactionID");
            output.mTransactionStatus = GetXMLDataFromDoc(doc, "ProcessDATA10Result", "TransactionStatus");
            output.mTransactionMsg =  GetXMLDataFromDoc(doc, "ProcessDATA10Result", "TransactionMsg");
            output.mAuthCode =  GetXMLDataFromDoc(doc, "ProcessDATA10Result", "AuthCode");
            output.mAuthAmount =  GetXMLDataFromDoc(doc, "ProcessDATA10Result", "AuthAmount");
            output.mAVSMatch = GetXMLDataFromDoc(doc, "ProcessDATA10Result", "AVSMatch");
            output.mCVVMatch =  GetXMLDataFromDoc(doc, "ProcessDATA10Result", "CVVMatch");

            // Fault response
            output.mTransactionFaultCode = GetXMLDataFromDoc(doc, "s:Fault", "faultcode");
            // The s prefix must appear in the reply exactly as written here, because the parser
            // matches qualified names literally.
            output.mTransactionFaultString = GetXMLDataFromDoc(doc, "s:Fault", "faultstring");

        }
        catch (Exception e)
        {

        }

    }

    /**
     * Builds an EMV SRED sale request in a second envelope style, with the soapenv, mpp, mpp1 and
     * sys prefixes declared on the root, and posts it to the fixed endpoint constant rather than
     * to mServiceURL.
     */
    public String ProcessEMVSRED(String hostID, String hostPWD, ProcessEMVSREDInputData processInfo, ProcessEMVSREDOutputData processOutput)
    {
    	String d_results = "OK";
    	
    	String xml_data = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    	
        xml_data += "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:mpp=\"http://www.magensa.net/MPPGv2/\" xmlns:mpp1=\"http://schemas.datacontract.org/2004/07/MPPGv2WS.Core\" xmlns:sys=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\">";

        xml_data += "\t<soapenv:Header/>";
        xml_data += "\t<soapenv:Body>";
        xml_data += "\t\t<mpp:ProcessEMVSRED>";
        xml_data += "\t\t\t<mpp:ProcessEMVSREDRequest>";
        // A Signature pair with the value 1 is always sent in AdditionalRequestData.
        xml_data += "\t\t\t\t<mpp1:AdditionalRequestData>";
        xml_data += "\t\t\t\t\t\t<sys:KeyValuePairOfstringstring>";
        xml_data += "\t\t\t\t\t\t\t<sys:key>Signature</sys:key>";
        xml_data += "\t\t\t\t\t\t\t<sys:value>1</sys:value>";
        xml_data += "\t\t\t\t\t\t</sys:KeyValuePairOfstringstring>";
        xml_data += "\t\t\t\t</mpp1:AdditionalRequestData>";
        xml_data += "\t\t\t\t<mpp1:Authentication>";
        // Authentication is taken from class constants, not from the input object or the method
        // parameters.
        xml_data += "\t\t\t\t\t<mpp1:CustomerCode>" + URL_MAGENSA_MPPG_V2_CUSTCODE + "</mpp1:CustomerCode>";
        xml_data += "\t\t\t\t\t<mpp1:Password>" + URL_MAGENSA_MPPG_V2_PASSWORD + "</mpp1:Password>";
        xml_data += "\t\t\t\t\t<mpp1:Username>" + URL_MAGENSA_MPPG_V2_USERNAME + "</mpp1:Username>";
        xml_data += "\t\t\t\t</mpp1:Authentication>";
        // mTransactionID is sent as the customer's own transaction ID.
        xml_data += "\t\t\t\t<mpp1:CustomerTransactionID>" + escapeXmlText(processInfo.mTransactionID) + "</mpp1:CustomerTransactionID>";
        xml_data += "\t\t\t\t<mpp1:EMVSREDInput>";
        xml_data += "\t\t\t\t\t<mpp1:EMVSREDData>" + escapeXmlText(processInfo.mEncryptedData) + "</mpp1:EMVSREDData>";
        xml_data += "\t\t\t\t\t<mpp1:EncryptionType>" + escapeXmlText(processInfo.mEncryptedDataType) + "</mpp1:EncryptionType>";
        xml_data += "\t\t\t\t\t<mpp1:KSN>" + escapeXmlText(processInfo.mKSN) + "</mpp1:KSN>";
        xml_data += " \t\t\t\t\t<mpp1:NumberOfPaddedBytes>" + escapeXmlText(processInfo.mEncryptedDataPadding) + "</mpp1:NumberOfPaddedBytes>";
        // PaymentMode is always EMV in this request.
        xml_data += "\t\t\t\t\t<mpp1:PaymentMode>EMV</mpp1:PaymentMode>";
        xml_data += "\t\t\t\t</mpp1:EMVSREDInput>";
        xml_data += "\t\t\t\t<mpp1:TransactionInput>";
        xml_data += "\t\t\t\t\t<mpp1:Amount>" + escapeXmlText(processInfo.mAmount) + "</mpp1:Amount>"; /* AMOUNT */
        xml_data += "\t\t\t\t\t<mpp1:TransactionInputDetails>";
        
        // Begin KeyValuePairs
        
        xml_data += buildKeyValuePair("5F20", processInfo.mName);
        // After the 5F20 pair, host and merchant credentials, amounts and customer details also
        // travel as sys key/value pairs in the order listed. buildKeyValuePair escapes both the
        // key and the value of each pair.
        xml_data += buildKeyValuePair("HostID", hostID);
        xml_data += buildKeyValuePair("HostPW", hostPWD);
        xml_data += buildKeyValuePair("MerchantID", processInfo.mMerchantID);
        xml_data += buildKeyValuePair("MerchantPW", processInfo.mMerchantPWD);             
        xml_data += buildKeyValuePair("TerminalName", processInfo.mTerminalName);
        xml_data += buildKeyValuePair("Amt", processInfo.mAmount);
        xml_data += buildKeyValuePair("SubTotal", processInfo.mSubTotal);
        xml_data += buildKeyValuePair("TaxAmount", processInfo.mTaxAmount);
        xml_data += buildKeyValuePair("TaxPct", processInfo.mTaxPct);
        xml_data += buildKeyValuePair("TipAmt", processInfo.mTipAmt);
        xml_data += buildKeyValuePair("TipPct", processInfo.mTipPct);
        xml_data += buildKeyValuePair("Phone", processInfo.mPhone);
        xml_data += buildKeyValuePair("PurchaseOrder", processInfo.mPurchaseOrder);
        xml_data += buildKeyValuePair("InvoiceNumber", processInfo.mInvoiceNumber);
        xml_data += buildKeyValuePair("FirstName", processInfo.mFirstName);             
        xml_data += buildKeyValuePair("LastName", processInfo.mLastName);
        xml_data += buildKeyValuePair("Email", processInfo.mEmail);   
        xml_data += buildKeyValuePair("CustomerAddress1", processInfo.mCustAddress1);
        xml_data += buildKeyValuePair("CustomerAddress2", processInfo.mCustAddress2);
        xml_data += buildKeyValuePair("CustomerCity", processInfo.mCustCity);
        xml_data += buildKeyValuePair("CustomerState", processInfo.mCustState);
        xml_data += buildKeyValuePair("CustomerZip", processInfo.mCustZip);
        
        // End
        
        xml_data += "\t\t\t\t\t</mpp1:TransactionInputDetails>";
        // The transaction type is fixed to SALE, whatever the input holds.
        xml_data += "\t\t\t\t\t<mpp1:TransactionType>SALE</mpp1:TransactionType>"; /* TRANSACTION TYPE(SALE) */
        xml_data += "\t\t\t\t</mpp1:TransactionInput>";
        xml_data += "\t\t\t</mpp:ProcessEMVSREDRequest>";
        xml_data += "\t\t</mpp:ProcessEMVSRED>";
        xml_data += "\t</soapenv:Body>";
        xml_data += "</soapenv:Envelope>";

	    try
	    {
	      // Uses the same three-way split as ProcessDATA10: an "Error:" string passes through, a
	      // fault returns its code, and anything else is parsed and reported as OK.
	      d_results = ExecuteWebService(xml_data, URL_MAGENSA_MPPG_V2_SERVICE, SOAP_ACTION_MAGENSA_PROCESSEMVSRED, "text/xml");

	      if (!d_results.startsWith("Error:") && !d_results.toLowerCase().contains("<faultcode>"))
	      {
	    	  SetProcessEMVSREDOutput(d_results, processOutput);
	          d_results = "OK";
	      }
	      else if (d_results.toLowerCase().contains("<faultcode>"))
	      {
	    	  // Return the fault code as the result
	          int start = d_results.indexOf("<faultcode>");
	          int end = d_results.indexOf("</faultcode>");       
	          String response = d_results;
	          // start+11 skips the 11 characters of <faultcode>; for
	          // <faultcode>a:Sender</faultcode> the substring is a:Sender.
	          d_results = d_results.substring(start+11, end);
	          
	    	  // The untrimmed reply is parsed, so the fault code and fault string also reach
	    	  // processOutput.
	    	  SetProcessEMVSREDOutput(response, processOutput);
	      }
	    }
	    catch(Exception e)
	    {
	        if (e.getMessage() != null)
	        {
	            d_results = "Error: ProcessEMVSRED (" + e.getMessage() + ")";
	        }
	    }

	    return d_results;
    }
    
    /**
     * Returns one sys:KeyValuePairOfstringstring element. For example, buildKeyValuePair with Amt
     * and 1.00 gives
     * <sys:KeyValuePairOfstringstring><sys:key>Amt</sys:key><sys:value>1.00</sys:value></sys:KeyValuePairOfstringstring>.
     * The sys prefix is valid only inside an envelope that declares it, as ProcessEMVSRED's does.
     */
    protected String buildKeyValuePair(String key, String value)
    {
        String d_pairString = "<sys:KeyValuePairOfstringstring>";
        
        d_pairString += "<sys:key>" + escapeXmlText(key) + "</sys:key>";
        d_pairString += "<sys:value>" + escapeXmlText(value) + "</sys:value>";
        
        d_pairString += "</sys:KeyValuePairOfstringstring>";
        
        return d_pairString;
    }

    /**
     * Escapes & first, so the ampersands added for < and > are not escaped a second time: A&B<1>
     * becomes A&amp;B&lt;1&gt;. String.valueOf turns null into the text null, so a null field is
     * sent as that word. Quotes are left alone, so the result suits element text, not attribute
     * values.
     */
    private static String escapeXmlText(String value)
    {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    
    /**
     * Parses the reply in two stages. First it reads the prefixed a:TransactionOutput and s:Fault
     * elements; then it reads a second XML document carried as text inside a key/value pair of the
     * transaction output details.
     */
    private void SetProcessEMVSREDOutput(String xml, ProcessEMVSREDOutputData output)
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.parse(new InputSource(new StringReader(xml)));
            doc.getDocumentElement().normalize();

            // The a: and s: prefixes must match the reply exactly, because the default
            // DocumentBuilderFactory is not namespace aware and matches qualified tag names as
            // written.
            output.mTransactionID = GetXMLDataFromDoc(doc, "a:TransactionOutput", "a:TransactionID");
            output.mTransactionStatus = GetXMLDataFromDoc(doc, "a:TransactionOutput", "a:TransactionStatus");
            output.mTransactionMsg = GetXMLDataFromDoc(doc, "a:TransactionOutput", "a:TransactionMessage");
            
            // Fault response from the MPPG service
            output.mTransactionFaultCode = GetXMLDataFromDoc(doc, "s:Fault", "faultcode");
            output.mTransactionFaultString = GetXMLDataFromDoc(doc, "s:Fault", "faultstring");

            output.mIsTransactionApproved = GetXMLDataFromDoc(doc, "a:TransactionOutput", "a:IsTransactionApproved");
            output.mAuthCode = GetXMLDataFromDoc(doc, "a:TransactionOutput", "a:AuthCode");
            
            // Extract the innermost xml to search values needed for application logic         
            int startInnerXml = -1;
            String innerXmlString = "";

            // Returns the value text of the first key/value pair found under
            // a:TransactionOutputDetails; the DOM hands that text back unescaped, so it can be
            // parsed again as XML.
            String xmlString = GetXMLDataFromDoc2(doc, "a:TransactionOutputDetails", "b:KeyValuePairOfstringstring", "b:value");

            if (!xmlString.isEmpty())
            {
                // Must start with "<?xml..." since there is xml within xml
                startInnerXml = xmlString.indexOf("<?xml");

                if (startInnerXml >= 0)
                {
                    // Any text before the XML declaration is dropped, so the second parse starts
                    // at the declaration.
                    innerXmlString = xmlString.substring(startInnerXml);
                }
            }

            // When no nested document was found, innerXmlString is empty and this parse throws.
            // The catch then keeps the fields already read from a:TransactionOutput and s:Fault.
            Document doc2 = db.parse(new InputSource(new StringReader(innerXmlString)));
            doc2.getDocumentElement().normalize();

            // When the nested document parses, these two lines replace the message and status read
            // earlier with values from ProcessKE11Result. They write empty strings if that element
            // lacks them.
            output.mTransactionMsg = GetXMLDataFromDoc(doc2, "ProcessKE11Result", "TransactionMsg");
            output.mTransactionStatus = GetXMLDataFromDoc(doc2, "ProcessKE11Result", "TransactionStatus");
        }
        catch (Exception e)
        {

        }

    }
       
    /**
     * Requests an invoice for the given amounts and customer details and fills
     * generateInvoiceOutput. The host password parameter is named mHostPW but is an ordinary
     * argument, not a field.
     */
    public String GenerateInvoice(String hostID, String mHostPW, GenerateInvoiceInputData generateInvoiceInput, GenerateInvoiceOutputData generateInvoiceOutput)
    {
        String xml_data = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        xml_data += "<" + SOAP_ENVELOPE + " " + SOAP_ENVELOPE_XMLNS_XSI + "=\"" + SOAP_ENVELOPE_XMLNS_XSI_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_XSD + "=\"" + SOAP_ENVELOPE_XMLNS_XSD_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_SOAP + "=\"" + SOAP_ENVELOPE_XMLNS_SOAP_VALUE + "\">";
        
        xml_data += "<" + SOAP_BODY + ">";
        xml_data += "<" + METHOD_MAGENSA_GENERATEINVOICE + " xmlns=\"" + URL_MAGENSA_HTTP + "\">";
        
        // The _Input element uses the numbered constant while the outer element uses the plain
        // one; both hold GenerateInvoice10, so the names agree.
        xml_data += "<" + METHOD_MAGENSA_GENERATEINVOICE10 + "_Input>";
        
        
        xml_data += "<" + "HostID" + ">" + escapeXmlText(hostID) + "</" + "HostID" + ">"; 
        xml_data += "<" + "HostPW" + ">" + escapeXmlText(mHostPW) + "</" + "HostPW" + ">";
        xml_data += "<" + "MerchantID" + ">" + escapeXmlText(generateInvoiceInput.mMerchantID) + "</" + "MerchantID" + ">";
        xml_data += "<" + "MerchantPW" + ">" + escapeXmlText(generateInvoiceInput.mMerchantPWD) + "</" + "MerchantPW" + ">";
        xml_data += "<" + "Amt" + ">" + escapeXmlText(generateInvoiceInput.mAmount) + "</" + "Amt" + ">";   
        xml_data += "<" + "TaxAmt" + ">" + escapeXmlText(generateInvoiceInput.mTaxAmount) + "</" + "TaxAmt" + ">";
        xml_data += "<" + "PurchaseOrder" + ">" + escapeXmlText(generateInvoiceInput.mPurchaseOrder) + "</" + "PurchaseOrder" + ">";
        xml_data += "<" + "InvoiceNumber" + ">" + escapeXmlText(generateInvoiceInput.mInvoiceNumber) + "</" + "InvoiceNumber" + ">";
        xml_data += "<" + "AuthCode" + ">" + escapeXmlText(generateInvoiceInput.mAuthCode) + "</" + "AuthCode" + ">";
        xml_data += "<" + "Phone" + ">" + escapeXmlText(generateInvoiceInput.mPhone) + "</" + "Phone" + ">";
        xml_data += "<" + "SubTotal" + ">" + escapeXmlText(generateInvoiceInput.mSubTotal) + "</" + "SubTotal" + ">";
        xml_data += "<" + "TaxPct" + ">" + escapeXmlText(generateInvoiceInput.mTaxPct) + "</" + "TaxPct" + ">";
        xml_data += "<" + "TipAmt" + ">" + escapeXmlText(generateInvoiceInput.mTipAmount) + "</" + "TipAmt" + ">";
        xml_data += "<" + "TipPct" + ">" + escapeXmlText(generateInvoiceInput.mTipPct) + "</" + "TipPct" + ">";
        xml_data += "<" + "FirstName" + ">" + escapeXmlText(generateInvoiceInput.mFirstName) + "</" + "FirstName" + ">";
        xml_data += "<" + "LastName" + ">" + escapeXmlText(generateInvoiceInput.mLastName) + "</" + "LastName" + ">";
        xml_data += "<" + "Email" + ">" + escapeXmlText(generateInvoiceInput.mEmail) + "</" + "Email" + ">";   
        xml_data += "<" + "CustomerAddress1" + ">" + escapeXmlText(generateInvoiceInput.mCustAddress1) + "</" + "CustomerAddress1" + ">";
        xml_data += "<" + "CustomerAddress2" + ">" + escapeXmlText(generateInvoiceInput.mCustAddress2) + "</" + "CustomerAddress2" + ">";
        xml_data += "<" + "CustomerCity" + ">" + escapeXmlText(generateInvoiceInput.mCustCity) + "</" + "CustomerCity" + ">";
        xml_data += "<" + "CustomerState" + ">" + escapeXmlText(generateInvoiceInput.mCustState) + "</" + "CustomerState" + ">";
        xml_data += "<" + "CustomerZip" + ">" + escapeXmlText(generateInvoiceInput.mCustZip) + "</" + "CustomerZip" + ">";
        xml_data += "<" + "Comments" + ">" + escapeXmlText(generateInvoiceInput.mComments) + "</" + "Comments" + ">";
        xml_data += "<" + "TerminalName" + ">" + escapeXmlText(generateInvoiceInput.mTerminalName) + "</" + "TerminalName" + ">";
        
        xml_data += "</" + METHOD_MAGENSA_GENERATEINVOICE10 + "_Input>";
        xml_data += "</" + METHOD_MAGENSA_GENERATEINVOICE + ">";
        xml_data += "</" + SOAP_BODY + ">";
        xml_data += "</" + SOAP_ENVELOPE + ">";
        
        String result = "OK";
        
        try
        {
            result = ExecuteWebService(xml_data, mServiceURL, SOAP_ACTION_MAGENSA_GENERATEINVOICE10, "text/xml");
                    
            if (!result.startsWith("Error:"))
            {
                SetGenerateInvoiceOutputData(result, generateInvoiceOutput);
                result = "OK";
            }
        }
        catch (Exception e)
        {
            // Marks the exception path; as in the other operations, only exceptions raised outside
            // ExecuteWebService reach it, and later calls do not clear the flag.
            generateInvoiceOutput.mServiceError = 1;
            
            if (e.getMessage() != null)
            {
                result = "Error: ProcessPCode (" + e.getMessage() + ")";
            }
        }
        return result;
    }
    
    private void SetGenerateInvoiceOutputData(String xml, GenerateInvoiceOutputData output)
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder(); 
                    
            Document doc = db.parse(new InputSource(new StringReader(xml)));
            doc.getDocumentElement().normalize();
            
            // The result tag is built from the method constant, so it reads
            // GenerateInvoice10Result; renaming the constant changes both the request element and
            // this lookup.
            output.mTransactionID = GetXMLDataFromDoc(doc, METHOD_MAGENSA_GENERATEINVOICE10 + "Result", "TransactionID");
            output.mTransactionStatus =  GetXMLDataFromDoc(doc, METHOD_MAGENSA_GENERATEINVOICE10 + "Result", "TransactionStatus");
            output.mTransactionMsg =  GetXMLDataFromDoc(doc, METHOD_MAGENSA_GENERATEINVOICE10 + "Result", "TransactionMsg");
            output.mAuthCode =  GetXMLDataFromDoc(doc, METHOD_MAGENSA_GENERATEINVOICE10 + "Result", "AuthCode");
            output.mStatusCode = GetXMLDataFromDoc(doc, METHOD_MAGENSA_GENERATEINVOICE10 + "Result", "StatusCode");
            output.mStatusMsg = GetXMLDataFromDoc(doc, METHOD_MAGENSA_GENERATEINVOICE10 + "Result", "StatusMsg");
        }
        catch (Exception e)
        {

        }
    }
    
    public String SendEmail10(SendEmail10InputData sendEmailInput, SendEmail10OutputData sendEmailOutput)
    {
        String result = "OK";
        
        try
        {
            // Builds the request with XmlSerializer instead of string concatenation, so the
            // serializer escapes text content itself and escapeXmlText is not needed.
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();

            serializer.setOutput(writer);

            // Writes the XML declaration with UTF-8 and standalone set to yes.
            serializer.startDocument("UTF-8", true);

            // Tags are started with an empty namespace and prefixed names, so the serializer
            // writes soap:Envelope and the xmlns attributes literally instead of managing the
            // prefixes itself.
            serializer.startTag("" /* no-namespace */, SOAP_ENVELOPE);
            serializer.attribute("" /* no-namespace */, SOAP_ENVELOPE_XMLNS_XSI, SOAP_ENVELOPE_XMLNS_XSI_VALUE);
            serializer.attribute("" /* no-namespace */, SOAP_ENVELOPE_XMLNS_XSD, SOAP_ENVELOPE_XMLNS_XSD_VALUE);
            serializer.attribute("" /* no-namespace */, SOAP_ENVELOPE_XMLNS_SOAP, SOAP_ENVELOPE_XMLNS_SOAP_VALUE);

            serializer.startTag("" /* no-namespace */, SOAP_BODY);
            serializer.startTag("" /* no-namespace */, METHOD_MAGENSA_SENDEMAIL10);
            // The default namespace is attached as a plain xmlns attribute on the operation
            // element, so the nested input elements fall into it.
            serializer.attribute("" /* no-namespace */, "xmlns", URL_MAGENSA_HTTP_MAIL);

            serializer.startTag("" /* no-namespace */, "SendEmail10_Input");  

            serializer.startTag("", "HostID");     
            serializer.text(sendEmailInput.mHostID);
            serializer.endTag("", "HostID");    

            serializer.startTag("", "HostPW");     
            serializer.text(sendEmailInput.mHostPW);
            serializer.endTag("", "HostPW");     

            serializer.startTag("", "MerchantID");     
            serializer.text(sendEmailInput.mMerchantID);
            serializer.endTag("", "MerchantID");   

            serializer.startTag("", "MerchantPW");     
            serializer.text(sendEmailInput.mMerchantPW);
            serializer.endTag("", "MerchantPW");  

            serializer.startTag("", "SendTo");     
            serializer.text(sendEmailInput.mSendTo);
            serializer.endTag("", "SendTo");    

            serializer.startTag("", "SendFrom");     
            serializer.text(sendEmailInput.mSendFrom);
            serializer.endTag("", "SendFrom");    

            serializer.startTag("", "SendCC");     
            serializer.text(sendEmailInput.mSendCC);
            serializer.endTag("", "SendCC");    

            serializer.startTag("", "SendBCC");     
            serializer.text(sendEmailInput.mSendBCC);
            serializer.endTag("", "SendBCC");    

            serializer.startTag("", "MessageBody");   
            // The message body goes into a CDATA section, so markup in it reaches the service
            // unescaped.
            serializer.cdsect(sendEmailInput.mMessageBody);
            serializer.endTag("", "MessageBody");    

            serializer.startTag("", "Subject");     
            serializer.text(sendEmailInput.mSubject);
            serializer.endTag("", "Subject");    

            // The FilesToSend block is written only when attachment data is non-null and
            // non-empty; the data and file name are written as element text unchanged.
            if (sendEmailInput.mAttachmentData != null && !sendEmailInput.mAttachmentData.isEmpty())
            {
                serializer.startTag("", "FilesToSend");
                serializer.startTag("", "FileObject10");

                serializer.startTag("", "FileBytes");
                serializer.text(sendEmailInput.mAttachmentData);
                serializer.endTag("", "FileBytes");

                serializer.startTag("", "FileName");
                serializer.text(sendEmailInput.mAttachmentName);
                serializer.endTag("", "FileName");

                serializer.endTag("", "FileObject10");
                serializer.endTag("", "FilesToSend");
            }

            serializer.endTag("" /* no-namespace */, "SendEmail10_Input");  

            serializer.endTag("" /* no-namespace */, METHOD_MAGENSA_SENDEMAIL10);
            serializer.endTag("" /* no-namespace */, SOAP_BODY);
            serializer.endTag("" /* no-namespace */, SOAP_ENVELOPE);        

            // endDocument closes any tags still open and flushes the serializer, so the
            // StringWriter holds the complete envelope before it is posted.
            serializer.endDocument();

            result = ExecuteWebService(writer.toString(), mServiceURL, SOAP_ACTION_MAGENSA_SENDEMAIL10, "text/xml");

            if (!result.startsWith("Error:"))
            {
                // Success requires status code 1000 in the parsed reply. Any other value,
                // including the empty string left when parsing fails, becomes an "Error:" result.
                SetSendEmail10Output(result, sendEmailOutput);
                
                if (!sendEmailOutput.mStatusCode.equalsIgnoreCase("1000"))
                {
                    String errorMessage = "Failed to submit email.";
                    
                   // Trace: a reply with StatusCode 2001 and StatusMsg Invalid address yields
                   // Error:Invalid address, and the same code with an empty StatusMsg yields
                   // Error:Failed to submit email. No space follows the colon.
                   if (sendEmailOutput.mStatusMsg.length() != 0)
                   {
                       errorMessage = sendEmailOutput.mStatusMsg;
                   }
                   
                   result = "Error:" + errorMessage;
                }
                else
                {
                    result = "OK";
                }
            }
        }
        catch (Exception e)
        {
            if (e.getMessage() != null)
            {
                result = "Error: SendEmail (" + e.getMessage() + ")";
            }
        }

        return result;
    }
    
    private void SetSendEmail10Output(String xml, SendEmail10OutputData output)
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder(); 
                    
            Document doc = db.parse(new InputSource(new StringReader(xml)));
            doc.getDocumentElement().normalize();
            
            output.mMagensaID = GetXMLDataFromDoc(doc, METHOD_MAGENSA_SENDEMAIL10 + "Result", "MagensaID");
            output.mStatusCode = GetXMLDataFromDoc(doc, METHOD_MAGENSA_SENDEMAIL10 + "Result", "StatusCode");
            output.mStatusMsg = GetXMLDataFromDoc(doc, METHOD_MAGENSA_SENDEMAIL10 + "Result", "StatusMsg");
  
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Same flow as SendEmail10 for the older SendEmail operation, with three differences: the body
     * is plain escaped text, the namespace comes from the general constant, and an attachment is
     * wrapped in FileObject.
     */
    public String SendEmail(SendEmailInputData sendEmailInput, SendEmailOutputData sendEmailOutput)
    {
        String result = "OK";
        
        try
        {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();

            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", true);

            serializer.startTag("" /* no-namespace */, SOAP_ENVELOPE);
            serializer.attribute("" /* no-namespace */, SOAP_ENVELOPE_XMLNS_XSI, SOAP_ENVELOPE_XMLNS_XSI_VALUE);
            serializer.attribute("" /* no-namespace */, SOAP_ENVELOPE_XMLNS_XSD, SOAP_ENVELOPE_XMLNS_XSD_VALUE);
            serializer.attribute("" /* no-namespace */, SOAP_ENVELOPE_XMLNS_SOAP, SOAP_ENVELOPE_XMLNS_SOAP_VALUE);

            serializer.startTag("" /* no-namespace */, SOAP_BODY);
            serializer.startTag("" /* no-namespace */, METHOD_MAGENSA_SENDEMAIL);
            serializer.attribute("" /* no-namespace */, "xmlns", URL_MAGENSA_HTTP);

            serializer.startTag("" /* no-namespace */, "SendEmail_Input");  

            serializer.startTag("", "HostID");     
            serializer.text(sendEmailInput.mHostID);
            serializer.endTag("", "HostID");    

            serializer.startTag("", "HostPW");     
            serializer.text(sendEmailInput.mHostPW);
            serializer.endTag("", "HostPW");     

            serializer.startTag("", "MerchantID");     
            serializer.text(sendEmailInput.mMerchantID);
            serializer.endTag("", "MerchantID");   

            serializer.startTag("", "MerchantPW");     
            serializer.text(sendEmailInput.mMerchantPW);
            serializer.endTag("", "MerchantPW");  

            serializer.startTag("", "SendTo");     
            serializer.text(sendEmailInput.mSendTo);
            serializer.endTag("", "SendTo");    

            serializer.startTag("", "SendFrom");     
            serializer.text(sendEmailInput.mSendFrom);
            serializer.endTag("", "SendFrom");    

            serializer.startTag("", "SendCC");     
            serializer.text(sendEmailInput.mSendCC);
            serializer.endTag("", "SendCC");
            
            serializer.startTag("", "SendBCC");     
            serializer.text(sendEmailInput.mSendBCC);
            serializer.endTag("", "SendBCC");

            serializer.startTag("", "MessageBody");     
            // Unlike SendEmail10, the body is written as text, so the serializer escapes any
            // markup in it.
            serializer.text(sendEmailInput.mMessageBody);
            serializer.endTag("", "MessageBody");   
            
            serializer.startTag("", "Subject");     
            serializer.text(sendEmailInput.mSubject);
            serializer.endTag("", "Subject");   
            
            if (sendEmailInput.mAttachmentData != null && !sendEmailInput.mAttachmentData.isEmpty())
            {
                serializer.startTag("", "FilesToSend");
                serializer.startTag("", "FileObject");  

                serializer.startTag("", "FileBytes");
                serializer.text(sendEmailInput.mAttachmentData);
                serializer.endTag("", "FileBytes");

                serializer.startTag("", "FileName");
                serializer.text(sendEmailInput.mAttachmentName);
                serializer.endTag("", "FileName");
                
                serializer.endTag("", "FileObject");
                serializer.endTag("", "FilesToSend");
            }
            
            serializer.endTag("" /* no-namespace */, "SendEmail_Input");

            serializer.endTag("" /* no-namespace */, METHOD_MAGENSA_SENDEMAIL);
            serializer.endTag("" /* no-namespace */, SOAP_BODY);
            serializer.endTag("" /* no-namespace */, SOAP_ENVELOPE);       

            serializer.endDocument();
            
            result = ExecuteWebService(writer.toString(), mServiceURL, SOAP_ACTION_MAGENSA_SENDEMAIL, "text/xml");

            if (!result.startsWith("Error:"))
            {
                SetSendEmailOutput(result, sendEmailOutput);
                
                // Applies the same 1000 rule and the same fallback message as SendEmail10.
                if (!sendEmailOutput.mStatusCode.equalsIgnoreCase("1000"))
                {
                    String errorMessage = "Failed to submit email.";
                    
                   if (sendEmailOutput.mStatusMsg.length() != 0)
                   {
                       errorMessage = sendEmailOutput.mStatusMsg;
                   }
                   
                   result = "Error:" + errorMessage;
                }
                else
                {
                    result = "OK";
                }
            }
        }
        catch (Exception e)
        {
            if (e.getMessage() != null)
            {
                result = "Error: SendEmail (" + e.getMessage() + ")";
            }
        }

        return result;
    }
    
    private void SetSendEmailOutput(String xml, SendEmailOutputData output)
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder(); 
                    
            Document doc = db.parse(new InputSource(new StringReader(xml)));
            doc.getDocumentElement().normalize();

            output.mMagensaID = GetXMLDataFromDoc(doc, METHOD_MAGENSA_SENDEMAIL + "Result", "MagensaID");
            output.mStatusCode = GetXMLDataFromDoc(doc, METHOD_MAGENSA_SENDEMAIL + "Result", "StatusCode");
            output.mStatusMsg = GetXMLDataFromDoc(doc, METHOD_MAGENSA_SENDEMAIL + "Result", "StatusMsg");
            
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Builds a JSON token request. The input becomes a small JSON object, which is Base64-encoded
     * and embedded as a string inside an outer JSON body; the body is posted to mServiceURL with
     * Basic credentials.
     */
    public String CreateTokens_V2(String hostID, String hostPWD, CreateTokensInputData createTokensInput, CreateTokensOutputData createTokensOutput)
    {
        String isoDate;
        String jsonString;
        String tvp;
        String outputjsonString;    
        String validUntil;
        String data = "";
        
        // Create an expiration date with the current date plus N days
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // The expiry is 30 calendar days after the current moment, and the same isoDate is used
        // both inside the token data and as the outer validUntilUTC.
        cal.add(Calendar.DATE, 30);
        
        isoDate = getDateTimeString(cal.getTime());
        
        jsonString = String.format("{ ");

        // HostID and HostPassword are wrapped in quotes by the format string without
        // JSONObject.quote, so they must not contain a quote or a backslash. The merchant, invoice
        // and notes fields go through JSONObject.quote, which adds the quotes and escapes the
        // content.
        jsonString += String.format("\"HostID\":\"%s\", ", hostID); 
        jsonString += String.format("\"HostPassword\":\"%s\", ", hostPWD);
        jsonString += String.format("\"MerchantID\":%s, ", JSONObject.quote(createTokensInput.mMerchantID));
        jsonString += String.format("\"MerchantPassword\":%s, ", JSONObject.quote(createTokensInput.mMerchantPWD));
        jsonString += String.format("\"InvoiceNumber\":%s, ", JSONObject.quote(createTokensInput.mInvoiceNumber));
        // These three values go in without quotes, as JSON numbers. An mAmount of 12.50 gives
        // Amount:12.50 in the object, while an empty mAmount leaves nothing after the colon and
        // the object stops being valid JSON.
        jsonString += String.format("\"Amount\":%s, ", createTokensInput.mAmount);
        jsonString += String.format("\"SubAmount\":%s, ", createTokensInput.mSubTotal);
        jsonString += String.format("\"TaxPct\":%s, ", createTokensInput.mTaxPct);
        jsonString += String.format("\"ExpiredDate\":\"%s\", ", isoDate);
        jsonString += String.format("\"Notes\":%s, ", JSONObject.quote(createTokensInput.mComments));
        // PromptForTip is the last member, so it has no trailing comma; the next statement closes
        // the object.
        jsonString += String.format("\"PromptForTip\":" + (createTokensInput.mPromptForTip ? "true":"false") + " ");

        // Close the json string format
        jsonString += String.format(" }");

        // The token data is sent Base64 encoded in the PlainText entry
        tvp = String.format("\\\"PlainText\\\":\\\"%s\\\"", (jsonString != null ? Base64.encodeToString(jsonString.getBytes(), Base64.NO_WRAP) : ""));
        // validUntil carries the same date-only value as ExpiredDate, so both expiries agree.
        validUntil = "\"validUntilUTC\":\"" + isoDate + "\" ";
        // tokenDataInput is a JSON string whose content is itself an object. The escaped quotes in
        // tvp and in this format string become backslash-quote pairs in the body, and Base64
        // NO_WRAP keeps the encoded data on one line, so no raw newline lands inside that string.
        outputjsonString = String.format("{ \"containerName\":\"QwickPayTouchlessContainer\", \"tokenKey\":\"Test\", \"tokenDataInput\":\" { \\\"TokenDataTypeID\\\":\\\"1\\\", %s }\", %s }", tvp, validUntil);

        try
        {
            // ExecuteWebServiceJSON returns an "Error:" string instead of throwing; such a string
            // then fails JSON parsing below and is returned unchanged.
            data = ExecuteWebServiceJSON(mServiceURL, URL_MAGENSA_TOKEN_V2_LOGIN_STRING, outputjsonString);        
        } catch (Exception e) {

            if (e.getMessage() != null)
            {
                data = "Error: CreateTokens V2 (" + e.getMessage() + ")";
                return data;
            }

            return "OK";
        }

        try 
        {
            // For a JSON reply, the tokenKey member is copied into mToken when it is non-empty,
            // and the raw reply text, not OK, is returned. getString throws when tokenKey is
            // absent, and the catch then falls through to the same raw return.
            JSONObject result = new JSONObject(data);
            String token = result.getString("tokenKey");

            if((token != null) && (token.length() > 0))
            {
                createTokensOutput.mToken = token;
            }

            return data;
        } catch (Exception ex) {

        }

        return data;
    }

    /**
     * Formats only the date, as yyyy-MM-dd, in UTC, so for a device east of UTC a local time just
     * after midnight yields the previous day. A new SimpleDateFormat is made on each call because
     * that class is not safe to share between threads.
     */
    protected static String getDateTimeString(Date date)
    {
        final String DATETIME_FORMAT = "yyyy-MM-dd";
        SimpleDateFormat formatter = new SimpleDateFormat(DATETIME_FORMAT);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String output_string = formatter.format(date);
        return output_string;
    }

    /**
     * Older token path. The same JSON object, built without JSON escaping of its string values, is
     * Base64-encoded into the TokenData element of a SOAP CreateTokens request sent to the fixed
     * token endpoint.
     */
    public String CreateTokens(String hostID, String hostPWD, CreateTokensInputData createTokensInput, CreateTokensOutputData createTokensOutput)
    {
        String d_results = "OK";
        
        // Create an expiration date with the current date plus N days
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, 30);
        
        String isoDate = getDateTimeString(cal.getTime());
                
        // Build the token data as a JSON string
        String tmpJSonResponseData = String.format("{ ");

        // Every string value is placed between quotes without escaping, so a quote or backslash in
        // any field changes the JSON structure. The amounts and TaxPct are unquoted numbers, as in
        // CreateTokens_V2.
        tmpJSonResponseData += String.format("\"HostID\":\"%s\", ", hostID);
        tmpJSonResponseData += String.format("\"HostPassword\":\"%s\", ", hostPWD);
        tmpJSonResponseData += String.format("\"MerchantID\":\"%s\", ", createTokensInput.mMerchantID);
        tmpJSonResponseData += String.format("\"MerchantPassword\":\"%s\", ", createTokensInput.mMerchantPWD);
        tmpJSonResponseData += String.format("\"InvoiceNumber\":\"%s\", ", createTokensInput.mInvoiceNumber);
        tmpJSonResponseData += String.format("\"Amount\":%s, ", createTokensInput.mAmount);
        tmpJSonResponseData += String.format("\"SubAmount\":%s, ", createTokensInput.mSubTotal);
        tmpJSonResponseData += String.format("\"TaxPct\":%s, ", createTokensInput.mTaxPct);
        tmpJSonResponseData += String.format("\"ExpiredDate\":\"%s\", ", isoDate);
        tmpJSonResponseData += String.format("\"Notes\":\"%s\", ", createTokensInput.mComments);
        tmpJSonResponseData += String.format("\"PromptForTip\":" + (createTokensInput.mPromptForTip ? "true":"false") + " ");

        // Close the json string format
        tmpJSonResponseData += String.format(" }");

        String base64ResponseData = "";

        if (tmpJSonResponseData != null)
        {
	  // Base64.DEFAULT inserts a newline after every 76 encoded characters and at the end, so long
	  // token data spans several lines inside the TokenData element.
	  base64ResponseData = Base64.encodeToString( tmpJSonResponseData.getBytes(), Base64.DEFAULT);
        }

        String xml_data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        // This envelope declares its own SOAP-ENV, ns1, ns2 and ns3 prefixes and does not use the
        // soap-prefixed constants shared by the other requests.
        xml_data += "<SOAP-ENV:Envelope ";
        xml_data += "xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" ";
        xml_data += "xmlns:ns1=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\" ";
        xml_data += "xmlns:ns2=\"http://schemas.datacontract.org/2004/07/TokenWS.Core\" ";
        xml_data += "xmlns:ns3=\"http://www.magensa.net/Token/\">";

        xml_data += "<SOAP-ENV:Body>";

        xml_data += "<ns3:" + METHOD_MAGENSA_CREATETOKENS + ">";
        xml_data += "    <ns3:CreateTokensRequest>";

        xml_data += "\t\t<ns2:Authentication>";
	// Authentication, CustomerTransactionID, MiscData, NumberOfTokens and TokenName are fixed
	// text; only TokenData and ValidUntilUTC change from call to call.
	xml_data += "\t\t\t<ns2:CustomerCode>YOUR_CUSTOMER_CODE</ns2:CustomerCode>";
	xml_data += "\t\t\t<ns2:Password>YOUR_PASSWORD</ns2:Password>";
        xml_data += "\t\t\t<ns2:Username>YOUR_USERNAME</ns2:Username>";
        xml_data += "\t\t</ns2:Authentication>";

        xml_data += "\t\t<ns2:CustomerTransactionID>?</ns2:CustomerTransactionID>";
        xml_data += "\t\t<ns2:MiscData>Test</ns2:MiscData>";
        xml_data += "\t\t<ns2:NumberOfTokens>1</ns2:NumberOfTokens>";
        xml_data += "\t\t<ns2:TokenData>" + base64ResponseData + "</ns2:TokenData>";
        xml_data += "\t\t<ns2:TokenName>InvoiceToken</ns2:TokenName>";
        xml_data += "\t\t<ns2:ValidUntilUTC>" + isoDate + "</ns2:ValidUntilUTC>";

        xml_data += "    </ns3:CreateTokensRequest>";

        xml_data += "</ns3:" + METHOD_MAGENSA_CREATETOKENS + ">";

        xml_data += "</SOAP-ENV:Body>";
        xml_data += "</SOAP-ENV:Envelope>";

        try
        {
            // Posts to the fixed token endpoint rather than mServiceURL; the fault handling that
            // follows matches ProcessDATA10.
            d_results = ExecuteWebService( xml_data, URL_MAGENSA_TOKEN_SERVICE,  SOAP_ACTION_MAGENSA_CREATETOKENS, "text/xml" );

      if (!d_results.startsWith("Error:") && !d_results.toLowerCase().contains("<faultcode>")) {
	SetCreateTokensOutput(d_results, createTokensOutput);
	d_results = "OK";
      } else if (d_results.toLowerCase().contains("<faultcode>")) {
          String sFaultString = "<faultcode>";
          String eFaultString = "</faultcode>";
          int iStart = d_results.indexOf(sFaultString) +
              sFaultString.length();
          int iEnd = d_results.indexOf(eFaultString);
          String response = d_results;
          // Example: <faultcode>s:Client</faultcode> in the reply makes the method return
          // s:Client, while SetCreateTokensOutput still parses the whole reply.
          d_results = d_results.substring(iStart, iEnd);
          SetCreateTokensOutput(response, createTokensOutput);
      }
        }
        catch (Exception e)
        {
            if (e.getMessage() != null)
            {
                d_results = "Error: CreateTokens (" + e.getMessage() + ")";
            }
        }

        return d_results;
    }

    private void SetCreateTokensOutput(String xml, CreateTokensOutputData output)
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.parse(new InputSource(new StringReader(xml)));
            doc.getDocumentElement().normalize();

            // Takes the first b:string under a:Tokens inside CreateTokensResult through
            // GetXMLDataFromDoc2; on a fault reply no such element exists and mToken becomes
            // empty.
            output.mToken = GetXMLDataFromDoc2(doc, "CreateTokensResult", "a:Tokens", "b:string");
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Charges a stored payment identified by PCode and last four PAN digits, with amounts,
     * verification and customer data, and fills processOutput from ProcessPC11Result.
     */
    public String ProcessPCode(String hostID, String hostPWD, ProcessPCInputData processInfo, ProcessPCOutputData processOutput)
    {
        String xml_data = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        xml_data += "<" + SOAP_ENVELOPE + " " + SOAP_ENVELOPE_XMLNS_XSI + "=\"" + SOAP_ENVELOPE_XMLNS_XSI_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_XSD + "=\"" + SOAP_ENVELOPE_XMLNS_XSD_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_SOAP + "=\"" + SOAP_ENVELOPE_XMLNS_SOAP_VALUE + "\">";

        xml_data += "<" + SOAP_BODY + ">";
        xml_data += "<" + METHOD_MAGENSA_PROCESSPC + " xmlns=\"" + URL_MAGENSA_HTTP + "\">";

        xml_data += "<" + METHOD_MAGENSA_PROCESSPC + "_Input>";

        xml_data += "<" + "TransactionType" + ">" + escapeXmlText(processInfo.mTransactionType) + "</" + "TransactionType" + ">";
        xml_data += "<" + "HostID" + ">" + escapeXmlText(hostID) + "</" + "HostID" + ">";
        xml_data += "<" + "HostPW" + ">" + escapeXmlText(hostPWD) + "</" + "HostPW" + ">";
        xml_data += "<" + "MerchantID" + ">" + escapeXmlText(processInfo.mMerchantID) + "</" + "MerchantID" + ">";
        xml_data += "<" + "MerchantPW" + ">" + escapeXmlText(processInfo.mMerchantPWD) + "</" + "MerchantPW" + ">";
        xml_data += "<" + "PCode" + ">" + escapeXmlText(processInfo.mPCode) + "</" + "PCode" + ">";
        xml_data += "<" + "PANLast4" + ">" + escapeXmlText(processInfo.mLast4PAN) + "</" + "PANLast4" + ">";
        xml_data += "<" + "Amt" + ">" + escapeXmlText(processInfo.mAmount) + "</" + "Amt" + ">";
        xml_data += "<" + "TaxAmt" + ">" + escapeXmlText(processInfo.mTaxAmount) + "</" + "TaxAmt" + ">";
        xml_data += "<" + "PurchaseOrder" + ">" + escapeXmlText(processInfo.mPurchaseOrder) + "</" + "PurchaseOrder" + ">";
        xml_data += "<" + "InvoiceNumber" + ">" + escapeXmlText(processInfo.mInvoiceNumber) + "</" + "InvoiceNumber" + ">";
        xml_data += "<" + "CVV" + ">" + escapeXmlText(processInfo.mCVV) + "</" + "CVV" + ">";
        xml_data += "<" + "ZIP" + ">" + escapeXmlText(processInfo.mCHZipcode) + "</" + "ZIP" + ">";
        // The shipping ZIP is sent as STZIP, separate from the cardholder ZIP.
        xml_data += "<" + "STZIP" + ">" + escapeXmlText(processInfo.mCHShippingZipcode) + "</" + "STZIP" + ">";
        xml_data += "<" + "AuthCode" + ">" + escapeXmlText(processInfo.mAuthCode) + "</" + "AuthCode" + ">";
        xml_data += "<" + "CardLastName" + ">" + escapeXmlText(processInfo.mCHLastName) + "</" + "CardLastName" + ">";
        xml_data += "<" + "AuthenticationValue1" + ">" + escapeXmlText(processInfo.mAuthenticationValue1) + "</" + "AuthenticationValue1" + ">";
        xml_data += "<" + "AuthenticationValue2" + ">" + escapeXmlText(processInfo.mAuthenticationValue2) + "</" + "AuthenticationValue2" + ">";
        xml_data += "<" + "AuthenticationValue3" + ">" + escapeXmlText(processInfo.mAuthenticationValue3) + "</" + "AuthenticationValue3" + ">";
        xml_data += "<" + "Email" + ">" + escapeXmlText(processInfo.mEmail) + "</" + "Email" + ">";
        xml_data += "<" + "Username" + ">" + escapeXmlText(processInfo.mUsername) + "</" + "Username" + ">";
        xml_data += "<" + "Password" + ">" + escapeXmlText(processInfo.mPassword) + "</" + "Password" + ">";
        xml_data += "<" + "Phone" + ">" + escapeXmlText(processInfo.mPhone) + "</" + "Phone" + ">";
        xml_data += "<" + "SubTotal" + ">" + escapeXmlText(processInfo.mSubTotal) + "</" + "SubTotal" + ">";
        xml_data += "<" + "TaxPct" + ">" + escapeXmlText(processInfo.mTaxPct) + "</" + "TaxPct" + ">";
        xml_data += "<" + "TipAmt" + ">" + escapeXmlText(processInfo.mTipAmount) + "</" + "TipAmt" + ">";
        xml_data += "<" + "TipPct" + ">" + escapeXmlText(processInfo.mTipPct) + "</" + "TipPct" + ">";
        xml_data += "<" + "FirstName" + ">" + escapeXmlText(processInfo.mFirstName) + "</" + "FirstName" + ">";
        xml_data += "<" + "LastName" + ">" + escapeXmlText(processInfo.mLastName) + "</" + "LastName" + ">";
        xml_data += "<" + "CustomerAddress1" + ">" + escapeXmlText(processInfo.mCustAddress1) + "</" + "CustomerAddress1" + ">";
        xml_data += "<" + "CustomerAddress2" + ">" + escapeXmlText(processInfo.mCustAddress2) + "</" + "CustomerAddress2" + ">";
        xml_data += "<" + "CustomerCity" + ">" + escapeXmlText(processInfo.mCustCity) + "</" + "CustomerCity" + ">";
        xml_data += "<" + "CustomerState" + ">" + escapeXmlText(processInfo.mCustState) + "</" + "CustomerState" + ">";
        xml_data += "<" + "CustomerZip" + ">" + escapeXmlText(processInfo.mCustZip) + "</" + "CustomerZip" + ">";
        xml_data += "<" + "Comments" + ">" + escapeXmlText(processInfo.mComments) + "</" + "Comments" + ">";
        xml_data += "<" + "TerminalName" + ">" + escapeXmlText(processInfo.mTerminalName) + "</" + "TerminalName" + ">";
        xml_data += "<" + "DeviceSN" + ">" + escapeXmlText(processInfo.mDeviceSN) + "</" + "DeviceSN" + ">";

        xml_data += "</" + METHOD_MAGENSA_PROCESSPC + "_Input>";
        xml_data += "</" + METHOD_MAGENSA_PROCESSPC + ">";
        xml_data += "</" + SOAP_BODY + ">";
        xml_data += "</" + SOAP_ENVELOPE + ">";

        String result = "OK";

        try
        {
            result = ExecuteWebService(xml_data, mServiceURL, SOAP_ACTION_MAGENSA_PROCESSPC11, "text/xml");

            if (!result.startsWith("Error:"))
            {
                SetProcessPCodeOutput(result, processOutput);
                result = "OK";
            }
        }
        catch (Exception e)
        {
            // Marks the exception path; only exceptions raised outside ExecuteWebService reach it.
            processOutput.mServiceError = 1;

            if (e.getMessage() != null)
            {
                result = "Error: ProcessPCode (" + e.getMessage() + ")";
            }
        }
        return result;
    }

    private void SetProcessPCodeOutput(String xml, ProcessPCOutputData output)
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.parse(new InputSource(new StringReader(xml)));
            doc.getDocumentElement().normalize();

            output.mTransactionID = GetXMLDataFromDoc(doc, "ProcessPC11Result", "TransactionID");
            output.mTransactionStatus = GetXMLDataFromDoc(doc, "ProcessPC11Result", "TransactionStatus");
            output.mTransactionMsg = GetXMLDataFromDoc(doc, "ProcessPC11Result", "TransactionMsg");
            output.mAuthCode = GetXMLDataFromDoc(doc, "ProcessPC11Result", "AuthCode");
            output.mCVVMatch = GetXMLDataFromDoc(doc, "ProcessPC11Result", "CVVMatch");
            output.mAVSMatch = GetXMLDataFromDoc(doc, "ProcessPC11Result", "AVSMatch");
            output.mStatusCode = GetXMLDataFromDoc(doc, "ProcessPC11Result", "StatusCode");
            output.mStatusMsg = GetXMLDataFromDoc(doc, "ProcessPC11Result", "StatusMsg");
            output.mCardID = GetXMLDataFromDoc(doc, "ProcessPC11Result", "CardID");
            output.mMagnePrintScore = GetXMLDataFromDoc(doc, "ProcessPC11Result", "MPScore");
            output.mMagnePrintAge = GetXMLDataFromDoc(doc, "ProcessPC11Result", "MPAge");
            output.mMagnePrintCount = GetXMLDataFromDoc(doc, "ProcessPC11Result", "MPCount");
            output.mMagnePrintRegBy = GetXMLDataFromDoc(doc, "ProcessPC11Result", "MPRegisteredBy");
            output.mLast4PAN = GetXMLDataFromDoc(doc, "ProcessPC11Result", "PANLast4");
            output.mCHName = GetXMLDataFromDoc(doc, "ProcessPC11Result", "CHName");
            output.mCardExpDate = GetXMLDataFromDoc(doc, "ProcessPC11Result", "CardExpDt");
            output.mPartialAuthIndicator = GetXMLDataFromDoc(doc, "ProcessPC11Result", "PartialAuthIndicator");
            output.mAuthAmount = GetXMLDataFromDoc(doc, "ProcessPC11Result", "AuthAmount");
            output.mOriginalAmount = GetXMLDataFromDoc(doc, "ProcessPC11Result", "OriginalAmount");
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Requests a PCode for swiped card data with the given limits, contact, billing, shipping and
     * bank details, and copies the code, score and status into pcodeOutput.
     */
    public String GetPCode(String hostID, String hostPWD, GetPCodeInputData pcodeInput, GetPCodeOutputData pcodeOutput)
    {
        String xml_data = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        xml_data += "<" + SOAP_ENVELOPE + " " + SOAP_ENVELOPE_XMLNS_XSI + "=\"" + SOAP_ENVELOPE_XMLNS_XSI_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_XSD + "=\"" + SOAP_ENVELOPE_XMLNS_XSD_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_SOAP + "=\"" + SOAP_ENVELOPE_XMLNS_SOAP_VALUE + "\">";

        xml_data += "<" + SOAP_BODY + ">";
        xml_data += "<" + METHOD_MAGENSA_GETPCODE + " xmlns=\"" + URL_MAGENSA_HTTP + "\">";

        xml_data += "<" + METHOD_MAGENSA_GETPCODE + "_Input>";

        xml_data += "<" + "HostID" + ">" + escapeXmlText(hostID) + "</" + "HostID" + ">";
        xml_data += "<" + "HostPW" + ">" + escapeXmlText(hostPWD) + "</" + "HostPW" + ">";
        xml_data += "<" + "MerchantID" + ">" + escapeXmlText(pcodeInput.mMerchantID) + "</" + "MerchantID" + ">";
        xml_data += "<" + "MerchantPW" + ">" + escapeXmlText(pcodeInput.mMerchantPWD) + "</" + "MerchantPW" + ">";
        xml_data += "<" + "EncryptedTrack1" + ">" + escapeXmlText(pcodeInput.mEncTrack1) + "</" + "EncryptedTrack1" + ">";
        xml_data += "<" + "EncryptedTrack2" + ">" + escapeXmlText(pcodeInput.mEncTrack2) + "</" + "EncryptedTrack2" + ">";
        xml_data += "<" + "EncryptedTrack3" + ">" + escapeXmlText(pcodeInput.mEncTrack3) + "</" + "EncryptedTrack3" + ">";
        xml_data += "<" + "EncryptedMP" + ">" + escapeXmlText(pcodeInput.mEncMagnePrint) + "</" + "EncryptedMP" + ">";
        xml_data += "<" + "KSN" + ">" + escapeXmlText(pcodeInput.mKSN) + "</" + "KSN" + ">";
        xml_data += "<" + "MPStatus" + ">" + escapeXmlText(pcodeInput.mMagnePrintStatus) + "</" + "MPStatus" + ">";
        // The DeviceSN element is filled from mDSN.
        xml_data += "<" + "DeviceSN" + ">" + escapeXmlText(pcodeInput.mDSN) + "</" + "DeviceSN" + ">";
        xml_data += "<" + "PayTo" + ">" + escapeXmlText(pcodeInput.mDSN) + "</" + "PayTo" + ">";
        xml_data += "<" + "DollarLimit" + ">" + escapeXmlText(pcodeInput.mDollarLimit) + "</" + "DollarLimit" + ">";
        xml_data += "<" + "PCExpDays" + ">" + escapeXmlText(pcodeInput.mPCExpDays) + "</" + "PCExpDays" + ">";
        xml_data += "<" + "PIN" + ">" + escapeXmlText(pcodeInput.mPIN) + "</" + "PIN" + ">";
        xml_data += "<" + "Email" + ">" + escapeXmlText(pcodeInput.mEmail) + "</" + "Email" + ">";
        xml_data += "<" + "BTName" + ">" + escapeXmlText(pcodeInput.mBillingName) + "</" + "BTName" + ">";
        xml_data += "<" + "BTAddr1" + ">" + escapeXmlText(pcodeInput.mBillingAddr1) + "</" + "BTAddr1" + ">";
        xml_data += "<" + "BTAddr2" + ">" + escapeXmlText(pcodeInput.mBillingAddr2) + "</" + "BTAddr2" + ">";
        xml_data += "<" + "BTCity" + ">" + escapeXmlText(pcodeInput.mBillingCity) + "</" + "BTCity" + ">";
        xml_data += "<" + "BTState" + ">" + escapeXmlText(pcodeInput.mBillingState) + "</" + "BTState" + ">";
        xml_data += "<" + "BTZip" + ">" + escapeXmlText(pcodeInput.mBillingZipcode) + "</" + "BTZip" + ">";
        xml_data += "<" + "STName" + ">" + escapeXmlText(pcodeInput.mShippingName) + "</" + "STName" + ">";
        xml_data += "<" + "STAddr1" + ">" + escapeXmlText(pcodeInput.mShippingAddr1) + "</" + "STAddr1" + ">";
        xml_data += "<" + "STAddr2" + ">" + escapeXmlText(pcodeInput.mShippingAddr2) + "</" + "STAddr2" + ">";
        xml_data += "<" + "STCity" + ">" + escapeXmlText(pcodeInput.mShippingCity) + "</" + "STCity" + ">";
        xml_data += "<" + "STState" + ">" + escapeXmlText(pcodeInput.mShippingState) + "</" + "STState" + ">";
        xml_data += "<" + "STZip" + ">" + escapeXmlText(pcodeInput.mShippingZipcode) + "</" + "STZip" + ">";
        xml_data += "<" + "Comments" + ">" + escapeXmlText(pcodeInput.mComments) + "</" + "Comments" + ">";
        xml_data += "<" + "Username" + ">" + escapeXmlText(pcodeInput.mUsername) + "</" + "Username" + ">";
        xml_data += "<" + "Password" + ">" + escapeXmlText(pcodeInput.mPassword) + "</" + "Password" + ">";
        xml_data += "<" + "RTN" + ">" + escapeXmlText(pcodeInput.mRTN) + "</" + "RTN" + ">";
        xml_data += "<" + "BankAcctNum" + ">" + escapeXmlText(pcodeInput.mBankAccountNumber) + "</" + "BankAcctNum" + ">";
        xml_data += "<" + "BankName" + ">" + escapeXmlText(pcodeInput.mBankName) + "</" + "BankName" + ">";
        xml_data += "<" + "AuthValue1" + ">" + escapeXmlText(pcodeInput.mAuthValue1) + "</" + "AuthValue1" + ">";
        xml_data += "<" + "AuthValue2" + ">" + escapeXmlText(pcodeInput.mAuthValue2) + "</" + "AuthValue2" + ">";
        xml_data += "<" + "AuthValue3" + ">" + escapeXmlText(pcodeInput.mAuthValue3) + "</" + "AuthValue3" + ">";

        xml_data += "</" + METHOD_MAGENSA_GETPCODE + "_Input>";
        xml_data += "</" + METHOD_MAGENSA_GETPCODE + ">";
        xml_data += "</" + SOAP_BODY + ">";
        xml_data += "</" + SOAP_ENVELOPE + ">";

        String result = "OK";

        try
        {
            result = ExecuteWebService(xml_data, mServiceURL, SOAP_ACTION_MAGENSA_GETPCODE10, "text/xml");

            if (!result.startsWith("Error:"))
            {
                SetGetPCodeOutput(result, pcodeOutput);
                result = "OK";
            }
        }
        catch (Exception e)
        {
            pcodeOutput.mServiceError = 1;

            if (e.getMessage() != null)
            {
                result = "Error: GetPCode (" + e.getMessage() + ")";
            }
        }
        return result;
    }

    /**
     * Reads the GetPCode10Result fields; unlike most parsers here, it prints parse failures as a
     * stack trace before leaving the fields as they were.
     */
    private void SetGetPCodeOutput(String xml, GetPCodeOutputData output)
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.parse(new InputSource(new StringReader(xml)));
            doc.getDocumentElement().normalize();

            output.mStatusCode = GetXMLDataFromDoc(doc, "GetPCode10Result", "StatusCode");
            output.mStatusMsg = GetXMLDataFromDoc(doc, "GetPCode10Result", "StatusMsg");
            output.mPCode = GetXMLDataFromDoc(doc, "GetPCode10Result", "PCode");
            output.mScore = GetXMLDataFromDoc(doc, "GetPCode10Result", "Score");
            output.mMagnePrintDays = GetXMLDataFromDoc(doc, "GetPCode10Result", "MPDays");
            output.mMagnePrintCount = GetXMLDataFromDoc(doc, "GetPCode10Result", "MPCount");
            output.mMagnePrintRegBy = GetXMLDataFromDoc(doc, "GetPCode10Result", "MPRegBy");
            output.mMagensaID = GetXMLDataFromDoc(doc, "GetPCode10Result", "MagensaID");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void SetProcessMEOutput10(String xml, ProcessMEOutputData output)
    {
        // Selects ProcessME10Result as the result element for the shared parser.
        SetProcessMEOutput(xml, output, METHOD_MAGENSA_PROCESSME10);
    }

    private void SetProcessMEOutput11(String xml, ProcessMEOutputData output)
    {
        // Selects ProcessME11Result as the result element for the shared parser.
        SetProcessMEOutput(xml, output, METHOD_MAGENSA_PROCESSME11);
    }

    private void SetProcessMEOutput(String xml, ProcessMEOutputData output, String methodName)
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.parse(new InputSource(new StringReader(xml)));
            doc.getDocumentElement().normalize();

            // resultTag is the method name plus Result, for example ProcessME11Result, so one
            // parser serves both ProcessME versions.
            String resultTag = methodName + "Result";

            output.mTransactionID = GetXMLDataFromDoc(doc, resultTag, "TransactionID");
            output.mTransactionStatus = GetXMLDataFromDoc(doc, resultTag, "TransactionStatus");
            output.mTransactionMsg = GetXMLDataFromDoc(doc, resultTag, "TransactionMsg");

            // Fault response
            output.mTransactionFaultCode = GetXMLDataFromDoc(doc, "soap:Fault", "faultcode");
            // This parser reads the fault from soap:Fault, whereas the ProcessDATA10 and
            // ProcessEMVSRED parsers look for s:Fault; each prefix has to match its reply exactly.
            output.mTransactionFaultString = GetXMLDataFromDoc(doc, "soap:Fault", "faultstring");

            output.mAuthCode = GetXMLDataFromDoc(doc, resultTag, "AuthCode");
            output.mCVVMatch = GetXMLDataFromDoc(doc, resultTag, "CVVMatch");
            output.mAVSMatch = GetXMLDataFromDoc(doc, resultTag, "AVSMatch");
            output.mStatusCode = GetXMLDataFromDoc(doc, resultTag, "StatusCode");
            output.mStatusMsg = GetXMLDataFromDoc(doc, resultTag, "StatusMsg");
            output.mCardID = GetXMLDataFromDoc(doc, resultTag, "CardID");
            output.mMagnePrintScore = GetXMLDataFromDoc(doc, resultTag, "MPScore");
            output.mMagnePrintAge = GetXMLDataFromDoc(doc, resultTag, "MPAge");
            output.mMagnePrintCount = GetXMLDataFromDoc(doc, resultTag, "MPCount");
            output.mMagnePrintRegBy = GetXMLDataFromDoc(doc, resultTag, "MPRegisteredBy");
            output.mLast4PAN = GetXMLDataFromDoc(doc, resultTag, "PANLast4");
            output.mCHName = GetXMLDataFromDoc(doc, resultTag, "CHName");
            output.mCardExpDate = GetXMLDataFromDoc(doc, resultTag, "CardExpDt");
            output.mPartialAuthIndicator = GetXMLDataFromDoc(doc, resultTag, "PartialAuthIndicator");
            output.mAuthAmount = GetXMLDataFromDoc(doc, resultTag, "AuthAmount");
            output.mOriginalAmount = GetXMLDataFromDoc(doc, resultTag, "OriginalAmount");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public String ProcessME(String hostID, String hostPWD, ProcessMEInputData processInfo, ProcessMEOutputData processOutput)
    {
        // Encrypted data is processed with ProcessME11, separate encrypted tracks with ProcessME10
        if (processInfo.mEncData != null && !processInfo.mEncData.isEmpty())
        {
            return ProcessME11(hostID, hostPWD, processInfo, processOutput);
        }

        // A null or empty mEncData, including the null that a fresh ProcessMEInputData carries,
        // selects ProcessME10.
        return ProcessME10(hostID, hostPWD, processInfo, processOutput);
    }

    public String ProcessME10(String hostID, String hostPWD, ProcessMEInputData processInfo, ProcessMEOutputData processOutput)
    {
        String xml_data = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        xml_data += "<" + SOAP_ENVELOPE + " " + SOAP_ENVELOPE_XMLNS_XSI + "=\"" + SOAP_ENVELOPE_XMLNS_XSI_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_XSD + "=\"" + SOAP_ENVELOPE_XMLNS_XSD_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_SOAP + "=\"" + SOAP_ENVELOPE_XMLNS_SOAP_VALUE + "\">";

        xml_data += "<" + SOAP_BODY + ">";
        xml_data += "<" + METHOD_MAGENSA_PROCESSME10 + " xmlns=\"" + URL_MAGENSA_HTTP + "\">";

        xml_data += "<" + METHOD_MAGENSA_PROCESSME10 + "_Input>";

        // Sends the three encrypted tracks, the encrypted MP data and the KSN with sale and
        // customer details as a ProcessME10 request; the encrypted data block field is not part of
        // this request.
        xml_data += "<" + "TransactionType" + ">" + escapeXmlText(processInfo.mTransactionType) + "</" + "TransactionType" + ">";
        xml_data += "<" + "HostID" + ">" + escapeXmlText(hostID) + "</" + "HostID" + ">";
        xml_data += "<" + "HostPW" + ">" + escapeXmlText(hostPWD) + "</" + "HostPW" + ">";
        xml_data += "<" + "MerchantID" + ">" + escapeXmlText(processInfo.mMerchantID) + "</" + "MerchantID" + ">";
        xml_data += "<" + "MerchantPW" + ">" + escapeXmlText(processInfo.mMerchantPWD) + "</" + "MerchantPW" + ">";
        xml_data += "<" + "EncryptedTrack1" + ">" + escapeXmlText(processInfo.mEncTrack1) + "</" + "EncryptedTrack1" + ">";
        xml_data += "<" + "EncryptedTrack2" + ">" + escapeXmlText(processInfo.mEncTrack2) + "</" + "EncryptedTrack2" + ">";
        xml_data += "<" + "EncryptedTrack3" + ">" + escapeXmlText(processInfo.mEncTrack3) + "</" + "EncryptedTrack3" + ">";
        xml_data += "<" + "EncryptedMP" + ">" + escapeXmlText(processInfo.mEncMagnePrint) + "</" + "EncryptedMP" + ">";
        xml_data += "<" + "KSN" + ">" + escapeXmlText(processInfo.mKSN) + "</" + "KSN" + ">";
        xml_data += "<" + "CHName" + ">" + escapeXmlText(processInfo.mCHName) + "</" + "CHName" + ">";
        xml_data += "<" + "Amt" + ">" + escapeXmlText(processInfo.mAmount) + "</" + "Amt" + ">";
        xml_data += "<" + "TaxAmt" + ">" + escapeXmlText(processInfo.mTaxAmount) + "</" + "TaxAmt" + ">";
        xml_data += "<" + "PurchaseOrder" + ">" + escapeXmlText(processInfo.mPurchaseOrder) + "</" + "PurchaseOrder" + ">";
        xml_data += "<" + "InvoiceNumber" + ">" + escapeXmlText(processInfo.mInvoiceNumber) + "</" + "InvoiceNumber" + ">";
        xml_data += "<" + "ZIP" + ">" + escapeXmlText(processInfo.mCHZipcode) + "</" + "ZIP" + ">";
        xml_data += "<" + "AuthCode" + ">" + escapeXmlText(processInfo.mAuthCode) + "</" + "AuthCode" + ">";
        xml_data += "<" + "Email" + ">" + escapeXmlText(processInfo.mEmail) + "</" + "Email" + ">";
        xml_data += "<" + "Phone" + ">" + escapeXmlText(processInfo.mPhone) + "</" + "Phone" + ">";
        xml_data += "<" + "SubTotal" + ">" + escapeXmlText(processInfo.mSubTotal) + "</" + "SubTotal" + ">";
        xml_data += "<" + "TaxPct" + ">" + escapeXmlText(processInfo.mTaxPct) + "</" + "TaxPct" + ">";
        xml_data += "<" + "TipAmt" + ">" + escapeXmlText(processInfo.mTipAmount) + "</" + "TipAmt" + ">";
        xml_data += "<" + "TipPct" + ">" + escapeXmlText(processInfo.mTipPct) + "</" + "TipPct" + ">";
        xml_data += "<" + "FirstName" + ">" + escapeXmlText(processInfo.mFirstName) + "</" + "FirstName" + ">";
        xml_data += "<" + "LastName" + ">" + escapeXmlText(processInfo.mLastName) + "</" + "LastName" + ">";
        xml_data += "<" + "CustomerAddress1" + ">" + escapeXmlText(processInfo.mCustAddress1) + "</" + "CustomerAddress1" + ">";
        xml_data += "<" + "CustomerAddress2" + ">" + escapeXmlText(processInfo.mCustAddress2) + "</" + "CustomerAddress2" + ">";
        xml_data += "<" + "CustomerCity" + ">" + escapeXmlText(processInfo.mCustCity) + "</" + "CustomerCity" + ">";
        xml_data += "<" + "CustomerState" + ">" + escapeXmlText(processInfo.mCustState) + "</" + "CustomerState" + ">";
        xml_data += "<" + "CustomerZip" + ">" + escapeXmlText(processInfo.mCustZip) + "</" + "CustomerZip" + ">";
        xml_data += "<" + "Comments" + ">" + escapeXmlText(processInfo.mComments) + "</" + "Comments" + ">";
        xml_data += "<" + "TerminalName" + ">" + escapeXmlText(processInfo.mTerminalName) + "</" + "TerminalName" + ">";
        xml_data += "<" + "DeviceSN" + ">" + escapeXmlText(processInfo.mDeviceSN) + "</" + "DeviceSN" + ">";

        xml_data += "</" + METHOD_MAGENSA_PROCESSME10 + "_Input>";
        xml_data += "</" + METHOD_MAGENSA_PROCESSME10 + ">";
        xml_data += "</" + SOAP_BODY + ">";
        xml_data += "</" + SOAP_ENVELOPE + ">";

        String result = "OK";

        try
        {
            result = ExecuteWebService(xml_data, mServiceURL, SOAP_ACTION_MAGENSA_PROCESSME10, "text/xml");

            if (!result.startsWith("Error:"))
            {
                // Parsed as long as the helper did not return an "Error:" string; unlike
                // ProcessME11, this path does not single out SOAP faults, although the parser
                // still fills the fault fields.
                SetProcessMEOutput10(result, processOutput);
                result = "OK";
            }
        }
        catch (Exception e)
        {
            // Marks the exception path; as elsewhere, only exceptions raised outside
            // ExecuteWebService reach it.
            processOutput.mServiceError = 1;

            if (e.getMessage() != null)
            {
                result = "Error: ProcessME (" + e.getMessage() + ")";
            }
        }
        return result;
    }

    public String ProcessME11(String hostID, String hostPWD, ProcessMEInputData processInfo, ProcessMEOutputData processOutput)
    {
        String result = "OK";

        String xml_data = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        xml_data += "<" + SOAP_ENVELOPE + " " + SOAP_ENVELOPE_XMLNS_XSI + "=\"" + SOAP_ENVELOPE_XMLNS_XSI_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_XSD + "=\"" + SOAP_ENVELOPE_XMLNS_XSD_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_SOAP + "=\"" + SOAP_ENVELOPE_XMLNS_SOAP_VALUE + "\">";

        xml_data += "<" + SOAP_BODY + ">";
        xml_data += "<" + METHOD_MAGENSA_PROCESSME11 + " xmlns=\"" + URL_MAGENSA_HTTP + "\">";

        xml_data += "<" + METHOD_MAGENSA_PROCESSME11 + "_Input>";

        xml_data += "<" + "TransactionType" + ">" + escapeXmlText(processInfo.mTransactionType) + "</" + "TransactionType" + ">";
        xml_data += "<" + "HostID" + ">" + escapeXmlText(hostID) + "</" + "HostID" + ">";
        xml_data += "<" + "HostPW" + ">" + escapeXmlText(hostPWD) + "</" + "HostPW" + ">";
        xml_data += "<" + "MerchantID" + ">" + escapeXmlText(processInfo.mMerchantID) + "</" + "MerchantID" + ">";
        xml_data += "<" + "MerchantPW" + ">" + escapeXmlText(processInfo.mMerchantPWD) + "</" + "MerchantPW" + ">";
        xml_data += "<" + "EncryptedData" + ">" + escapeXmlText(processInfo.mEncData) + "</" + "EncryptedData" + ">";
        xml_data += "<" + "KSN" + ">" + escapeXmlText(processInfo.mKSN) + "</" + "KSN" + ">";
        // KeyVariant is always Data in this request.
        xml_data += "<KeyVariant>Data</KeyVariant>";
        xml_data += "<" + "NumberOfPaddedBytes" + ">" + escapeXmlText(processInfo.mNumberOfPaddedBytes) + "</" + "NumberOfPaddedBytes" + ">";
        xml_data += "<" + "DeviceSN" + ">" + escapeXmlText(processInfo.mDeviceSN) + "</" + "DeviceSN" + ">";
        xml_data += "<" + "CHName" + ">" + escapeXmlText(processInfo.mCHName) + "</" + "CHName" + ">";
        // mCardExpDt is not reset by InitializeData, so unless the caller sets it this element
        // carries the text null.
        xml_data += "<" + "CardExpDt" + ">" + escapeXmlText(processInfo.mCardExpDt) + "</" + "CardExpDt" + ">";
        xml_data += "<" + "Amt" + ">" + escapeXmlText(processInfo.mAmount) + "</" + "Amt" + ">";
        xml_data += "<" + "TaxAmt" + ">" + escapeXmlText(processInfo.mTaxAmount) + "</" + "TaxAmt" + ">";
        xml_data += "<" + "PurchaseOrder" + ">" + escapeXmlText(processInfo.mPurchaseOrder) + "</" + "PurchaseOrder" + ">";
        xml_data += "<" + "InvoiceNumber" + ">" + escapeXmlText(processInfo.mInvoiceNumber) + "</" + "InvoiceNumber" + ">";
        xml_data += "<" + "ZIP" + ">" + escapeXmlText(processInfo.mCHZipcode) + "</" + "ZIP" + ">";
        xml_data += "<" + "AuthCode" + ">" + escapeXmlText(processInfo.mAuthCode) + "</" + "AuthCode" + ">";
        xml_data += "<" + "Email" + ">" + escapeXmlText(processInfo.mEmail) + "</" + "Email" + ">";
        xml_data += "<" + "Phone" + ">" + escapeXmlText(processInfo.mPhone) + "</" + "Phone" + ">";
        xml_data += "<" + "SubTotal" + ">" + escapeXmlText(processInfo.mSubTotal) + "</" + "SubTotal" + ">";
        xml_data += "<" + "TaxPct" + ">" + escapeXmlText(processInfo.mTaxPct) + "</" + "TaxPct" + ">";
        xml_data += "<" + "TipAmt" + ">" + escapeXmlText(processInfo.mTipAmount) + "</" + "TipAmt" + ">";
        xml_data += "<" + "TipPct" + ">" + escapeXmlText(processInfo.mTipPct) + "</" + "TipPct" + ">";
        xml_data += "<" + "FirstName" + ">" + escapeXmlText(processInfo.mFirstName) + "</" + "FirstName" + ">";
        xml_data += "<" + "LastName" + ">" + escapeXmlText(processInfo.mLastName) + "</" + "LastName" + ">";
        xml_data += "<" + "CustomerAddress1" + ">" + escapeXmlText(processInfo.mCustAddress1) + "</" + "CustomerAddress1" + ">";
        xml_data += "<" + "CustomerAddress2" + ">" + escapeXmlText(processInfo.mCustAddress2) + "</" + "CustomerAddress2" + ">";
        xml_data += "<" + "CustomerCity" + ">" + escapeXmlText(processInfo.mCustCity) + "</" + "CustomerCity" + ">";
        xml_data += "<" + "CustomerState" + ">" + escapeXmlText(processInfo.mCustState) + "</" + "CustomerState" + ">";
        xml_data += "<" + "CustomerZip" + ">" + escapeXmlText(processInfo.mCustZip) + "</" + "CustomerZip" + ">";
        xml_data += "<" + "Comments" + ">" + escapeXmlText(processInfo.mComments) + "</" + "Comments" + ">";
        xml_data += "<" + "TerminalName" + ">" + escapeXmlText(processInfo.mTerminalName) + "</" + "TerminalName" + ">";

        xml_data += "</" + METHOD_MAGENSA_PROCESSME11 + "_Input>";
        xml_data += "</" + METHOD_MAGENSA_PROCESSME11 + ">";
        xml_data += "</" + SOAP_BODY + ">";
        xml_data += "</" + SOAP_ENVELOPE + ">";

        try
        {
            result = ExecuteWebService(xml_data, mServiceURL, SOAP_ACTION_MAGENSA_PROCESSME11, "text/xml");

            // Uses the same fault split as ProcessDATA10: an "Error:" string passes through, a
            // fault returns just its code, and anything else is parsed and reported as OK.
            if (!result.startsWith("Error:") && !result.toLowerCase().contains("<faultcode>"))
            {
                SetProcessMEOutput11(result, processOutput);
                result = "OK";
            }
            else if (result.toLowerCase().contains("<faultcode>"))
            {
                // Return the fault code as the result
                int start = result.indexOf("<faultcode>");
                int end = result.indexOf("</faultcode>");
                String response = result;
                // start+11 skips the 11-character opening tag, so for
                // <faultcode>s:Server</faultcode> the caller receives s:Server.
                result = result.substring(start + 11, end);

                // The full reply is parsed so the fault string reaches mTransactionFaultString.
                SetProcessMEOutput11(response, processOutput);
            }
        }
        catch (Exception e)
        {
            processOutput.mServiceError = 1;

            if (e.getMessage() != null)
            {
                result = "Error: ProcessME (" + e.getMessage() + ")";
            }
        }
        return result;
    }

    public String GetImage(String hostID, String hostPWD, GetImageInputData imageInput, GetImageOutputData imageOutput)
    {
        String xml_data = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        xml_data += "<" + SOAP_ENVELOPE + " " + SOAP_ENVELOPE_XMLNS_XSI + "=\"" + SOAP_ENVELOPE_XMLNS_XSI_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_XSD + "=\"" + SOAP_ENVELOPE_XMLNS_XSD_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_SOAP + "=\"" + SOAP_ENVELOPE_XMLNS_SOAP_VALUE + "\">";

        xml_data += "<" + SOAP_BODY + ">";
        xml_data += "<" + METHOD_MAGENSA_GETIMAGE + " xmlns=\"" + URL_MAGENSA_HTTP + "\">";

        xml_data += "<" + METHOD_MAGENSA_GETIMAGE + "_Input>";

        xml_data += "<" + "HostID" + ">" + escapeXmlText(hostID) + "</" + "HostID" + ">";
        xml_data += "<" + "HostPW" + ">" + escapeXmlText(hostPWD) + "</" + "HostPW" + ">";
        xml_data += "<" + "MerchantID" + ">" + escapeXmlText(imageInput.mMerchantID) + "</" + "MerchantID" + ">";
        xml_data += "<" + "MerchantPW" + ">" + escapeXmlText(imageInput.mMerchantPWD) + "</" + "MerchantPW" + ">";
        // Sends merchant credentials and the image name; the reply's ImageData text is stored as
        // received.
        xml_data += "<" + "ImageName" + ">" + escapeXmlText(imageInput.mImageName) + "</" + "ImageName" + ">";

        xml_data += "</" + METHOD_MAGENSA_GETIMAGE + "_Input>";
        xml_data += "</" + METHOD_MAGENSA_GETIMAGE + ">";
        xml_data += "</" + SOAP_BODY + ">";
        xml_data += "</" + SOAP_ENVELOPE + ">";

        String result = "OK";

        try
        {
            result = ExecuteWebService(xml_data, mServiceURL, SOAP_ACTION_MAGENSA_GETIMAGE10, "text/xml");

            if (!result.startsWith("Error:"))
            {
                SetGetImageOutput(result, imageOutput);
                result = "OK";
            }
        }
        catch (Exception e)
        {
            if (e.getMessage() != null)
            {
                result = "Error: GetImage (" + e.getMessage() + ")";
            }
        }
        return result;
    }

    private void SetGetImageOutput(String xml, GetImageOutputData output)
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.parse(new InputSource(new StringReader(xml)));
            doc.getDocumentElement().normalize();

            output.mStatusCode = GetXMLDataFromDoc(doc, "GetImage10Result", "StatusCode");
            output.mStatusMsg = GetXMLDataFromDoc(doc, "GetImage10Result", "StatusMsg");
            output.mImageData = GetXMLDataFromDoc(doc, "GetImage10Result", "ImageData");
        }
        catch (Exception e)
        {

        }
    }

    public String AssociateEmail2TranID(String hostID, String hostPWD, AssociateEmail2TranIDInputData associateInput, AssociateEmail2TranIDOutputData associateOutput)
    {
        String xml_data = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        xml_data += "<" + SOAP_ENVELOPE + " " + SOAP_ENVELOPE_XMLNS_XSI + "=\"" + SOAP_ENVELOPE_XMLNS_XSI_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_XSD + "=\"" + SOAP_ENVELOPE_XMLNS_XSD_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_SOAP + "=\"" + SOAP_ENVELOPE_XMLNS_SOAP_VALUE + "\">";

        xml_data += "<" + SOAP_BODY + ">";
        xml_data += "<" + METHOD_MAGENSA_ASSOCIATEEMAIL2TRANID + " xmlns=\"" + URL_MAGENSA_HTTP + "\">";

        xml_data += "<" + METHOD_MAGENSA_ASSOCIATEEMAIL2TRANID + "_Input>";

        xml_data += "<" + "HostID" + ">" + escapeXmlText(hostID) + "</" + "HostID" + ">";
        xml_data += "<" + "HostPW" + ">" + escapeXmlText(hostPWD) + "</" + "HostPW" + ">";
        xml_data += "<" + "MerchantID" + ">" + escapeXmlText(associateInput.mMerchantID) + "</" + "MerchantID" + ">";
        xml_data += "<" + "MerchantPW" + ">" + escapeXmlText(associateInput.mMerchantPWD) + "</" + "MerchantPW" + ">";
        xml_data += "<" + "TransactionID" + ">" + escapeXmlText(associateInput.mTransactionID) + "</" + "TransactionID" + ">";
        // mToEmailInfo is escaped and sent as one element, so any list format inside it is left to
        // the service.
        xml_data += "<" + "ToEmailInfo" + ">" + escapeXmlText(associateInput.mToEmailInfo) + "</" + "ToEmailInfo" + ">";

        xml_data += "</" + METHOD_MAGENSA_ASSOCIATEEMAIL2TRANID + "_Input>";
        xml_data += "</" + METHOD_MAGENSA_ASSOCIATEEMAIL2TRANID + ">";
        xml_data += "</" + SOAP_BODY + ">";
        xml_data += "</" + SOAP_ENVELOPE + ">";

        String result = "OK";

        try
        {
            result = ExecuteWebService(xml_data, mServiceURL, SOAP_ACTION_MAGENSA_ASSOCIATEEMAIL2TRANID10, "text/xml");

            if (!result.startsWith("Error:"))
            {
                SetAssociateEmail2TranIDOutput(result, associateOutput);
                result = "OK";
            }
        }
        catch (Exception e)
        {
            if (e.getMessage() != null)
            {
                result = "Error: GetImage (" + e.getMessage() + ")";
            }
        }
        return result;
    }

    private void SetAssociateEmail2TranIDOutput(String xml, AssociateEmail2TranIDOutputData output)
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.parse(new InputSource(new StringReader(xml)));
            doc.getDocumentElement().normalize();

            output.mStatusCode = GetXMLDataFromDoc(doc, "AssociateEmail2TranID10Result", "StatusCode");
            output.mStatusMsg = GetXMLDataFromDoc(doc, "AssociateEmail2TranID10Result", "StatusMsg");
        }
        catch (Exception e)
        {

        }
    }

    public String GetReceipt(String hostID, String hostPWD, GetReceiptInputData receiptInput, GetReceiptOutputData receiptOutput)
    {
        String xml_data = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        xml_data += "<" + SOAP_ENVELOPE + " " + SOAP_ENVELOPE_XMLNS_XSI + "=\"" + SOAP_ENVELOPE_XMLNS_XSI_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_XSD + "=\"" + SOAP_ENVELOPE_XMLNS_XSD_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_SOAP + "=\"" + SOAP_ENVELOPE_XMLNS_SOAP_VALUE + "\">";

        xml_data += "<" + SOAP_BODY + ">";
        xml_data += "<" + METHOD_MAGENSA_GETRECEIPT + " xmlns=\"" + URL_MAGENSA_HTTP + "\">";

        xml_data += "<" + METHOD_MAGENSA_GETRECEIPT + "_Input>";

        xml_data += "<" + "HostID" + ">" + escapeXmlText(hostID) + "</" + "HostID" + ">";
        xml_data += "<" + "HostPW" + ">" + escapeXmlText(hostPWD) + "</" + "HostPW" + ">";
        xml_data += "<" + "MerchantID" + ">" + escapeXmlText(receiptInput.mMerchantID) + "</" + "MerchantID" + ">";
        xml_data += "<" + "MerchantPW" + ">" + escapeXmlText(receiptInput.mMerchantPWD) + "</" + "MerchantPW" + ">";

        // The request holds only host and merchant credentials; the reply supplies the receipt
        // version, logo, header and footer.
        xml_data += "</" + METHOD_MAGENSA_GETRECEIPT + "_Input>";
        xml_data += "</" + METHOD_MAGENSA_GETRECEIPT + ">";
        xml_data += "</" + SOAP_BODY + ">";
        xml_data += "</" + SOAP_ENVELOPE + ">";

        String result = "OK";

        try
        {
            result = ExecuteWebService(xml_data, mServiceURL, SOAP_ACTION_MAGENSA_GETRECEIPT10, "text/xml");

            if (!result.startsWith("Error:"))
            {
                SetGetReceiptOutput(result, receiptOutput);
                result = "OK";
            }
        }
        catch (Exception e)
        {
            if (e.getMessage() != null)
            {
                result = "Error: GetReceipt (" + e.getMessage() + ")";
            }
        }
        return result;
    }

    private void SetGetReceiptOutput(String xml, GetReceiptOutputData output)
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.parse(new InputSource(new StringReader(xml)));
            doc.getDocumentElement().normalize();

            output.mStatusCode = GetXMLDataFromDoc(doc, "GetReceipt10Result", "StatusCode");
            output.mStatusMsg = GetXMLDataFromDoc(doc, "GetReceipt10Result", "StatusMsg");
            output.mVersion = GetXMLDataFromDoc(doc, "GetReceipt10Result", "Version");
            output.mLogoData = GetXMLDataFromDoc(doc, "GetReceipt10Result", "LogoData");
            output.mHeaderData = GetXMLDataFromDoc(doc, "GetReceipt10Result", "HeaderData");
            output.mFooterData = GetXMLDataFromDoc(doc, "GetReceipt10Result", "FooterData");
        }
        catch (Exception e)
        {

        }
    }

    protected String getKVPString(String key, String value)
    {
        String kvpString = "";

        // Returns one ReceiptKVP element with an escaped key and value, or an empty string when
        // both are empty. Every key GetTransactionReceipt passes is a non-empty label, so each
        // call there writes a pair even when its value is empty.
        if (!key.isEmpty() || !value.isEmpty())
        {
            kvpString += "<ReceiptKVP>";
            kvpString += "<Key>" + escapeXmlText(key) + "</Key>";
            kvpString += "<Value>" + escapeXmlText(value) + "</Value>";
            kvpString += "</ReceiptKVP>";
        }

        return kvpString;
    }

    public String GetTransactionReceipt(String hostID, String hostPWD, GetTransactionReceiptInputData receiptInput, GetTransactionReceiptOutputData receiptOutput)
    {
        String xml_data = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        xml_data += "<" + SOAP_ENVELOPE + " " + SOAP_ENVELOPE_XMLNS_XSI + "=\"" + SOAP_ENVELOPE_XMLNS_XSI_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_XSD + "=\"" + SOAP_ENVELOPE_XMLNS_XSD_VALUE + "\" " + SOAP_ENVELOPE_XMLNS_SOAP + "=\"" + SOAP_ENVELOPE_XMLNS_SOAP_VALUE + "\">";

        xml_data += "<" + SOAP_BODY + ">";
        xml_data += "<" + METHOD_MAGENSA_GETTRANSACTIONRECEIPT + " xmlns=\"" + URL_MAGENSA_HTTP + "\">";

        xml_data += "<" + METHOD_MAGENSA_GETTRANSACTIONRECEIPT + "_Input>";

        xml_data += "<" + "HostID" + ">" + escapeXmlText(hostID) + "</" + "HostID" + ">";
        xml_data += "<" + "HostPW" + ">" + escapeXmlText(hostPWD) + "</" + "HostPW" + ">";
        xml_data += "<" + "MerchantID" + ">" + escapeXmlText(receiptInput.mMerchantID) + "</" + "MerchantID" + ">";
        xml_data += "<" + "MerchantPW" + ">" + escapeXmlText(receiptInput.mMerchantPW) + "</" + "MerchantPW" + ">";
        xml_data += "<" + "TransactionID" + ">" + escapeXmlText(receiptInput.mTransactionID) + "</" + "TransactionID" + ">";
        xml_data += "<" + "TransactionType" + ">" + escapeXmlText(receiptInput.mTransactionType) + "</" + "TransactionType" + ">";

        // The element is added only when mFallback is true, so a false flag sends nothing rather
        // than the value false.
        if (receiptInput.mFallback)
        {
            xml_data += "<IsSwipeFallback>true</IsSwipeFallback>";
        }

        xml_data += "<" + "SignatureAsBase64String" + ">" + escapeXmlText(receiptInput.mSignatureAsBase64String) + "</" + "SignatureAsBase64String" + ">";
        xml_data += "<" + "Latitude" + ">" + escapeXmlText(receiptInput.mLatitude) + "</" + "Latitude" + ">";
        xml_data += "<" + "Longitude" + ">" + escapeXmlText(receiptInput.mLongitude) + "</" + "Longitude" + ">";

        // AdditionalTransactionItems is always sent. It holds EMV pairs only when
        // Transaction.getTransactionTypeFromString maps the type to SALE and
        // PaymentInfoHelper.getPaymentMethod maps the method to CHIP or CONTACTLESS; otherwise it
        // stays empty.
        xml_data += "<AdditionalTransactionItems>";

        // EMV details are added only for chip and contactless sales
        if (Transaction.getTransactionTypeFromString(receiptInput.mTransactionType) == TransactionType.SALE
                && (PaymentInfoHelper.getPaymentMethod(receiptInput.mPaymentMethod) == PaymentMethod.CHIP
                || PaymentInfoHelper.getPaymentMethod(receiptInput.mPaymentMethod) == PaymentMethod.CONTACTLESS))
        {
            // The card type label is derived from the AID through PaymentInfoHelper rather than
            // taken from mCardType.
            xml_data += getKVPString("Card Type:", PaymentInfoHelper.getAIDCardBrandString(PaymentInfoHelper.getCardPaymentBrandFromAID(receiptInput.mAID)));
            xml_data += getKVPString("Card Entry Method:", receiptInput.mPaymentMethod);
            xml_data += getKVPString("AID:", receiptInput.mAID);
            xml_data += getKVPString("IAD:", receiptInput.mIAD);
            xml_data += getKVPString("Application Preferred Name:", receiptInput.mApplicationPreferredName);
            xml_data += getKVPString("Application Label:", receiptInput.mApplicationLabel);
            // Authorization Mode is the fixed label Issuer.
            xml_data += getKVPString("Authorization Mode:", "Issuer");
            xml_data += getKVPString("TVR:", receiptInput.mTVR);
            xml_data += getKVPString("TSI:", receiptInput.mTSI);
        }

        xml_data += "</AdditionalTransactionItems>";

        xml_data += "</" + METHOD_MAGENSA_GETTRANSACTIONRECEIPT + "_Input>";
        xml_data += "</" + METHOD_MAGENSA_GETTRANSACTIONRECEIPT + ">";
        xml_data += "</" + SOAP_BODY + ">";
        xml_data += "</" + SOAP_ENVELOPE + ">";

        String result = "OK";

        try
        {
            result = ExecuteWebService(xml_data, mServiceURL, SOAP_ACTION_MAGENSA_GETTRANSACTIONRECEIPT10, "text/xml");

            if (!result.startsWith("Error:"))
            {
                SetGetTransactionReceiptOutput(result, receiptOutput);
                result = "OK";
            }
        }
        catch (Exception e)
        {
            if (e.getMessage() != null)
            {
                result = "Error: GetReceipt (" + e.getMessage() + ")";
            }
        }
        return result;
    }

    private void SetGetTransactionReceiptOutput(String xml, GetTransactionReceiptOutputData output)
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.parse(new InputSource(new StringReader(xml)));
            doc.getDocumentElement().normalize();

            // Reads the status, receipt URL and email settings from GetTransactionReceipt10Result;
            // parse failures print a stack trace.
            output.mStatusCode = GetXMLDataFromDoc(doc, "GetTransactionReceipt10Result", "StatusCode");
            output.mStatusMsg = GetXMLDataFromDoc(doc, "GetTransactionReceipt10Result", "StatusMsg");
            output.mReceiptURL = GetXMLDataFromDoc(doc, "GetTransactionReceipt10Result", "ReceiptURL");
            output.mReceiptEmailCC = GetXMLDataFromDoc(doc, "GetTransactionReceipt10Result", "ReceiptEmailCC");
            output.mReceiptEmailBCC = GetXMLDataFromDoc(doc, "GetTransactionReceipt10Result", "ReceiptEmailBCC");
            output.mReceiptEmailMessage = GetXMLDataFromDoc(doc, "GetTransactionReceipt10Result", "ReceiptEmailMessage");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private String ExecuteWebServiceJSON(String service_url, String loginString, String postBody)
    {
        HttpEntity entity;
        String result;
        HttpPost httppost;
        HttpClient httpclient; 
        ClientConnectionManager connManager = null;
        
        try
        {                                   
                           
            // Posts a JSON body with optional Basic authentication and returns the response text.
            // Failures come back as a string starting with "Error:" instead of an exception.
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            
            // registers schemes for both http and https
            SchemeRegistry registry = new SchemeRegistry();
            // Plain HTTP is registered on port 80 and HTTPS on port 443, so the client can serve
            // URLs of either scheme.
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));

            // Only API level 19 uses a TLS12SocketFactory built over the device CA store; every
            // other level uses the library's default SSL socket factory.
            if (android.os.Build.VERSION.SDK_INT == 19)
            {
                KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
                // A KeyStore must be loaded before use; null arguments load the device CA store
                // without a file or password.
                keyStore.load(null, null);
                TLS12SocketFactory sf = new TLS12SocketFactory(keyStore);
                registry.register(new Scheme("https", sf, 443));

            } else {

                final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
                registry.register(new Scheme("https", sslSocketFactory, 443));
            }
                  
            // A new thread-safe connection manager is created for every call and shut down in the
            // finally block, so no connection outlives the request.
            final ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            connManager = ccm;
            httpclient = new DefaultHttpClient(ccm, params);
                      
            // Both the read timeout and the connect timeout use CONNECTION_TIMEOUT, one minute
            // each.
            HttpConnectionParams.setSoTimeout(httpclient.getParams(), CONNECTION_TIMEOUT);
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), CONNECTION_TIMEOUT);
            
            httppost = new HttpPost(service_url);
            
            httppost.setHeader(new BasicHeader("Content-Type", "application/json"));

            // Set basic authorization 

            if(loginString != null){
                byte[] credentials = loginString.getBytes();
                // The login string is Base64-encoded without line breaks; for example, user:pass
                // becomes the header value Basic dXNlcjpwYXNz. A null login string sends no
                // Authorization header.
                String value = "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP);
                httppost.setHeader(new BasicHeader("Authorization", value));            
            }

            // The HTTP status is not checked; any response with a body is returned as text for the
            // caller to interpret.
            httppost.setEntity(new StringEntity(postBody));
            HttpResponse response = httpclient.execute(httppost);
            entity = response.getEntity();
                                                       
            
            if (entity != null)
            {                               
               	// The body is read completely here, before the finally block shuts the connection
               	// manager down.
               	result = convertStreamToString(entity.getContent());                                         
            }
            else
            {
               	result = "Error: Execute Web Service JSON (Invalid Response Entity)";
            }
        }
        catch (Exception e)
        {           
            if (e.getMessage() != null)
            {
               	// Every exception becomes a returned string, and one with no message still yields
               	// the "Error:" prefix, so callers can test startsWith alone.
               	result = "Error: Execute Web Service (" + e.getMessage() + ")";
            }
            else
            {
               	result = "Error: ";
            }
        }
        finally
        {
            if (connManager != null)
            {
                connManager.shutdown();
            }
        }
        
        return result;    
    }

    private String ExecuteWebService(String postBody, String service_url, String serviceAction, String contentType)
    {
        // Posts a SOAP envelope with the given content type and SOAPAction header and returns the
        // response text, using the same client setup as ExecuteWebServiceJSON; failures come back
        // as strings starting with "Error:".
        ClientConnectionManager connManager = null;
        HttpEntity entity;
        String result;
        HttpPost httppost;
        HttpClient httpclient; 
        
        try
        {                                   
                           
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            
            // registers schemes for both http and https
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));

            if (android.os.Build.VERSION.SDK_INT == 19)
            {
                KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
                keyStore.load(null, null);
                TLS12SocketFactory sf = new TLS12SocketFactory(keyStore);
                registry.register(new Scheme("https", sf, 443));

            } else {

                final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
                registry.register(new Scheme("https", sslSocketFactory, 443));
            }
                  
            final ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            connManager = ccm;
            httpclient = new DefaultHttpClient(ccm, params);
                      
            HttpConnectionParams.setSoTimeout(httpclient.getParams(), CONNECTION_TIMEOUT);
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), CONNECTION_TIMEOUT);
                
            httppost = new HttpPost(service_url);
            
            // Every caller in this class passes text/xml; the SOAPAction header tells the service
            // which operation the envelope targets.
            httppost.setHeader(new BasicHeader("Content-Type", contentType));
            httppost.setHeader(new BasicHeader("SOAPAction", serviceAction));
                               
            // getBytes uses the platform default charset, which on Android is UTF-8, matching the
            // utf-8 declared at the top of the envelopes.
            ByteArrayEntity bae = new ByteArrayEntity(postBody.getBytes());
            httppost.setEntity(bae);           

            // The HTTP status code is not examined. Any response with a body, including a SOAP
            // fault, comes back as text, and each caller decides by searching for "<faultcode>" or
            // by parsing.
            HttpResponse response = httpclient.execute(httppost);
            entity = response.getEntity();
                                                       
            
            if (entity != null)
            {                               
               	// The response is drained into a string before the finally block shuts the
               	// connection manager down.
               	result = convertStreamToString(entity.getContent());                                         
            }
            else
            {
               	result = "Error: Execute Web Service (Invalid Response Entity)";
            }
        }
        catch (Exception e)
        {           
            if (e.getMessage() != null)
            {
               	// A message-less exception still yields the "Error:" prefix, which every caller
               	// tests before parsing.
               	result = "Error: Execute Web Service (" + e.getMessage() + ")";
            }
            else
            {
               	result = "Error: ";
            }
        }
        
        finally
        {
            // Shutting down the per-call manager releases its connections; connManager is still
            // null only when setup failed before the manager was created.
            if (connManager != null)
            {
                connManager.shutdown();
            }
        }
        
        return result;    
    }
    
    public String convertStreamToString(InputStream is) throws IOException 
    {
        // A null stream yields an empty string instead of an exception.
        if (is != null) 
        {
            StringBuilder sb = new StringBuilder();
            String line;

            try 
            {
                // The bytes are decoded as UTF-8 whatever charset the response headers declare.
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        is, "UTF-8"));
                
                while ((line = reader.readLine()) != null) 
                {
                    // readLine drops each line terminator and a newline is appended in its place,
                    // so CRLF replies come back with LF endings plus one trailing newline.
                    sb.append(line).append("\n");
                }                
            } 
            finally 
            {
                // The stream is closed even when reading fails; the IOException then propagates to
                // the caller.
                is.close();
            }
            
            return sb.toString();
             
        } 
        else 
        {
            return "";
        }
    }
    
    private String GetXMLDataFromDoc(Document xml_doc, String parent_type, String element_type)
    {
        String result = "";
        Element elem;
        
        try
        {
            // Looks up every element named parent_type and returns the text of the first
            // element_type found under one of them, or an empty string.
            NodeList nodes = xml_doc.getElementsByTagName(parent_type); 

            for (int i = 0;i < nodes.getLength();i++)
            {
                Node parent = nodes.item(i);
                
                if (parent.getNodeType() == Node.ELEMENT_NODE) 
                {
                    elem = (Element) parent;
                    // getElementsByTagName searches all descendants in document order, so a nested
                    // element with the same name deeper down can also match.
                    NodeList list = elem.getElementsByTagName(element_type);

                    // When this parent has no such element, item(0) is null and the next call
                    // throws; the catch then returns the empty result without trying later
                    // parents.
                    elem = (Element)list.item(0);
                    NodeList childnodes = elem.getChildNodes();
                            
                    // An element with no children, such as an empty AuthCode element, is skipped,
                    // and the search moves on to the next parent.
                    if (childnodes.getLength() > 0)
                    {
                        // Example: in
                        // <ProcessCS11Result><AuthCode>123</AuthCode></ProcessCS11Result>, the
                        // AuthCode element's first child is the text node 123, which is returned
                        // as it is.
                        return childnodes.item(0).getNodeValue();  
                    }
                }
            }
        }
        catch (Exception e)
        {

        }
        
        return result;
    }
    
    // NOTE:
    // The element types passed to this function are empty elements and the data we want to
    // extract is in a child node, so we look for two levels within the structure.
    private String GetXMLDataFromDoc2(Document xml_doc, String parent_type, String child_type, String grandchild_type)
    {
        String result = "";
        Element elem1;
        Element elem2;
        
        try
        {
            // Walks every parent element, every matching child inside it, and the first grandchild
            // of that child, taking the grandchild's first text.
            NodeList nodes = xml_doc.getElementsByTagName(parent_type); 
            
            for (int i = 0;i < nodes.getLength();i++)
            {
                Node parent = nodes.item(i);
                        
                if (parent.getNodeType() == Node.ELEMENT_NODE) 
                {
                    elem1 = (Element) parent;
            
                    NodeList list = elem1.getElementsByTagName(child_type);
                    
                    for (int k=0; k < list.getLength(); k++)
                    {
                        Node child = list.item(k);
                        
                        if (child.getNodeType() == Node.ELEMENT_NODE) 
                        {
                            elem1 = (Element) child;
                            
                            NodeList list2 = elem1.getElementsByTagName(grandchild_type);
                        
                            // A child without the grandchild element makes item(0) null and the
                            // next call throw; that ends the whole search and returns whatever
                            // result already holds.
                            elem2 = (Element)list2.item(0);
                            NodeList childnodes = elem2.getChildNodes();
                                
                            if (childnodes.getLength() > 0)
                            {
                                // Keep the first value of this parent; later parents may replace it
                                result = childnodes.item(0).getNodeValue();  
                                break;          
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {

        }
        
        return result;
    }

    /**
     * Returns the data of the element's first child if it is character data.
     * @param e
     * @return
     */
    public static String getCharacterDataFromElement(Element e) {
        Node child = e.getFirstChild();
        // Text, CDATA and comment nodes all implement CharacterData, so any of them as the first
        // child is returned; an element child or no child at all gives an empty string.
        if (child instanceof CharacterData) {
            CharacterData cd = (CharacterData) child;
            return cd.getData();
        }
        return "";
    }
}
