/*
 * Sends form-encoded HTTP POST requests and keeps the cookie and body of the last successful
 * answer. createDataPairs builds the parameter list from static Store fields, and http() posts any
 * such list, stores the Set-Cookie value and response bytes on status 200, and returns a status
 * code. Results are read afterwards through getCookies, getData and getErrorMessage. cancel()
 * works on the request object created by the latest http() call, so it has a target only once
 * http() has run.
 */
package cz.calnora;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;

/**
 * komunikace s internetem
 *
 */
public class Communication 
{
	private static final String TAG = "Communication";

	/**
	 * Value of the last Set-Cookie header from the last 200 response, or null if that response had
	 * none.
	 */
	private String cookies;
	/**
	 * Body bytes of the last 200 response; left unchanged by other statuses and by exceptions.
	 */
	private byte[] data;
	/**
	 * Text of the last exception caught in http(); a later successful call does not clear it.
	 */
	private String errorMessage = "";
	
    private HttpClient httpclient;
    /**
     * Kept in a field so cancel() can abort the request that http() is executing; each http() call
     * replaces it.
     */
    private HttpPost   httppost;

	/**
	 * vraci HTTP cookies
	 */
	public String getCookies() 
	{
		return cookies;
	}

	/**
	 * vraci prijatá data
	 */
	public byte[] getData() 
	{
		return data;
	}
	
	
	/**
	 * vraci informaci, zda v zarizeni je/neni dostupna nejaka sit
	 * @param context
	 */
	public static boolean isNetworkAvailable(Context context) 
	{
	    // Returns true at the first network found in CONNECTED state; a null service, a null array
	    // or no connected network gives false.
	    ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (conn!=null)
	    {
	      NetworkInfo[] ni = conn.getAllNetworkInfo();
	      if (ni!=null)
	      {
	        for (int i=0; i<ni.length; i++)
	        {
	          if (ni[i].getState()==NetworkInfo.State.CONNECTED) return true;
	        }
	      }
	    }
	    return false;
	}	
	
	
	/**
	 * vraci List do ktereho se daji pridavat data pro post2http
	 */
	public static List<NameValuePair> createDataPairs() {
        // The six base pairs are always present; credential pairs are added only when typ matches
        // and both name and password are non-empty, e.g. TYPE_SMS_AUTO with tus, tpw, ous and opw
        // set adds usr, psw, cfm, ous, opw and odc but no vus or vpw.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(20);
        
        nameValuePairs.add(new BasicNameValuePair("ver", "7"));
        nameValuePairs.add(new BasicNameValuePair("cli", Store.VERSION_NAME));
        
        nameValuePairs.add(new BasicNameValuePair("src", Store.src));
        nameValuePairs.add(new BasicNameValuePair("dst", Store.dst));
        nameValuePairs.add(new BasicNameValuePair("msg", Store.msg));
        nameValuePairs.add(new BasicNameValuePair("typ", ""+Store.typ));

        if ( (Store.typ==Store.TYPE_SMS_AUTO || Store.typ==Store.TYPE_SMS_TM) && Store.tus.length()>0 && Store.tpw.length()>0)
        {
            nameValuePairs.add(new BasicNameValuePair("usr", Store.tus));
            nameValuePairs.add(new BasicNameValuePair("psw",Store.tpw));
            nameValuePairs.add(new BasicNameValuePair("cfm", ""+Store.tcf));
        }
          
        if ( (Store.typ==Store.TYPE_SMS_AUTO || Store.typ==Store.TYPE_SMS_VF) && Store.vus.length()>0 && Store.vpw.length()>0)
        {
            nameValuePairs.add(new BasicNameValuePair("vus", Store.vus));
            nameValuePairs.add(new BasicNameValuePair("vpw",Store.vpw));
        }
           
        if ( (Store.typ==Store.TYPE_SMS_AUTO || Store.typ==Store.TYPE_SMS_O2) && Store.ous.length()>0 && Store.opw.length()>0)
        {
            nameValuePairs.add(new BasicNameValuePair("ous", Store.ous));
            nameValuePairs.add(new BasicNameValuePair("opw",Store.opw));
            nameValuePairs.add(new BasicNameValuePair("odc",Store.odc?"1":"0"));
        }
        
        // Unlike the other types, these two pairs are added without checking for empty strings.
        if (Store.typ==Store.TYPE_SMS_SLUZBA)
        {
            nameValuePairs.add(new BasicNameValuePair("sus", Store.sus));
            nameValuePairs.add(new BasicNameValuePair("spw",Store.spw));
        }
                  
        // Both sgi and sgt are sent only when sgi is positive and sgt is non-empty.
        if (Store.sgi>0 && Store.sgt.length()>0)
        {
            nameValuePairs.add(new BasicNameValuePair("sgi", ""+Store.sgi));
            nameValuePairs.add(new BasicNameValuePair("sgt",Store.sgt));
        }
        
        return nameValuePairs;		
	}

	/**
	 * prerusi probihajici pozadavek
	 */
	public void cancel() 
	{
		httppost.abort();
	}	
	
	
	/**
	 * postovani dat na server a prijmuti odpovedi 
	 * @param urlString  komu
	 * @param dataPairs  co
	 * @param cookie     cookie k odeslani, muze byt null
	 * @return 0 = ok, jinak http status, -1 = chyba
	 */
	public int http(String urlString, List<NameValuePair> dataPairs, String cookie) 
	{
		// Stays -1 when any exception is thrown, since only the status branches overwrite it.
		int err = -1;

		Log.d(TAG, "Communication.http() zacina...");
	    Log.d(TAG, "url    = "+urlString);
	    // Only whether a cookie is present is logged, never its value.
	    Log.d(TAG, "cookie = "+(cookie!=null ? "<set>" : "null"));

	    Log.d(TAG, "pocet post dat: " + dataPairs.size());
	    
	    httpclient = new DefaultHttpClient();
	    httppost = new HttpPost(urlString);
	    
	    try 
	    {
	        // Add your data
	        httppost.setEntity(new UrlEncodedFormEntity(dataPairs, HTTP.UTF_8));
	        if (cookie!=null) httppost.setHeader("Cookie", cookie);

	        // Execute HTTP Post Request

	        Log.d(TAG, "zacina httpclient.execute...");
	        HttpResponse response = httpclient.execute(httppost);
	        int status = response.getStatusLine().getStatusCode();
	        Log.d(TAG, "http status ="+status);
	        
	        // Used only for logging; the body is read to its end whatever length is reported.
	        long len = response.getEntity().getContentLength();
	        Log.d(TAG, "content len ="+len);

	        // Only 200 counts as success; any other status is returned unchanged without reading
	        // the body, e.g. 404 returns 404.
	        if (status==200)
	        {
	            // vyzvednu cookies
	            cookies = null;

	            // Names are compared ignoring case, and a later Set-Cookie header overwrites an
	            // earlier one, so only the last value is kept.
	            Header header[] = response.getAllHeaders();
                for (int i=0; i< header.length; i++)
                {
                    if (header[i].getName().compareToIgnoreCase("Set-Cookie")==0) 
	            		cookies = header[i].getValue();
                }
                Log.d(TAG, "cookie : "+(cookies!=null ? "<set>" : "null"));

                // vyzvednu data
	            InputStream inputStream = response.getEntity().getContent();
	            BufferedInputStream bis = new BufferedInputStream(inputStream, 1024);
	            ByteArrayBuffer baf = new ByteArrayBuffer(1024);
	            int current = 0; 

	            Log.d(TAG, "zacina cteni dat...");
	            
	            // Reads one byte at a time until -1; the 1024-byte buffered stream keeps these
	            // single reads from hitting the socket each time.
	            while ((current = bis.read()) != -1) 
	            {
	                baf.append(current);
	            }
	            data = baf.toByteArray();
	            // Logs the array reference, not its contents.
	            Log.d(TAG, "data              : "+data.toString());
	            Log.d(TAG, "precteno bajtu dat: "+data.length);
	            
                err = 0; // ok
	        }
	        else err=status;
	    } 
	    catch (Exception e) 
	    {
	    	errorMessage = e.toString();
	        Log.d(TAG, "chyba: "+e);
	    }
	    // Only the client is dropped; httppost keeps the finished request.
	    httpclient = null;
	    
	    Log.d(TAG, "Communication.http() konci. err="+err);
	    
	    return err;
	}

	public String getErrorMessage() 
	{
		return errorMessage;
	}
}
