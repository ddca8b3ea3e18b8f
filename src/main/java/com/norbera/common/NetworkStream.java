/*
 * Opens an HTTP or HTTPS connection to a URL, optionally with Basic authentication, and returns an
 * int status code. On a 200 response it hands the body back to the caller through the first
 * element of an array. Codes shared with NetworkFile use the same values. Credentials set by
 * SetAuthentication or by a non-empty user argument stay on the instance and are sent on every
 * later call. On success the caller owns the returned stream and must close it.
 */
package com.norbera.common;

import com.norbera.common.Utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.codec.binary.Base64;

public class NetworkStream
{
	private static final String TAG = "NetworkStream";

	// error codes
	public static final int SUCCESS = 0;
	public static final int ERROR = -1;
	public static final int IO_EXCEPTION = -2;
	public static final int DOES_NOT_EXIST = -3;
	public static final int MALFORMED_URL = -4;
	public static final int OUT_OF_MEMORY = -5;
	public static final int EXCEPTION = -6;
	public static final int FILE_INVALID = -7;

	/**
	 * These reuse the HTTP status values, so a 401 or 403 response is returned as its own status
	 * number.
	 */
	public static final int AUTHENTICATION_ERROR = 401;
	public static final int PERMISSION_ERROR = 403;

	private static final int IO_BUFFER_SIZE = 4096;

	/**
	 * Only a connect timeout is set; reads on the returned stream use the connection's default
	 * read timeout.
	 */
	private static final int CONNECTION_TIMEOUT = 5000; // milli secs

	private String user = "";
	private String pass = "";

	// call this method before calling ReadStreamFromNetwork to send
	// authorization in header
	public void SetAuthentication(String sUser, String sPass)
	{
		user = sUser;
		pass = sPass;
	}

	public int ReadStreamFromNetwork(String sUrl, InputStream[] inputStream)
	{
		return ReadStreamFromNetwork(sUrl, inputStream, "", "");
	}

	/**
	 * open a stream to a file on the network
	 * 
	 * @param inputStream
	 *            (IN/OUT) receives the opened stream in its first element
	 */
	public int ReadStreamFromNetwork(String sUrl, InputStream[] inputStream, String user, String pass)
	{
		// user must be non-null because length() runs before the try; a non-empty value replaces
		// the stored credentials, an empty one keeps them.
		if (user.length() > 0)
		{
			this.user = user;
			this.pass = pass;
		}

		int retCode = DOES_NOT_EXIST;

		try
		{
			URL _url = new URL(sUrl);

			HttpURLConnection urlConnection;
			int responseCode;
			// The two branches differ only in the declared connection type. Both set the timeout,
			// add "Basic " plus Base64 of "user:pass" when a user is stored, connect and read the
			// response code. The scheme test is a case-sensitive prefix match on the string.
			if (sUrl.startsWith("https://"))
			{
				HttpsURLConnection con = (HttpsURLConnection) _url.openConnection();
				con.setConnectTimeout(CONNECTION_TIMEOUT);

				if (this.user.length() > 0)
				{
					String userCredentials = this.user + ":" + this.pass;

					String basicAuth = "Basic " + new String(
							Base64.encodeBase64(userCredentials.getBytes()));

					con.setRequestProperty("Authorization", basicAuth);
				}

				con.connect();
				urlConnection = con;
				// getResponseCode blocks until the status line arrives; a connect timeout or
				// refused connection surfaces as an IOException.
				responseCode = con.getResponseCode();
			}
			else
			{
				HttpURLConnection con = (HttpURLConnection) _url.openConnection();
				con.setConnectTimeout(CONNECTION_TIMEOUT);

				if (this.user.length() > 0)
				{
					String userCredentials = this.user + ":" + this.pass;

					String basicAuth = "Basic " + new String(
							Base64.encodeBase64(userCredentials.getBytes()));

					con.setRequestProperty("Authorization", basicAuth);
				}

				con.connect();
				urlConnection = con;
				responseCode = con.getResponseCode();
			}

			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				// inputStream must have at least one element. The stream is left open and the
				// connection is not disconnected, so the body stays readable after this method
				// returns.
				inputStream[0] = new BufferedInputStream(urlConnection.getInputStream());
				if (inputStream[0] == null)
				{
					retCode = ERROR;
				}
				else
				{
					retCode = SUCCESS;
				}
			}
			else if (responseCode == 404)
			{
				LogUtil.e(TAG, "FileExistsOnNetwork failed(" + responseCode + "): " + sUrl);
				retCode = DOES_NOT_EXIST;
			}
			else if (responseCode == 401)
			{
				LogUtil.e(TAG, "FileExistsOnNetwork failed(" + responseCode + "): " + sUrl);
				retCode = AUTHENTICATION_ERROR;
			}
			else if (responseCode == 403)
			{
				LogUtil.e(TAG, "FileExistsOnNetwork failed(" + responseCode + "): " + sUrl);
				retCode = PERMISSION_ERROR;
			}
			else
			{
				LogUtil.e(TAG, "FileExistsOnNetwork failed(" + responseCode + "): " + sUrl);
				retCode = ERROR;
			}
		}
		catch (MalformedURLException e)
		{
			LogUtil.e(TAG, "MalformedURLException: " + e.getLocalizedMessage());
			retCode = MALFORMED_URL;
		}
		catch (OutOfMemoryError e)
		{
			LogUtil.e(TAG, "OutOfMemoryError: " + e.getLocalizedMessage());
			retCode = OUT_OF_MEMORY;
		}
		catch (IOException e)
		{
			LogUtil.e(TAG, "IOException: " + e.getLocalizedMessage());
			retCode = IO_EXCEPTION;
		}
		catch (Exception e)
		{
			LogUtil.e(TAG, "Exception: " + e.getLocalizedMessage() + " " + sUrl);
			retCode = EXCEPTION;
		}

		return retCode;
	}

	private static void copy(InputStream input, OutputStream output) throws IOException
	{
		byte[] buffer = new byte[IO_BUFFER_SIZE];

		while (true)
		{
			int bytes = input.read(buffer);
			if (bytes == -1)
			{
				break;
			}

			output.write(buffer, 0, bytes);
		}
	}
}
