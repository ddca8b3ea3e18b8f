/*
 * Downloads a URL over HTTP or HTTPS into a local file and reports the outcome as an int status
 * code instead of throwing. Every readFileFromNetwork overload funnels into the seven-argument
 * version. That version percent-escapes the URL, optionally adds Basic authentication and checks
 * the response code. On 200 it streams the body either through an AES CipherOutputStream or
 * straight through a FileChannel. Credentials and bPost are instance state: setAuthentication or a
 * non-empty user argument sets them, and they persist for later calls on the same object. The last
 * Content-Length is kept in fileSize and drives percentage callbacks to an optional
 * NetworkFileHandler, and errorAsString turns the returned codes into text.
 */
package com.norbera.common;

import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.codec.binary.Base64;

public class NetworkFile
{
	private static final String TAG = "NetworkFile";

	// error codes
	public static final int SUCCESS = 0;
	/**
	 * Negative codes describe local failures, while the 4xx codes below reuse the HTTP status
	 * values so they can be compared directly with a server response code.
	 */
	public static final int ERROR = -1;
	public static final int IO_EXCEPTION = -2;
	public static final int DOES_NOT_EXIST = -3;
	public static final int MALFORMED_URL = -4;
	public static final int OUT_OF_MEMORY = -5;
	public static final int EXCEPTION = -6;
	public static final int FILE_INVALID = -7;
	public static final int NO_SPACE_LEFT_ON_DEVICE = -8;

	public static final int AUTHENTICATION_ERROR = 401;
	public static final int PERMISSION_ERROR = 403;
	public static final int FILE_NO_FOUND = 404;

	/**
	 * Size of the stream buffers, of the copy buffer and of each channel transfer, so it also sets
	 * how often progress callbacks fire.
	 */
	private static final int IO_BUFFER_SIZE = 32768;

	/**
	 * READ_TIMEOUT applies to each read while downloading, so a stall longer than 3 seconds ends
	 * the copy with a SocketTimeoutException, which is an IOException and is reported as
	 * IO_EXCEPTION.
	 */
	private static final int CONNECTION_TIMEOUT = 5000; // milli secs
	private static final int READ_TIMEOUT = 3000; // milli secs

	private String user = "";
	private String pass = "";
	/**
	 * Only consulted when user is non-empty: false makes the request a POST carrying a Basic
	 * Authorization header, true sends no header.
	 */
	private boolean bPost = false;
	/**
	 * Content length of the most recent 200 response, which getContentLength reports as -1 when
	 * the server sends none.
	 */
	private long fileSize = 0;

	/**
	 * Codes without a case, including FILE_NO_FOUND and any other HTTP status, fall through to
	 * "Undefined error".
	 */
	public static String errorAsString(int iError)
	{
		switch (iError)
		{
			case NetworkFile.SUCCESS:
				return "Success";
			case NetworkFile.ERROR:
				return "Error";
			case NetworkFile.IO_EXCEPTION:
				return "IO Exception";
			case NetworkFile.DOES_NOT_EXIST:
				return "File does not exist";
			case NetworkFile.MALFORMED_URL:
				return "Malformed URL error";
			case NetworkFile.OUT_OF_MEMORY:
				return "Out of memory";
			case NetworkFile.EXCEPTION:
				return "Exception";
			case NetworkFile.FILE_INVALID:
				return "File invalid error";
			case NetworkFile.AUTHENTICATION_ERROR:
				return "Authentication error";
			case NetworkFile.PERMISSION_ERROR:
				return "You do not have permission to access this file";
			case NetworkFile.NO_SPACE_LEFT_ON_DEVICE:
				return "No space left on device";
		}
		return "Undefined error";
	}

	/**
	 * Receives an integer percentage computed from bytes copied so far against the response's
	 * Content-Length.
	 */
	public interface NetworkFileHandler
	{
		void NetworkFileProgressUpdate(String url, int progress);
	}

	// call this method before calling readFileFromNetwork to send authorization
	// in header
	public void setAuthentication(String sUser, String sPass, boolean bPOST)
	{
		user = sUser;
		pass = sPass;
		bPost = bPOST;
	}

	/**
	 * Encodes s with enc, then writes each byte that is a control character or space (<= 32),
	 * non-ASCII (>= 127), or one of the listed characters as %XX in uppercase hex; other bytes
	 * pass through as characters. Java bytes are signed, so negatives are shifted into 0..255: the
	 * UTF-8 bytes of "é" are -61 and -87, which become 195 and 169 and are written "%C3%A9".
	 * Because '%' is escaped too, an input that already holds "%20" comes out as "%2520".
	 */
	public static String stringByAddingPercentEscapesUsingEncoding(String s, String enc) throws UnsupportedEncodingException
	{
		byte space = (byte) ' ';
		byte percent = (byte) '%';
		byte doubleQuotes = (byte) '"';
		byte lessThan = (byte) '<';
		byte greaterThan = (byte) '>';
		byte openBracket = (byte) '[';
		byte backSlash = (byte) '\\';
		byte closeBracket = (byte) ']';
		byte caret = (byte) '^';
		byte backQuote = (byte) '`';
		byte openBrace = (byte) '{';
		byte verticalBar = (byte) '|';
		byte closeBrace = (byte) '}';

		byte[] utf8 = s.getBytes(enc);
		StringBuilder sb = new StringBuilder(utf8.length);

		for (int j = 0; j < utf8.length; j++)
		{
			int b = utf8[j];
			if (b < 0)
				b += 256;

			if (b <= 32 || b >= 127 || b == percent || b == doubleQuotes || b == lessThan || b == greaterThan || b == space || b == openBracket
					|| b == backSlash || b == closeBracket || b == caret || b == backQuote || b == openBrace || b == verticalBar || b == closeBrace)
				sb.append(String.format("%%%02X", b)); // %-encode special chars
			else
				sb.append((char) b);
		}
		return sb.toString();
	}

	/**
	 * The checked exception becomes a RuntimeException because every Java platform must support
	 * UTF-8.
	 */
	public static String stringByAddingPercentEscapesUsingEncoding(String input)
	{
		try
		{
			return stringByAddingPercentEscapesUsingEncoding(input, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException("Java platforms are required to support UTF-8");
		}
	}

	/**
	 * Performs a full download with an empty file name, so the body is saved under the last path
	 * segment of the URL; SUCCESS means the server answered 200.
	 */
	public int FileExistsOnNetwork(String url)
	{
		return readFileFromNetwork(url, "", false);
	}

	public int readFileFromNetwork(String url, String fileName)
	{
		return readFileFromNetwork(url, fileName, false);
	}

	public int readFileFromNetwork(String url, String fileName, boolean bDecrpyt)
	{
		// Empty user here keeps whatever credentials setAuthentication stored, and the current
		// bPost is passed back unchanged.
		return readFileFromNetwork(url, fileName, bDecrpyt, "", "", bPost);
	}

	public int readFileFromNetwork(String url, String fileName, boolean bDecrpyt, NetworkFileHandler handler)
	{
		return readFileFromNetwork(url, fileName, bDecrpyt, "", "", bPost, handler);
	}

	public int readFileFromNetwork(String url, String fileName, String user, String pass, boolean bPost)
	{
		return readFileFromNetwork(url, fileName, false, user, pass, bPost);
	}

	public int readFileFromNetwork(String url, String fileName, boolean bDecrpyt, String user, String pass, boolean bPost)
	{
		return readFileFromNetwork(url, fileName, bDecrpyt, user, pass, bPost, null);
	}

	/**
	 * read a file from network and store to local file
	 */
	public int readFileFromNetwork(String url, String fileName, boolean bDecrpyt, String user, String pass, boolean bPost, NetworkFileHandler handler)
	{
		// user must be non-null because length() runs before the try; a non-empty user replaces
		// the stored credentials and bPost for this and all later calls, an empty one leaves them
		// as they were.
		if (user.length() > 0)
		{
			this.user = user;
			this.pass = pass;
			this.bPost = bPost;
		}

		// This starting value is also the result for UnknownHostException and ConnectException,
		// whose handlers do not assign retCode.
		int retCode = DOES_NOT_EXIST;

		try
		{
			url = NetworkFile.stringByAddingPercentEscapesUsingEncoding(url);
			// Escaping turns an already-encoded space "%20" into "%2520"; this turns it back so
			// pre-encoded spaces are not encoded twice.
			url = url.replace("%2520", "%20");
			URL _url = new URL(url);

			final InputStream[] inputStream = new InputStream[1];

			HttpURLConnection urlConnection;

			if (_url.getProtocol().equals("https"))
			{
				urlConnection = (HttpsURLConnection) _url.openConnection();
			}
			else
			{
				urlConnection = (HttpURLConnection) _url.openConnection();
			}

			urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
			urlConnection.setReadTimeout(READ_TIMEOUT);

			// The header value is "Basic " followed by Base64 of "user:pass", taken as bytes in
			// the platform default charset.
			if (this.user.length() > 0 && this.bPost == false)
			{
				urlConnection.setRequestMethod("POST");

				String userCredentials = this.user + ":" + this.pass;

				String basicAuth = "Basic "
						+ new String(Base64.encodeBase64(userCredentials.getBytes()));

				urlConnection.setRequestProperty("Authorization", basicAuth);
			}

			// getResponseCode sends the request, so DNS, connect and timeout failures surface here
			// as exceptions mapped by the handlers below.
			int responseCode = urlConnection.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				fileSize = urlConnection.getContentLength();
				inputStream[0] = urlConnection.getInputStream();

				if (inputStream[0] == null)
				{
					LogUtil.e(TAG, "_url.openStream() failed for: " + _url);
					return ERROR;
				}

				final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream[0], IO_BUFFER_SIZE);

				OutputStream encryptOSFile = null;
				FileOutputStream outputStream = null;

				// With an explicit name the parent directory must already exist; otherwise only an
				// error is logged and no output stream is created.
				if (fileName != null && fileName.equals("") == false) // save to file by name
				{
					LogUtil.i(TAG, "Store to: " + fileName);

					File file = new File(fileName);

					File folder = file.getParentFile();
					if (folder.isDirectory() == false)
					{
						LogUtil.e(TAG, "Directory does not exist: " + fileName);
					}
					else
					{
						outputStream = new FileOutputStream(new File(fileName));
						// bDecrpyt wraps the file stream in an AES cipher in ENCRYPT_MODE keyed by
						// App.data().encryptionKey(), so the bytes stored on disk are the
						// encrypted form of the downloaded body.
						if (bDecrpyt)
						{
							Cipher c = Cipher.getInstance("AES");
							c.init(Cipher.ENCRYPT_MODE, App.data().encryptionKey());
							encryptOSFile = new CipherOutputStream(outputStream, c);
						}
					}
				}
				else
				{
					// get the file name from url
					File localFile = new File(url);
					fileName = localFile.getName();
					LogUtil.i(TAG, "Store to: " + fileName);
					outputStream = FilesUtil.openFileOutput(fileName);
				}

				long t1 = System.currentTimeMillis();

				// This path copies through streams because the cipher stream has no FileChannel;
				// closing the buffered stream also closes the CipherOutputStream, which writes the
				// final cipher block.
				if (bDecrpyt) // need to encrypt file
				{
					final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(encryptOSFile, IO_BUFFER_SIZE);
					copy(bufferedInputStream, bufferedOutputStream, url, fileSize, handler);

					bufferedOutputStream.flush();
					bufferedOutputStream.close();

					inputStream[0].close();
				}
				else // do not encrypt file
				{
					if (outputStream == null)
					{
						LogUtil.e(TAG, "readFileFromNetwork failed(Could not create output file stream): " + _url);
						return ERROR;
					}

					copyByChannel(bufferedInputStream, outputStream, url, fileSize, handler);

					inputStream[0].close();

					outputStream.flush();
					outputStream.close();
				}

				long t2 = System.currentTimeMillis();
				long dt = t2 - t1;
				LogUtil.i(TAG, "readFileFromNetwork: " + dt + "ms");

				retCode = SUCCESS;
			}
			else if (responseCode == 404)
			{
				LogUtil.e(TAG, "FileExistsOnNetwork failed(" + responseCode + "): " + _url);
				retCode = DOES_NOT_EXIST;
			}
			else if (responseCode == 401)
			{
				LogUtil.e(TAG, "FileExistsOnNetwork failed(" + responseCode + "): " + _url);
				retCode = AUTHENTICATION_ERROR;
			}
			else if (responseCode == 403)
			{
				LogUtil.e(TAG, "FileExistsOnNetwork failed(" + responseCode + "): " + _url);
				retCode = PERMISSION_ERROR;
			}
			else if (responseCode == DOES_NOT_EXIST)
			{
				LogUtil.e(TAG, "FileExistsOnNetwork failed(" + responseCode + "): " + _url);
				retCode = DOES_NOT_EXIST;
			}
			else
			{
				LogUtil.e(TAG, "FileExistsOnNetwork failed(" + responseCode + "): " + _url);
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
		catch (UnknownHostException e)
		{
			LogUtil.e(TAG, "UnknownHostException: " + e.getLocalizedMessage());
		}
		catch (ConnectException e)
		{
			LogUtil.e(TAG, "ConnectException: " + e.getLocalizedMessage());
		}
		catch (IOException e)
		{
			LogUtil.e(TAG, "IOException: " + e.getLocalizedMessage());

			// Matching the message text separates a full disk from other I/O failures.
			if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("No space left on device"))
				retCode = NetworkFile.NO_SPACE_LEFT_ON_DEVICE;
			else
				retCode = IO_EXCEPTION;
		}
		catch (Exception e)
		{
			LogUtil.e(TAG, "Exception: " + e.getLocalizedMessage());
			retCode = EXCEPTION;
		}

		return retCode;
	}

	/**
	 * Reads chunks until read returns -1 and writes each one out. With fileSize 100000, the first
	 * 32768-byte read reports 100*32768/100000 = 32; the product is a long, so large files do not
	 * overflow int. fileSize is only used when a listener is given.
	 */
	private static void copy(InputStream input, OutputStream output, String url, long fileSize, NetworkFileHandler listener) throws IOException
	{
		long size = 0;
		byte[] buffer = new byte[IO_BUFFER_SIZE];

		while (true)
		{
			int bytes = input.read(buffer);
			if (bytes == -1)
			{
				break;
			}

			if (listener != null)
			{
				size = size + bytes;
				int progress = (int) (100 * size / fileSize);
				listener.NetworkFileProgressUpdate(url, progress);
			}

			output.write(buffer, 0, bytes);
		}
	}

	/**
	 * Writes the stream into the file with FileChannel.transferFrom, at most IO_BUFFER_SIZE bytes
	 * per call, advancing the write position by each count. The loop ends on the first transfer
	 * that moves no bytes, and progress uses the same percentage formula as copy. Closing both
	 * channels at the end also closes the streams under them.
	 */
	private static void copyByChannel(BufferedInputStream inputStream, FileOutputStream outputStream, String url, long fileSize, NetworkFileHandler listener)
			throws IOException
	{
		ReadableByteChannel in = Channels.newChannel(inputStream);
		FileChannel out = outputStream.getChannel();

		long size = 0;
		long xferfrom = 0;
		while (true)
		{
			int count = (int) out.transferFrom(in, xferfrom, IO_BUFFER_SIZE);
			if (count <= 0)
			{
				break;
			}

			xferfrom += count;

			if (listener != null)
			{
				size = size + count;
				int progress = (int) (100 * size / fileSize);
				listener.NetworkFileProgressUpdate(url, progress);
			}
		}

		in.close();
		out.close();
	}
}
