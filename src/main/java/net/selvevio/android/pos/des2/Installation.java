/*
 * Gives the app a per-install identity and keeps a PIN check and an encrypted PIN as small files
 * in the app's private files directory. id() creates the INSTALLATION file with a random UUID on
 * first use and caches it, and serial() and sim() cut fixed-length tails from that cached id, so
 * they change only when it does. PIN signatures are SHA-1 hex digests of a string built from the
 * id and the PIN, written to SIGNATURE and compared later. The PIN itself is stored Triple-DES
 * encrypted under a user key in KEY. eliminaRegistro deletes the files and clears the caches, so
 * the next id() call makes a new identity.
 */
package net.selvevio.android.pos.des2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Installation {
  /**
   * Cached id, read once from the INSTALLATION file; serial and sim below are derived from it and
   * must be cleared together with it.
   */
  private static String sID = null;
  private static String serial = null;	
  private static String sim = null;
  /**
   * File names relative to context.getFilesDir(); the same name must be used by the writer and the
   * reader of each file.
   */
  private static final String INSTALLATION = "INSTALLATION";
  private static final String KEY = "KEY";
  private static final String SIGNATURE = "SIGNATURE";  
  private static final String SIGNATURE2 = "SIGNATURE2";

  /**
   * Lazily loads the id, creating the file on first call, so every later call returns the same
   * string; the class-level lock keeps two threads from writing the file twice. I/O errors surface
   * as RuntimeException.
   */
  public synchronized static String id(Context context) {
	if (sID == null) {  
	  File installation = new File(context.getFilesDir(), INSTALLATION);
	  try {
	    if (!installation.exists())
	      writeInstallationFile(installation);
	    sID = readInstallationFile(installation);
	  } catch (Exception e) {
	    throw new RuntimeException(e);
	  }
	}
	return sID;
  }
  
  /**
   * Builds "03" plus the id's last 9 characters; for a 36-character UUID that is substring(27,
   * 36), nine hex digits of the last group, giving an 11-character result. An id shorter than 9
   * characters makes substring throw, rethrown unchecked.
   */
  public synchronized static String serial(Context context) {
    if (serial == null) {
      String idApp = id(context);
      try {
    	serial = "03" + id(context).substring(idApp.length() - 9, idApp.length());
      } catch (Exception e) {
    	  throw new RuntimeException(e);
      }
    }
    return serial;
  }

  /**
   * Takes the id's last 19 characters; for a UUID that is substring(17, 36): one hex digit, a
   * hyphen, 4 hex digits, a hyphen and 12 hex digits.
   */
  public synchronized static String sim(Context context) {
    if (sim == null) {
      String idApp = id(context);
      try {
    	sim = id(context).substring(idApp.length() - 19, idApp.length());
      } catch (Exception e) {
    	  throw new RuntimeException(e);
      }
    }
    return sim;
  }  
  
  
  private static String readInstallationFile(File installation) throws IOException {
    RandomAccessFile f = new RandomAccessFile(installation, "r");
    // Reads the whole file in one buffer; the file holds only a short id or digest, so the int
    // cast fits.
    byte[] bytes = new byte[(int) f.length()];
    f.readFully(bytes);
    f.close();
    return new String(bytes);
  }

  private static void writeInstallationFile(File installation) throws IOException {
    FileOutputStream out = new FileOutputStream(installation);
    // Written without an explicit charset; a UUID string is plain ASCII, so it reads back
    // unchanged.
    String id = UUID.randomUUID().toString();
    try {
      out.write(id.getBytes());
    } finally {
      out.close();
    }
  }
  
  
  public synchronized static String getMD5EncryptedString(String encTarget){
      MessageDigest mdEnc;
      try {
          mdEnc = MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException e) {
          throw new RuntimeException(e);
      }
      mdEnc.update(encTarget.getBytes());
      // BigInteger drops leading zero bytes, so a digest starting with 0x00 prints 30 digits; the
      // loop pads back to the fixed 32.
      String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
      while ( md5.length() < 32 ) {
          md5 = "0"+ md5;
      }
      return md5;
  }  
  
  public synchronized static String getSHA1EncryptedString(String encTarget){
      MessageDigest mdSha1;
      try {
          mdSha1 = MessageDigest.getInstance("SHA-1");
      } catch (NoSuchAlgorithmException e) {
          throw new RuntimeException(e);
      }
      mdSha1.update(encTarget.getBytes());
      // Same zero-padding as the MD5 method, to SHA-1's fixed 40 hex digits.
      String sha1 = new BigInteger(1, mdSha1.digest()).toString(16);
      while ( sha1.length() < 40 ) {
          sha1 = "0"+ sha1;
      }
      return sha1;
  } 


  @SuppressLint("TrulyRandom")
  public synchronized static String encrypt(String message, String secretKey) throws Exception {
      final MessageDigest md = MessageDigest.getInstance("SHA-1");
      final byte[] digestOfPassword = md.digest(secretKey.getBytes("utf-8"));
      // 3DES key: SHA-1 of the secret, zero-padded to 24 bytes
      final byte[] keyBytes = Arrays.copyOf(digestOfPassword, 24);
      
      final SecretKey key = new SecretKeySpec(keyBytes, "DESede");
      final Cipher cipher = Cipher.getInstance("DESede");
      cipher.init(Cipher.ENCRYPT_MODE, key);
      final byte[] plainTextBytes = message.getBytes("utf-8");
      // NO_WRAP keeps the output on one line, so the stored text has no trailing newline for
      // decrypt to trip on.
      final byte[] base64Bytes = Base64.encode(cipher.doFinal(plainTextBytes), Base64.NO_WRAP);
      final String base64EncryptedString = new String(base64Bytes);
      return base64EncryptedString;
  } 
  
    /**
     * Must derive the key exactly as encrypt does and use the same "DESede" transformation, or the
     * round trip fails; any cipher or Base64 error propagates to the caller.
     */
    public synchronized static String decrypt(String encryptedText, String secretKey) throws Exception {
        byte[] message = Base64.decode(encryptedText.getBytes("utf-8"), Base64.NO_WRAP);
        final MessageDigest md = MessageDigest.getInstance("SHA-1");
        final byte[] digestOfPassword = md.digest(secretKey.getBytes("utf-8"));
        final byte[] keyBytes = Arrays.copyOf(digestOfPassword, 24);
        final SecretKey key = new SecretKeySpec(keyBytes, "DESede");
        final Cipher decipher = Cipher.getInstance("DESede");
        decipher.init(Cipher.DECRYPT_MODE, key);
        final byte[] plainText = decipher.doFinal(message);
        return new String(plainText, "UTF-8");
    }
  

  /**
   * Returns true without touching the disk once the id is cached; otherwise reports whether the
   * INSTALLATION file exists.
   */
  public synchronized static boolean isDone(Context context) {
	boolean done = true;  
    if (sID == null) {  
      File installation = new File(context.getFilesDir(), INSTALLATION);
      try {
        done = installation.exists();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return done;
  }
  
  
  /**
   * FileOutputStream truncates, so each call replaces the previous content.
   */
  private static void writeSignatureFile(File signatureFile, String signature) throws IOException {
	    FileOutputStream out = new FileOutputStream(signatureFile);
	    try {
	      out.write(signature.getBytes());
	    } finally {
	      out.close();
	    }
	  }	
  
  /**
   * Both signing and checking build this same string, so its order of id, pin, id and fixed suffix
   * must not change, or stored signatures stop matching.
   */
  private static String getCadenaIdPin(String pin, String id) {
	  return id + pin + id + "ghsdjfghhiterwertuw90w345shdgh8yhgsdfgkhdsg";
  }
  
  
  
  /**
   * Writes the 40-character SHA-1 hex of the id-bound PIN string, so the same PIN gives a
   * different signature on another installation.
   */
  public static void setFirmaClaveUsuario(Context context, String pin) {
	  String id = id(context);
	  String signature = getSHA1EncryptedString(getCadenaIdPin(pin, id));
	  File signatureFile = new File(context.getFilesDir(), SIGNATURE);
	  try {
		writeSignatureFile(signatureFile, signature);
	  } catch (Exception e) {
		  throw new RuntimeException(e);
	  }
  }
  
  
  
  /**
   * Stores the PIN encrypted under claveUsuario in KEY; recuperaPin needs the same claveUsuario to
   * read it back.
   */
  public static void guardaPinCifrado(Context context, String pin, String claveUsuario) {
	String claveCifrada;
	try {
		claveCifrada = encrypt(pin, claveUsuario);
	} catch (Exception e1) {
		throw new RuntimeException(e1);
	}
	File keyFile = new File(context.getFilesDir(), KEY);
	try {
		writeSignatureFile(keyFile, claveCifrada);
	} catch (Exception e) {
		  throw new RuntimeException(e);
	}
  }
  
  
  /**
   * A missing KEY file throws IOException directly, while a decrypt failure is wrapped in
   * RuntimeException.
   */
  public static String recuperaPin(Context context, String claveUsuario) throws IOException {
    File keyFile = new File(context.getFilesDir(), KEY);
    String  cifrado = readInstallationFile(keyFile);
    try {
    	String key = decrypt(cifrado, claveUsuario);
		return key;
	} catch (Exception e1) {
		throw new RuntimeException(e1);
	}
	  
  }
  
  private static String readSignatureFile(File signatureFile) throws IOException {
	    RandomAccessFile f = new RandomAccessFile(signatureFile, "r");
	    byte[] bytes = new byte[(int) f.length()];
	    f.readFully(bytes);
	    f.close();
	    return new String(bytes);
	  }		
  
  /**
   * True when the stored signature is empty or equals the freshly computed one; false when it
   * differs or the file cannot be read, including when it does not exist.
   */
  public static boolean isClaveValida(Context context, String pin) {
	  boolean claveValida = true;
	  String id = id(context);
	  String signature = getSHA1EncryptedString(getCadenaIdPin(pin, id));
	  File signatureFile = new File(context.getFilesDir(), SIGNATURE);
	  try {
		String firmaAlmacenada = readSignatureFile(signatureFile);
		if (!firmaAlmacenada.isEmpty() && !signature.equals(firmaAlmacenada))
			claveValida = false;
	  } catch (Exception e) {
		  claveValida = false;
	  }
	  
	  return claveValida;
  }
  
  
  
  /**
   * Same comparison as isClaveValida, but against the SIGNATURE2 file.
   */
  public static boolean isClaveUsuarioValida(Context context, String claveUsuario) {
	  boolean isValid = true;
	  String id = id(context);
	  String signature = getSHA1EncryptedString(getCadenaIdPin(claveUsuario, id));
	  File signatureFile = new File(context.getFilesDir(), SIGNATURE2);
	  try {
		String firmaAlmacenada = readSignatureFile(signatureFile);
		if (!firmaAlmacenada.isEmpty() && !signature.equals(firmaAlmacenada))
			isValid = false;
	  } catch (Exception e) {
		  isValid = false;
	  }
	  
	  return isValid;	  
  }
  
  
  
  
  /**
   * Returns the same result as isClaveUsuarioValida for the given claveUsuario.
   */
  public static boolean cifraClavePos(Context context, String claveUsuario, String clavePos ) {
	  boolean isValid = true;
	  String id = id(context);
	  String signature = getSHA1EncryptedString(getCadenaIdPin(claveUsuario, id));
	  File signatureFile = new File(context.getFilesDir(), SIGNATURE2);
	  try {
		String firmaAlmacenada = readSignatureFile(signatureFile);
		if (!firmaAlmacenada.isEmpty() && !signature.equals(firmaAlmacenada))
			isValid = false;
	  } catch (Exception e) {
		  isValid = false;
	  }
	  
	  return isValid;
  }
  
  
  public static boolean isPinSigned(Context context) {
	  File signatureFile = new File(context.getFilesDir(), SIGNATURE);
	  return signatureFile.exists();
  }
  
  
  public static boolean isClaveUsuarioCreada(Context context) {
	  File signatureFile = new File(context.getFilesDir(), KEY);
	  return signatureFile.exists();
  }
  
  /**
   * The cache must be cleared after the INSTALLATION file is deleted; otherwise id() keeps
   * returning the old id and never writes a new file.
   */
  public static void eliminaRegistro(Context context) {
	  borraFirmaClave(context);
	  eliminaSerial(context);
	  eliminaCacheSerialIdSim();
  }
  
  public static void borraFirmaClave(Context context) {
	  borraFirma(context);
	  borraClave(context);
  }
  
  private static void borraClave(Context context) {
	  borraArchivo(context, KEY);
  }
  
  private static void borraFirma(Context context) {
	  borraArchivo(context, SIGNATURE);
  }
  
  public static void eliminaSerial(Context context) {
	  borraArchivo(context, INSTALLATION);
  }  
  
  /**
   * The delete() result is ignored, so removing a file that is not there is a silent no-op.
   */
  private static void borraArchivo(Context context, String archivo) {
	  File keyFile = new File(context.getFilesDir(), archivo);
	  keyFile.delete();
  }
  
  /**
   * All three are cleared at once, because serial and sim are only recomputed when they are null
   * and would otherwise keep the old id's tails.
   */
  private static void eliminaCacheSerialIdSim() {
	serial = null;
    sID = null;
    sim = null;
  }

}
