/*
 * Describes one image to fetch from a server: its name, its md5, its length and a request URL
 * built once at construction. The URL is the server address, a "/" if one is missing, then
 * "logos?" and the URL-encoded description, md5 and len parameters. downloadImage wraps the bytes
 * from getImageBytes in an ImageData, and createImageInfoList builds one instance per ImageFile.
 */
package net.selvevio.android.pos.des2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.selvevio.android.pos.operacion.Constantes;

public class ImageInfo {
	
	private final URL url;

	/**
	 * The length is sent to the server as a query parameter. The download sizes its buffer from
	 * the response headers, not from this value.
	 */
	private final long len;
	
	private final String md5;
	
	private final String imageName;
	
	public String getImageName(){
		return imageName;
	}

	ImageInfo(URL url, String imageName, String md5, long len){
		this.imageName = imageName;
		this.len = len;
		this.url=url;
		this.md5 = md5;
	}
	
	ImageInfo(String serverAddress, String imageName, String md5, long len) throws UnsupportedEncodingException, MalformedURLException{	
	    this(getUrl(serverAddress, imageName, md5, len), imageName, md5, len);
	}

	ImageInfo(String serverAddress, ImageFile file) throws UnsupportedEncodingException, MalformedURLException {
		this(serverAddress, file.getName(), file.getMd5(), file.getLen());
	}

	private static URL getUrl(String serverAddress,
			String imageName, String md5,
			long len) throws UnsupportedEncodingException,
			MalformedURLException {
		String logoRequest = getRequestAddress(serverAddress);		
		String parameters = encodeQueryParameters(imageName, md5, len);
		logoRequest = preparaPeticionMasParametros(logoRequest,
				parameters);
		return new URL(logoRequest);
	}

	/**
	 * Values are UTF-8 URL-encoded, so a name "a b" becomes "description=a+b". len is appended as
	 * a plain decimal.
	 */
	private static String encodeQueryParameters(String nombreLogo,
			String md5, long len)
			throws UnsupportedEncodingException {
		String parameters = "";
		final String pNombreLogo = URLEncoder.encode(nombreLogo,
				"UTF-8");
		final String pMD5 = URLEncoder.encode(md5, "UTF-8");
		
		parameters = "description=" + pNombreLogo;
		parameters += "&md5=" + pMD5;
		parameters += "&len=" + len;
		return parameters;
	}

	private static String preparaPeticionMasParametros(String logoRequest,
			String parameters) {
		logoRequest += parameters;
		return logoRequest;
	}

	private static String getRequestAddress(String direccionServer) {
		// The slash is added only when missing, so "S" and "S/" both yield "S/logos?".
		String terminador = direccionServer.endsWith("/") ? "" : "/";
			
		return direccionServer
				+ terminador
				+ "logos?";
	}

	ImageData downloadImage() throws InterruptedException {
		
		ImageData imageData = new ImageData(imageName);
		
		imageData.setBytes(getImageBytes(url));
		return imageData;
	} 
	
	static List<ImageInfo> createImageInfoList(String serverAddress, ImageFile[] imageFiles) throws UnsupportedEncodingException, MalformedURLException{
		List<ImageInfo> lista = new ArrayList<ImageInfo>(imageFiles.length);
		
		for (ImageFile file: imageFiles){
			lista.add(new ImageInfo(serverAddress, file));
		}
		
		return lista;
	}
	
	private final static int READ_SIZE = 2048;

	/**
	 * Returns null when the response is not HTTP 200 or on any IOException. That includes the
	 * 10-second connect or read timeouts and an EOFException when the stream ends early.
	 * InterruptedException is thrown whenever the thread's interrupt flag is found set between
	 * steps.
	 */
	public static byte[] getImageBytes(URL url) throws InterruptedException {

		HttpURLConnection connection = null;
		InputStream in = null;
		byte[] retorno = null;
		
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestProperty("User-Agent", Constantes.USER_AGENT);
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

			in = connection.getInputStream();
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}

			int len = connection.getContentLength();
			// With an unknown length, the buffer starts at 2048 bytes and grows by 2048 each time
			// it fills, then is trimmed to the bytes read. For example, 5000 bytes fills 2048 and
			// then 4096, grows to 6144, and is trimmed to 5000.
			if (-1 == len) {
				// Unknown length: read into a buffer that grows by READ_SIZE
				int offset = 0;

				retorno = new byte[READ_SIZE];
				int toRead = retorno.length;

				byte[] copy = null;
				
				while (toRead > 0) {
					int readedLen = -1;
					if ((readedLen = in.read(retorno, offset, toRead)) < 0){
						copy = new byte[offset];
						System.arraycopy(retorno, 0, copy, 0, offset);
						retorno = copy;
						break;
					} else {
						offset += readedLen;
						toRead -= readedLen;
					}

					if (Thread.interrupted()) {
						try {
							if (in != null) {
								in.close();
								in = null;
							}
						} catch (Exception exc) {
						}
						throw new InterruptedException();
					}
					
					if (toRead == 0){
						toRead = READ_SIZE;
						copy = new byte[READ_SIZE + retorno.length];
						System.arraycopy(retorno, 0, copy, 0, retorno.length);
						retorno = copy;
					}
				}
			} else {
				// With a known length the buffer is exact. A stream that ends before len bytes
				// throws EOFException, which the catch below turns into null, and a length of 0
				// returns an empty array.
				retorno = new byte[len];
				int offset = 0;

				while (len > 0) {
					int readedLen;
					if ((readedLen = in.read(retorno, offset, len)) < 0) {
						try {
							if (in != null) {
								in.close();
								in = null;
							}
						} catch (Exception exc) {
						}
						throw new EOFException();
					}

					offset += readedLen;
					len -= readedLen;

					if (Thread.interrupted()) {
						try {
							if (in != null) {
								in.close();
								in = null;
							}
						} catch (Exception exc) {
						}
						throw new InterruptedException();
					}
				}
			}

			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
		} catch (IOException e) {
			return null;
		} finally{
			// Runs on every exit path, including exceptions, closing the stream and disconnecting.
			try {
				if (in != null) {
					in.close();
					in = null;
				}
			} catch (Exception exc) {
			}

			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}

		return retorno;
	}

	public String getMd5() {
		return md5;
	}

	public long getLen() {
		return len;
	}



}
