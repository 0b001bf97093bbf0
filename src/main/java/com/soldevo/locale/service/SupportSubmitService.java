package com.soldevo.locale.service;

import android.content.Context;
import android.content.Intent;

import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.AnalyticsSession;
import com.soldevo.locale.LooperService;
import com.soldevo.locale.ServiceEndpoints;
import com.soldevo.locale.analytics.ExceptionService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * {@code SupportSubmitService} submits a support request (the sender's email address and a message) to the support
 * server.
 */
public final class SupportSubmitService extends LooperService {

   /**
    * Type: {@code String}.
    * <p>
    * The user's email address.
    */
   private static final String senderEmailAddressExtra = SupportSubmitService.class
         .getName() + ".extra.STRING_SENDER_EMAIL_ADDRESS"; //$NON-NLS-1$

   public SupportSubmitService() {
      super(SupportSubmitService.class.getSimpleName());
   }

   /**
    * @param context Application context.
    * @param senderEmail The email address to reply to.
    * @param subject The subject line of the email.
    * @param body The body of the email.
    */
   public static void start(final Context context, final String senderEmail, final String subject,
         final String body) {
      context.startService(new Intent(context, SupportSubmitService.class)
            .putExtra(senderEmailAddressExtra, senderEmail).putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, body));
   }

   /**
    * Posts the sender as form field "email", the subject as "subject" and the body as "message" to the support URL. Any
    * failure, including a null sender or body, is swallowed, so the caller gets no result either
    * way.
    */
   @Override
   protected final void handleIntent(final Intent intent) {
      final Object[] m00 = { intent };

      final String url = ServiceEndpoints.getSupportRequestUrl(this.getApplicationContext());
      final Object[] m0 = { url };

      final String sender = intent.getStringExtra(senderEmailAddressExtra);
      final CharSequence messageBody = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
      final String messageSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);

      final AnalyticsSession session = new AnalyticsSession(this.getApplicationContext(),
            ExceptionService.class.getSimpleName(), true);
      // Opened before the try so that the outer finally always closes it, whichever branch runs
      // and whether or not it fails.
      session.open();
      try {
         try {

            /*
             * Where HttpURLConnection is preferred, send the form-encoded body with it.
             */
            if (PluginUtils.isHttpUrlConnectionPreferred()) {
               final byte[] urlRequestContent = String.format("%s=%s&%s=%s&%s=%s", "email", //$NON-NLS-1$ //$NON-NLS-2$
                     URLEncoder.encode(sender, "UTF-8"), "subject", URLEncoder.encode(messageSubject, "UTF-8"), //$NON-NLS-1$
                     "message", URLEncoder.encode(messageBody.toString(), "UTF-8")).getBytes("UTF-8"); //$NON-NLS-1$//$NON-NLS-2$
               HttpURLConnection urlConnection = null;
               OutputStream outputStream = null;
               try {
                  final URL urlObject = new URL(url);

                  urlConnection = (HttpURLConnection) urlObject.openConnection();
                  urlConnection.setReadTimeout(30000);
                  urlConnection.setDoOutput(true);
                  urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$//$NON-NLS-2$
                  // The length must equal the bytes written. A mismatch makes the write or the
                  // request fail.
                  urlConnection.setFixedLengthStreamingMode(urlRequestContent.length);

                  try {
                     outputStream = urlConnection.getOutputStream();
                     outputStream.write(urlRequestContent);
                  } finally {
                     // Closing in finally releases the stream even when the write fails.
                     if (null != outputStream) {
                        outputStream.flush();
                        outputStream.close();
                     }
                  }

                  // Reading the response code sends the request and waits for the reply. The code
                  // is then not acted on.
                  final int responseCode = urlConnection.getResponseCode();
                  final Object[] m3 = { responseCode };
               } catch (final MalformedURLException e) {
                  // Ignored; the request is dropped.
               } catch (final IOException e) {
                  // Ignored; the request is dropped.
               } finally {
                  // Releases the connection whether the request succeeded or threw.
                  if (null != urlConnection) {
                     urlConnection.disconnect();
                  }
               }
            }
            /*
             * Otherwise transmit as an HTTP POST through Apache HttpClient.
             */
            else {
               final List<NameValuePair> nvps = new ArrayList<NameValuePair>(3);
               nvps.add(new BasicNameValuePair("email", sender)); //$NON-NLS-1$
               nvps.add(new BasicNameValuePair("subject", messageSubject)); //$NON-NLS-1$
               nvps.add(new BasicNameValuePair("message", messageBody.toString())); //$NON-NLS-1$

               final HttpPost httpost = new HttpPost(url);
               // UTF-8 matches the encoding used in the HttpURLConnection branch.
               httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8")); //$NON-NLS-1$
               // A new client is made for each request, and a non-success status is not treated as
               // an error.
               final DefaultHttpClient httpClient = new DefaultHttpClient();
               try {
                  final HttpResponse response = httpClient.execute(httpost);

                  final Object[] m0x = { response.getStatusLine().getStatusCode() };
               } finally {
                  httpClient.getConnectionManager().shutdown();
               }
            }
         } catch (final Exception e) {
            // Failures to send the support request are ignored.
         }
      } finally {
         session.close();
      }
   }
}
