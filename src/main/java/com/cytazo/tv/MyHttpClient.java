/*
 * Prepares an HTTPS POST connection to one URL for form-encoded requests. With useCustomSsl,
 * certificates are checked against a single CA read from the app's assets rather than the system
 * store. Callers write the body through GetOutputStream first and then read GetResponseCode or
 * GetInputStream, as HttpsURLConnection needs the request sent before the response.
 */
package com.cytazo.tv;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class MyHttpClient{
    HttpsURLConnection urlConnection;
    final Context context;
    /**
     * Reads rootca.pem from assets, parses one X.509 certificate and returns trust managers that
     * accept only chains ending at it.
     */
    public  TrustManager[] GetTrustManager() throws Exception{
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        AssetManager am = context.getAssets();
        InputStream caInput = null;
        try {
            caInput = am.open("rootca.pem");
        } catch (IOException e) {
            e.printStackTrace();
        }
        InputStream caInput2 = new BufferedInputStream(caInput);
        Certificate ca;
        try {
            ca = cf.generateCertificate(caInput2);
            System.out.println(ca.toString());

        } finally {
            // The finally closes the asset stream whether parsing succeeds or throws.
            caInput2.close();
        }
    // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with null creates an empty in-memory keystore; setCertificateEntry throws on one
        // never loaded.
        keyStore.load(null, null);
        // The CA is stored under the alias "ca", the only entry.
        keyStore.setCertificateEntry("ca", ca);


    // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        return  tmf.getTrustManagers();

    }
    /**
     * Url must be an https address, since both branches cast the connection to HttpsURLConnection;
     * no network traffic happens until a stream or the response code is requested.
     */
    public MyHttpClient(boolean useCustomSsl, Context cx, String Url) throws Exception{
        context = cx;
        if ( useCustomSsl == true ) {
            final SSLContext sc = SSLContext.getInstance("TLS");
            // Trust only the CA bundled with the app
            TrustManager[] trustManagers = GetTrustManager();
            sc.init(null, trustManagers, null);
            // Also replaces the process-wide default factory, so later HttpsURLConnections use
            // this CA as well.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            URL url = new URL(Url);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(sc.getSocketFactory());
            // 80000 ms timeouts here against 8000 ms in the default branch.
            urlConnection.setReadTimeout(80000 /* milliseconds */);
            urlConnection.setConnectTimeout(80000 /* milliseconds */);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

        }
        else {
            URL url = new URL(Url);
            // Uses the default socket factory, which may still be the custom one from an earlier
            // instance.
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setReadTimeout(8000 /* milliseconds */);
            urlConnection.setConnectTimeout(8000 /* milliseconds */);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
        }
    }
    public int GetResponseCode() throws Exception{
        // Sends the request if not yet sent and blocks until the status line arrives.
        return urlConnection.getResponseCode();
    }
    public OutputStream GetOutputStream() throws Exception{
        return urlConnection.getOutputStream();
    }
    public InputStream GetInputStream()throws Exception{
        return urlConnection.getInputStream();
    }
}
