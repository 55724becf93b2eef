package net.selvevio.android.pos.des2;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Comprueba el nombre de host con el verificador por defecto de la plataforma.
 */
public class NullHostNameVerifier implements HostnameVerifier {

   /**
    * The default is captured once at class load, so a later setDefaultHostnameVerifier call is not
    * seen here.
    */
   private static final HostnameVerifier VERIFICADOR_PLATAFORMA = HttpsURLConnection.getDefaultHostnameVerifier();

   /**
    * @see javax.net.ssl.HostnameVerifier#verify(java.lang.String, javax.net.ssl.SSLSession)
    */
   @Override
   public boolean verify(String hostname, SSLSession session) {
      return VERIFICADOR_PLATAFORMA.verify(hostname, session);
   }

}
