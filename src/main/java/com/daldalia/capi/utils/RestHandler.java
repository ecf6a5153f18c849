/*
 * Sends HTTP POST requests for the app and turns their outcomes into typed results or checked
 * exceptions. PostLocalApiCall sends form-encoded parameters once. PostApiCall and
 * PostDownloadCall serialize a request object to JSON with Utils.gson and retry through a public
 * loop that calls a private worker; on a redirect code the worker re-posts to the Location URL,
 * recursing with a redirect counter. JSON replies are parsed into an ApiResponse subtype and
 * rejected unless IsSuccess is set, while downloads hand back the open connection inside a
 * NetworkStream. All three use the static webRequestTimeout as connect timeout, and it stays zero
 * until setWebRequestTimeout is called.
 */
package com.daldalia.capi.utils;

import android.os.Build;

import com.daldalia.capi.BuildConfig;
import com.daldalia.capi.Models.ApiResponse;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.mortbay.util.UrlEncoded;

@SuppressWarnings({"ThrowFromFinallyBlock", "NonAtomicOperationOnVolatileField"})
public class RestHandler {
	// Counts attempts, not extra retries: with 5 attempts and a 500 ms pause after each failed
	// attempt but the last, a caller spends at most 2 s in pauses before the last error is
	// rethrown.
	private static final int maxRetries = 5;
	private static final int delayBetweenWebRequestRetries = 500;
	// One hour in milliseconds (60 × 60 × 1000 = 3,600,000), used only as the read timeout of
	// downloads.
	private static final int webDownloadTimeout = 60 * 60 * 1000;
	// Compared with >, so a chain of up to 8 redirects is followed: depths 0 through 7 recurse,
	// and a redirect seen at depth 8 throws.
	private static final int maxRedirects = 7;
	// Used with matches(), so the whole exception message must have this form for the failure to
	// be reported as not found.
	private static final Pattern hostNameNotVerified = Pattern.compile("'([a-z0-9.]+) was not verified", Pattern.CASE_INSENSITIVE);
	// Milliseconds for connect and read timeouts; until setWebRequestTimeout runs it is 0, which
	// HttpURLConnection treats as no timeout.
	@SuppressWarnings("FieldCanBeLocal")
	private static int webRequestTimeout;
	private static final int HTTP_TEMPORARY_REDIRECT = 307;

	public static void setWebRequestTimeout(int webRequestTimeoutInMinutes) {
		// Converts minutes to milliseconds, e.g. 2 becomes 120,000; the int product overflows for
		// values above 35,791 minutes.
		webRequestTimeout = webRequestTimeoutInMinutes * 60 * 1000;
	}

	// Posts form fields once, with no retry and no redirect counting, and returns the parsed
	// response only when IsSuccess is set. Any failure, including the specific
	// RestHandlerExceptions raised inside, is rethrown as a RestHandlerException with a generic
	// message whose cause holds the specific one.
	public static <TResponse extends ApiResponse> TResponse PostLocalApiCall(String requestUrl,
	                                                                         Map<String, String> postParameters, Class<TResponse> responseType) throws Exception {
		try {
			URL url = new URL(requestUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			SetUserAgent(connection);

			connection.setConnectTimeout(webRequestTimeout);
			connection.setReadTimeout(webRequestTimeout);
			connection.setInstanceFollowRedirects(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Accept", "application/json");

			// Builds key=value pairs joined by &, in the map's iteration order; e.g. user=a then
			// pin=1 gives user=a&pin=1, and an empty map sends an empty body.
			StringBuilder data = new StringBuilder();
			for (Map.Entry<String, String> entry : postParameters.entrySet()) {
				if (data.length() > 0) {
					data.append("&");
				}
				data.append(UrlEncoded.encodeString(entry.getKey()));
				data.append("=");
				data.append(UrlEncoded.encodeString(entry.getValue()));
			}
			String body = data.toString();

			// The body must be fully written and the stream closed before getResponseCode, which
			// reads the reply.
			try (BufferedOutputStream stream = new BufferedOutputStream(connection.getOutputStream())) {
				stream.write(body.getBytes(Charset.defaultCharset()));
			}

			int responseCode = connection.getResponseCode();
			if (responseCode >= 400) {
				throw new RestHandlerException(String.format("The device's admin module could not be reached with response: (%d) %s", responseCode, connection.getResponseMessage()), requestUrl, body);
			}
			// Header values must equal one of the two accepted strings exactly, so any other
			// charset spelling or spacing is rejected.
			List<String> contentTypes = connection.getHeaderFields().get("Content-Type");
			if (!contentTypes.contains("application/json") && !contentTypes.contains("application/json; charset=utf-8")) {
				throw new RestHandlerException(String.format("The device's admin module returned an unexpected content type %s.", contentTypes.toString()));
			}

			String responseData;
			try (InputStream stream = connection.getInputStream()) {
				responseData = StreamUtils.readToString(stream);
			}

			// A body that parses but reports failure still throws, carrying its Error text
			// together with the URL and the posted form body.
			TResponse response = Utils.gson.fromJson(responseData, responseType);
			if (!response.IsSuccess) {
				throw new RestHandlerException(String.format("The device's admin module returned the following error message: %s", response.Error), requestUrl, body);
			}
			return response;
		} catch (Exception ex) {
			throw new RestHandlerException("An error occurred while communicating with the device's admin module.", ex);
		}
	}

	// Makes up to maxRetries attempts with verify-password handling off; every exception except
	// VerifyPasswordException causes a pause and another attempt, and the last attempt's exception
	// is rethrown unchanged.
	public static <TRequest, TResponse extends ApiResponse> TResponse PostApiCall(String requestUrl, TRequest request,
	                                                                              Class<TResponse> responseType)
			throws HttpNotFoundException, RestHandlerException, VerifyPasswordException {
		int numTries = 1;
		while (numTries <= maxRetries) {
			try {
				return PostApiCall(requestUrl, request, responseType, false, 0);
			} catch (Exception ex) {
				if (ex instanceof VerifyPasswordException) {
					throw ex;
				}
				if (numTries == maxRetries) {
					throw ex;
				}
				// Wait a moment for the next try
				Delay(delayBetweenWebRequestRetries);

			}
			++numTries;
		}
		return null;
	}

	// Same retry loop as above but passes handleVerifyPassword through; a VerifyPasswordException
	// is rethrown at once, without further attempts.
	public static <TRequest, TResponse extends ApiResponse> TResponse PostApiCall(String requestUrl, TRequest request,
	                                                                              Class<TResponse> responseType,
	                                                                              boolean handleVerifyPassword)
			throws HttpNotFoundException, RestHandlerException, VerifyPasswordException {
		int numTries = 1;
		while (numTries <= maxRetries) {
			try {
				return PostApiCall(requestUrl, request, responseType, handleVerifyPassword, 0);
			} catch (Exception ex) {
				if (ex instanceof VerifyPasswordException) {
					throw ex;
				}
				if (numTries == maxRetries) {
					throw ex;
				}
				// Wait a moment for the next try
				Delay(delayBetweenWebRequestRetries);
			}
			++numTries;
		}
		return null;
	}

	// Makes one attempt: writes the JSON body, then maps the status code to an exception, a
	// recursive redirect or a parsed response. The reply is fully read before returning, so
	// finally can disconnect on every path.
	private static <TRequest, TResponse extends ApiResponse> TResponse PostApiCall(String requestUrl, TRequest request,
	                                                                               Class<TResponse> responseType,
	                                                                               boolean handleVerifyPassword,
	                                                                               int numberOfRedirects)
			throws HttpNotFoundException, RestHandlerException, VerifyPasswordException {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(requestUrl);
			connection = (HttpURLConnection) url.openConnection();
			SetUserAgent(connection);

			connection.setConnectTimeout(webRequestTimeout);
			connection.setReadTimeout(webRequestTimeout);
			connection.setInstanceFollowRedirects(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-type", "application/json");
			connection.setRequestProperty("Accept", "application/json");

			String body;
			try (BufferedOutputStream stream = new BufferedOutputStream(connection.getOutputStream())) {
				body = Utils.gson.toJson(request);
				stream.write(body.getBytes(Charset.defaultCharset()));
			}

			// Checks run in order 407, 404, any other code of 400 or above, then redirects, so the
			// redirect branch is only reached for codes below 400.
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_PROXY_AUTH) {
				throw new RestHandlerException("Unable to connect through system proxy or the proxy settings are incorrect.");
			} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new HttpNotFoundException(requestUrl);
			} else if (responseCode >= 400) {
				throw new RestHandlerException(String.format(
						"The connection to %s://%s returned (%d) %s.", url.getProtocol(), url.getHost(),
						responseCode, connection.getResponseMessage()), requestUrl, body);
			} else if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
					responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
					responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
					responseCode == HTTP_TEMPORARY_REDIRECT) {
				// The same request object and flag are re-posted to the Location URL with the
				// counter raised by one; an over-long chain is reported as HttpNotFoundException
				// rather than a general error.
				String redirect = connection.getHeaderField("Location");
				if (numberOfRedirects > maxRedirects) {
					throw new HttpNotFoundException(String.format("The project link redirected more than %d times.", maxRedirects));
				}
				return PostApiCall(redirect, request, responseType, handleVerifyPassword, numberOfRedirects + 1);
			} else {
				List<String> contentTypes = connection.getHeaderFields().get("Content-Type");
				if (!contentTypes.contains("application/json") && !contentTypes.contains("application/json; charset=utf-8")) {
					throw new RestHandlerException(String.format("The connection returned an unexpected content type %s.", contentTypes.toString()));
				}

				String responseData;
				try (InputStream stream = connection.getInputStream()) {
					responseData = StreamUtils.readToString(stream);
				}

				TResponse apiResponse = Utils.gson.fromJson(responseData, responseType);
				if (!apiResponse.IsSuccess) {
					throw new RestHandlerException(String.format("The server returned the following error message: %s", apiResponse.Error), requestUrl, body);
				}
				// This check runs only after IsSuccess passes, so a failed reply reports its Error
				// text instead of asking for the password.
				if (handleVerifyPassword && apiResponse.Action.equals("verify_password")) {
					throw new VerifyPasswordException();
				}

				return apiResponse;
			}
		} catch (SocketException ex) {
			// SocketException and SSLException are IOException subclasses, so they are caught here
			// before the general IOException handler below.
			throw new RestHandlerException(
					"Connection timed out while communicating with the server.", ex);
		} catch (SSLException ex) {
			CapiTrace.WriteError(ex, "SSL Error.");
			throw new RestHandlerException(
					"Failed to connect to the server because a secure connection could not be established. This may be caused because your device has an incorrect date or time set. Go to settings -> Date & Time to check this.");
		} catch (IOException ex) {
			String message = ex.getMessage();
			// && binds tighter than ||, so an UnknownHostException maps to HttpNotFoundException
			// even when its message is null, while the two malformed-URL patterns need a non-null
			// message.
			if (message != null &&
					(message.matches(".*?Incomplete.*?sequence in authority.*") ||
							message.matches(".*?Invalid.*?sequence.*?in path.*")
					) ||
					ex instanceof UnknownHostException) {
				throw new HttpNotFoundException(requestUrl, ex);
			}

			if (message != null && hostNameNotVerified.matcher(message).matches()) {
				throw new HttpNotFoundException(requestUrl, ex);
			}

			throw new RestHandlerException("An error occurred while communicating with the server.", ex);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	// Retries every failure, with no verify-password special case, up to maxRetries attempts; a
	// successful attempt returns a stream whose connection is still open.
	public static <TRequest> NetworkStream PostDownloadCall(String requestUrl, TRequest request) throws HttpNotFoundException, RestHandlerException {
		int numTries = 1;
		while (numTries <= maxRetries) {
			try {
				return PostDownloadCall(requestUrl, request, 0);
			} catch (Exception ex) {
				if (numTries == maxRetries) {
					throw ex;
				}
				// Wait a moment for the next try
				Delay(delayBetweenWebRequestRetries);
			}
			++numTries;
		}
		return null;
	}

	private static <TRequest> NetworkStream PostDownloadCall(String requestUrl, TRequest request, int numberOfRedirects) throws HttpNotFoundException, RestHandlerException {
		HttpURLConnection connection = null;
		// Only error responses and connection failures close the connection; a returned stream keeps it open.
		boolean closeConnection = false;
		try {
			URL url = new URL(requestUrl);
			connection = (HttpURLConnection) url.openConnection();

			SetUserAgent(connection);

			connection.setConnectTimeout(webRequestTimeout);
			// Only the read timeout differs from PostApiCall; connecting still uses
			// webRequestTimeout.
			connection.setReadTimeout(webDownloadTimeout);
			connection.setInstanceFollowRedirects(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-type", "application/json");

			String body;
			try (BufferedOutputStream stream = new BufferedOutputStream(connection.getOutputStream())) {
				body = Utils.gson.toJson(request);
				stream.write(body.getBytes(Charset.defaultCharset()));
			}

			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_PROXY_AUTH) {
				closeConnection = true;
				throw new RestHandlerException("Unable to connect through system proxy or the proxy settings are incorrect.");
			} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				closeConnection = true;
				throw new HttpNotFoundException(requestUrl);
			} else if (responseCode >= 400) {
				closeConnection = true;
				throw new RestHandlerException(String.format(
						"The connection to %s://%s returned (%d) %s.", url.getProtocol(), url.getHost(),
						responseCode, connection.getResponseMessage()), requestUrl, body);
			} else if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
					responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
					responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
					responseCode == HTTP_TEMPORARY_REDIRECT) {
				String redirect = connection.getHeaderField("Location");
				if (numberOfRedirects > maxRedirects) {
					closeConnection = true;
					throw new HttpNotFoundException(String.format("The project link redirected more than %d times.", maxRedirects));
				} else {
					// Follows the redirect with the counter raised by one; the nested call opens
					// and manages its own connection.
					return PostDownloadCall(redirect, request, numberOfRedirects + 1);
				}
			} else {
				List<String> contentTypes = connection.getHeaderFields().get("Content-Type");
				// For a download a JSON reply always means failure, and its Error field becomes
				// the exception message; closeConnection is set before reading so a read failure
				// still disconnects.
				if (contentTypes.contains("application/json") || contentTypes.contains("application/json; charset=utf-8")) {
					closeConnection = true;
					String responseData;
					try (InputStream stream = connection.getInputStream()) {
						responseData = StreamUtils.readToString(stream);
					}
					ApiResponse apiResponse = Utils.gson.fromJson(responseData, ApiResponse.class);
					throw new RestHandlerException(String.format("The server returned the following error message: %s.", apiResponse.Error), requestUrl, body);
				} else if (contentTypes.contains("application/octet-stream")) {
					// Only an exact application/octet-stream value yields data; the connection is
					// handed over live inside the NetworkStream and is not disconnected here.
					return new NetworkStream(connection, connection.getInputStream());
				} else {
					closeConnection = true;
					throw new RestHandlerException(String.format("The connection returned an unexpected content type %s.", contentTypes.toString()));
				}
			}
		} catch (SocketException ex) {
			// Every failure path sets closeConnection so that finally disconnects; only the two
			// returning paths leave it false.
			closeConnection = true;
			throw new RestHandlerException(
					"Connection timed out while communicating with the server.");
		} catch (SSLException ex) {
			closeConnection = true;
			CapiTrace.WriteError(ex, "SSL Error.");
			throw new RestHandlerException(
					"Failed to connect to the server because a secure connection could not be established. This may be caused because your device has an incorrect date or time set. Go to settings -> Date & Time to check this.");
		} catch (IOException ex) {
			closeConnection = true;
			String message = ex.getMessage();
			if (message != null &&
					(message.matches(".*?Incomplete.*?sequence in authority.*") ||
							message.matches(".*?Invalid.*?sequence.*?in path.*")
					) ||
					ex instanceof UnknownHostException) {
				throw new HttpNotFoundException(requestUrl, ex);
			}

			if (message != null && hostNameNotVerified.matcher(ex.getMessage()).matches()) {
				throw new HttpNotFoundException(requestUrl);
			}

			throw new RestHandlerException("An error occurred while communicating with the server.", ex);
		} finally {
			if (closeConnection && connection != null) {
				connection.disconnect();
			}
		}
	}

	// Identifies each request as CAPI/<app version name> (Android <OS release>).
	private static void SetUserAgent(HttpURLConnection connection) {
		connection.setRequestProperty("User-Agent",
				String.format("CAPI/%s (Android %s)", BuildConfig.VERSION_NAME, Build.VERSION.RELEASE));
	}

	// An interrupt cuts the pause short and is swallowed, so the calling retry loop goes straight
	// on to its next attempt.
	private static void Delay(long duration) {
		try {
			Thread.sleep(duration);
		} catch (InterruptedException ignored) {
		}
	}
}
