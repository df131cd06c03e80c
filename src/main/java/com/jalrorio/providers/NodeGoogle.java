/*
 * Gives nodes that talk to Google data services a shared login and HTTP layer built on a
 * ClientLogin token. directLogin starts a LoginTask, whose background step calls doLogin to post
 * the credentials and keep the returned Auth value in mAuth; its completion step then updates the
 * login state and notifies observers. The GET, POST, PUT and DELETE helpers and both upload
 * methods send that token in a GoogleLogin Authorization header. On the main thread, the public
 * GET, POST, PUT and DELETE wrappers run the request on a new thread and poll for up to ten
 * seconds, passing the result through fields guarded by the instance lock.
 */
package com.jalrorio.providers;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.norritix.core.Helper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public abstract class NodeGoogle extends NodeBase
{

    /** Base address of the accounts service the login posts to; a test points it at loopback. */
    static String ACCOUNTS_SERVER = "https://www.google.com/";

    private String mCaptcha = "";
    private String mCaptchaToken = "";
    /**
     * Token taken from the Auth line of the login reply. While it is empty, the GET, POST, PUT and
     * DELETE helpers send no Authorization header, but both upload methods always send one.
     */
    private String mAuth = "";
    /**
     * Set to the username in directLogin before the login task starts, whether or not the login
     * later succeeds.
     */
    String m_sUserID = "";
    /**
     * Sent as the X-GData-Client header by MultipartPostFile.
     */
    String m_sApplicationID;
    /**
     * Sent as the X-GData-Key header, with a "key=" prefix, by MultipartPostFile.
     */
    String m_sDeveloperKey;
    /**
     * Chooses the service name sent in the login body through GetServiceKey. If it is still null
     * at login time, the switch there throws, doLogin catches the exception and the login fails.
     */
    protected eGoogleService mService;
    /**
     * These three fields carry a result from a worker thread to a waiting main-thread caller. Each
     * request clears them under the instance lock, and its worker writes them under the same lock.
     */
    private boolean m_bHTTPFinished;
    private boolean m_bHttpResult;
    private String m_sHttpResult;
    /** Identifies the newest main-thread request; only its worker may set the fields above. */
    private Object m_oHTTPRequest;

    NodeGoogle(Context c, NodeFactory.NodeType nodeType)
    {
        super(c, nodeType);
    }

    /**
     * Tells callers that this node logs in with a username and password through directLogin.
     */
    @Override
    public LoginMethod getLoginMethod()
    {
        return LoginMethod.directLogin;
    }

    /**
     * Returns whether the login task could be started, not whether the login worked. The outcome
     * arrives later through observers as LoginDone or LoginFailed.
     */
    @Override
    public boolean directLogin(String username, String password,
            boolean bRemember)
    {
        boolean success = true;
        try {
            m_sUserID = username;
            LoginTask task = new LoginTask();
            // The order of these four values is the order LoginTask.doInBackground reads them in:
            // username, password, remember flag and the node that will do the request.
            Object[] params = new Object[4];
            params[0] = username;
            params[1] = password;
            params[2] = new Boolean(bRemember);
            params[3] = this;
            task.execute(params);
        } catch (RejectedExecutionException rex) {
            success = false;
            rex.printStackTrace();
        } catch (Exception ex) {
            success = false;
            ex.printStackTrace();
        }
        // When start-up fails, the pending flag is cleared because it may already have been
        // raised, so nothing stays waiting for a task that never runs.
        if (!success)
            setLoginPending(false);
        return success;
    }

    /**
     * Posts the credentials as a form body to accounts/ClientLogin and scans the reply, which is
     * read line by line as key=value pairs. For example, a line "Auth=abc" sets mAuth to "abc" and
     * marks the node logged in. Returns true when mAuth is non-empty after the reply has been
     * read, and false on any exception.
     */
    private boolean doLogin(String username, String password)
    {
        final String sGlEnd = ACCOUNTS_SERVER + "accounts/ClientLogin";

        boolean bret = false;
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("accountType", "HOSTED_OR_GOOGLE"));
        nvps.add(new BasicNameValuePair("Email", username));
        nvps.add(new BasicNameValuePair("Passwd", password));
        nvps.add(new BasicNameValuePair("service", GetServiceKey(mService)));
        nvps.add(new BasicNameValuePair("source", "Example-MediaApp-1.0"));
        // The two captcha fields are added only when mCaptchaToken holds something.
        if (mCaptchaToken.length() > 0) {
            nvps.add(new BasicNameValuePair("logintoken", mCaptcha));
            nvps.add(new BasicNameValuePair("logincaptcha", mCaptchaToken));
        }
        // Joins the pairs into one encoded body such as
        // accountType=HOSTED_OR_GOOGLE&Email=...&Passwd=..., so special characters in the password
        // are escaped.
        String sBody = URLEncodedUtils.format(nvps, "UTF-8");

        HttpURLConnection con = null;
        try {
            URL url = new URL(sGlEnd);

            con = (HttpURLConnection) url.openConnection();
            // Enabling output makes HttpURLConnection send the request as a POST.
            con.setDoOutput(true);

            // Set some header fields
            con.setRequestProperty("Accept", "*/*");
            con.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
            con.connect();
            // Send data
            OutputStream out = new BufferedOutputStream(
                    con.getOutputStream());
            out.write(sBody.getBytes());
            out.flush();

            BufferedReader rd = new BufferedReader(new InputStreamReader(
                    con.getInputStream()));
            String sLine;
            while ((sLine = rd.readLine()) != null) {
                // Keys are compared without regard to case, so Auth, AUTH and auth all match.
                // Other keys in the reply are ignored.
                String[] pair = sLine.split("=");
                if (pair[0].compareToIgnoreCase("auth") == 0) {
                    mAuth = pair[1];
                    m_bLoggedIn = true;
                }
            }
            con.disconnect();
            bret = mAuth.length() > 0;

        } catch (MalformedURLException e) {
            e.printStackTrace();
            bret = false;
        } catch (Exception ex) {
            ex.printStackTrace();
            bret = false;
        } finally {
            // Disconnects on the exception paths as well, so a failed login does not keep the
            // connection open.
            if (con != null)
                con.disconnect();
        }
        return bret;
    }

    /**
     * Runs doLogin off the calling thread. The login-pending flag is raised in onPreExecute and
     * lowered in both onPostExecute and onCancelled. The inputs are kept in fields so that
     * onPostExecute can store the credentials after a success.
     */
    protected class LoginTask extends CustomAsyncTask<Object, Object, Object>
    {
        String username;
        String password;
        Boolean remember;
        NodeGoogle node;

        /**
         * Unpacks the parameters packed by directLogin and returns a Boolean. The result is false
         * when the login fails or throws.
         */
        @Override
        protected Boolean doInBackground(Object... params)
        {
            Log.d("Jalrorio",
                    "Google.LoginTask, task no "
                            + Thread.currentThread().getId() + ", "
                            + Thread.currentThread().getName());
            boolean ret = false;
            if (params.length >= 2) {
                username = (String) params[0];
                password = (String) params[1];
                remember = (Boolean) params[2];
                // The node is taken only when a fourth element is present and is a NodeGoogle;
                // directLogin always passes this.
                if (params.length >= 4 && params[3] instanceof NodeGoogle)
                    node = (NodeGoogle) params[3];
                // An empty username or password fails at once, without contacting the server.
                if (username.length() == 0 || password.length() == 0)
                    return new Boolean(false);
                try {
                    ret = node.doLogin(username, password);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return new Boolean(ret);
        }

        @Override
        protected void onPreExecute()
        {
            setLoginPending(true);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Object... values)
        {
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            setLoginPending(false);
        }

        /**
         * The Boolean result becomes m_bLoggedIn. Credentials are handed to RememberCredentials
         * only after a success. The node is marked changed before observers receive LoginDone or
         * LoginFailed.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            // Pending is cleared before the notification goes out, so observers already see the
            // login as finished.
            setLoginPending(false);
            if (result != null) {
                Boolean loginSuccess = (Boolean) result;
                m_bLoggedIn = loginSuccess;
                if (node != null) {
                    if (loginSuccess) {
                        node.RememberCredentials(username, password, remember);
                    }
                    NodeMessage.NodeMessageType type = loginSuccess ? NodeMessage.NodeMessageType.LoginDone
                            : NodeMessage.NodeMessageType.LoginFailed;
                    node.setChanged();
                    notifyObservers(new NodeMessage(type, node, true));
                }
            }
        }
    }

    /**
     * Services that GetServiceKey maps to a ClientLogin service name.
     */
    enum eGoogleService
    {
        ePicasa, eCalendar, eBlogger, eContacts, eDocuments, eYouTube
    };

    /**
     * On the main thread, the DELETE runs on a new thread while this thread polls every 100 ms for
     * at most 10000 ms, which is 100 checks. If the worker has not finished by then, the field
     * still holds the empty string set at the start, and that is returned. Off the main thread,
     * the request runs directly.
     */
    String HTTPDelete(final String sURL)
    {
        // This local shares the field's name, so the field is reached through this.m_sHttpResult.
        String m_sHttpResult;

        if (Helper.isMainThread()) {
            // Each call gets its own token object. A worker from an earlier call that timed out
            // finds a different token and drops its result, so it cannot overwrite a newer call's
            // result or finished flag.
            final Object request = new Object();
            synchronized (this) {
                m_oHTTPRequest = request;
                m_bHTTPFinished = false;
                this.m_sHttpResult = "";
            }

            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    String sResult = doHTTPDelete(sURL);
                    synchronized (NodeGoogle.this) {
                        if (m_oHTTPRequest == request) {
                            NodeGoogle.this.m_sHttpResult = sResult;
                            m_bHTTPFinished = true;
                        }
                    }
                }
            };
            new Thread(r).start();

            int iWaitingTime = 0;
            final int iPause = 100;
            final int iTimeout = 10000;

            // Example: a reply after 350 ms is seen on the fourth check, at 400 ms; no reply ends
            // the loop after 10000 ms.
            while (!m_bHTTPFinished && iWaitingTime < iTimeout) {
                Helper.sleepThread(iPause);
                iWaitingTime += iPause;
            }
            m_sHttpResult = this.m_sHttpResult;
        } else
            m_sHttpResult = doHTTPDelete(sURL);

        return m_sHttpResult;
    }

    /**
     * Sends a DELETE with GData-Version 2 and If-Match "*", adding the token when there is one.
     * For a 2xx status it returns the body. When that body is empty it returns the status code and
     * message instead, for example "200 OK", so success always gives a non-empty string. Other
     * statuses and exceptions give an empty string.
     */
    private String doHTTPDelete(String sURL)
    {
        String sReply = "";
        try {
            URL url = new URL(sURL);
            HttpURLConnection con = null;
            con = (HttpURLConnection) url.openConnection();
            con.setDoOutput(false);
            con.setRequestMethod("DELETE");
            // Set some header fields
            con.setRequestProperty("Accept", "*/*");
            con.setRequestProperty("GData-Version", "2");
            con.setRequestProperty("If-Match", "*"); // delete unconditionally.

            con.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");

            if (mAuth.length() > 0)
                con.setRequestProperty("Authorization", "GoogleLogin auth="
                        + mAuth);
            con.connect();

            // Receive the response from the server
            int rc = con.getResponseCode();
            if (rc >= HttpURLConnection.HTTP_OK
                    && rc < HttpURLConnection.HTTP_MULT_CHOICE) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(
                        con.getInputStream()));
                String sLine;

                while ((sLine = rd.readLine()) != null) {
                    sReply += sLine;
                }
                if (sReply.length() == 0)
                    sReply = rc + " " + con.getResponseMessage();
            } else
                sReply = "";

        } catch (MalformedURLException e) {
            e.printStackTrace();
            sReply = "";
        } catch (IOException e) {
            e.printStackTrace();
            sReply = "";
        } catch (Exception e) {
            e.printStackTrace();
            sReply = "";
        }
        return sReply;
    }

    /**
     * Same thread hand-off as HTTPDelete, but for a boolean result, which stays false if the 10
     * second wait runs out. The reply text is written into sReply by doHTTPPutXML itself, not
     * through a shared field.
     */
    public boolean HTTPPutXML(final String sURL, final String sBody,
            final StringBuilder sReply)
    {
        boolean m_bHttpResult;

        if (Helper.isMainThread()) {
            final Object request = new Object();
            synchronized (this) {
                m_oHTTPRequest = request;
                m_bHTTPFinished = false;
                this.m_bHttpResult = false;
            }

            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    boolean bResult = doHTTPPutXML(sURL, sBody, sReply);
                    synchronized (NodeGoogle.this) {
                        if (m_oHTTPRequest == request) {
                            NodeGoogle.this.m_bHttpResult = bResult;
                            m_bHTTPFinished = true;
                        }
                    }
                }
            };
            new Thread(r).start();

            int iWaitingTime = 0;
            final int iPause = 100;
            final int iTimeout = 10000;

            while (!m_bHTTPFinished && iWaitingTime < iTimeout) {
                Helper.sleepThread(iPause);
                iWaitingTime += iPause;
            }
            m_bHttpResult = this.m_bHttpResult;
        } else
            m_bHttpResult = doHTTPPutXML(sURL, sBody, sReply);

        return m_bHttpResult;
    }

    /**
     * Clears sReply, then sends sBody as an Atom XML PUT with a 15 second read timeout, adding
     * CRLF after a non-empty body. Only status 200 counts as success, so 201 or 204 return false.
     * The reply body is copied into sReply only for status 200, and only when a builder was
     * passed.
     */
    private boolean doHTTPPutXML(String sURL, String sBody, StringBuilder sReply)
    {

        boolean bReturn = false;
        if (sReply != null)
            sReply.setLength(0);
        try {
            URL url = new URL(sURL);
            HttpURLConnection con = null;
            con = (HttpURLConnection) url.openConnection();

            con.setDoOutput(true);
            con.setRequestMethod("PUT");
            // Limits how long a read of the reply may block before an exception ends the call with
            // false.
            con.setReadTimeout(15000);

            con.setRequestProperty("Accept", "*/*");
            con.setRequestProperty("GData-Version", "2");
            con.setRequestProperty("If-Match", "*"); // update unconditionally.

            con.setRequestProperty("Content-Type", "application/atom+xml");

            if (mAuth.length() > 0)
                con.setRequestProperty("Authorization", "GoogleLogin auth="
                        + mAuth);
            con.connect();
            OutputStream outStream = con.getOutputStream();
            if (outStream == null)
                bReturn = false;
            else {
                BufferedWriter wr = new BufferedWriter(
                        new OutputStreamWriter(outStream, "UTF-8"));
                if (sBody.length() > 0)
                    wr.write(sBody + "\r\n");
                wr.flush();

                // Receive the response from the server
                int status = con.getResponseCode();
                if (sReply != null) { // wants result
                    con.getResponseMessage();
                    if (status == HttpURLConnection.HTTP_OK) {
                        InputStream inStream = con.getInputStream();
                        if (inStream != null) {
                            sReply.setLength(0);

                            BufferedReader rd = new BufferedReader(
                                    new InputStreamReader(inStream));
                            String sLine;

                            while ((sLine = rd.readLine()) != null) {
                                sReply.append(sLine);
                            }
                        }
                    }
                }
                bReturn = status == HttpURLConnection.HTTP_OK;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            bReturn = false;
        } catch (IOException e) {
            e.printStackTrace();

            bReturn = false;
        }
        return bReturn;
    }

    /**
     * Same main-thread hand-off and 10 second limit as HTTPDelete, returning an empty string when
     * the wait runs out.
     */
    public String HTTPGet(final String sURL)
    {
        String m_sHttpResult;

        if (Helper.isMainThread()) {
            final Object request = new Object();
            synchronized (this) {
                m_oHTTPRequest = request;
                m_bHTTPFinished = false;
                this.m_sHttpResult = "";
            }

            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    String sResult = doHTTPGet(sURL);
                    synchronized (NodeGoogle.this) {
                        if (m_oHTTPRequest == request) {
                            NodeGoogle.this.m_sHttpResult = sResult;
                            m_bHTTPFinished = true;
                        }
                    }
                }
            };
            new Thread(r).start();

            int iWaitingTime = 0;
            final int iPause = 100;
            final int iTimeout = 10000;
            while (!m_bHTTPFinished && iWaitingTime < iTimeout) {
                Helper.sleepThread(iPause);
                iWaitingTime += iPause;
            }
            m_sHttpResult = this.m_sHttpResult;
        } else
            m_sHttpResult = doHTTPGet(sURL);

        return m_sHttpResult;
    }

    /**
     * Sends a plain GET, adding the token when there is one, and joins the reply lines without
     * separators, so "a" and "b" become "ab". A status of 400 or above makes getInputStream throw
     * in HttpURLConnection, and that ends in an empty string like any other failure.
     */
    private String doHTTPGet(String sURL)
    {
        String sReply = "";
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(sURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            if (mAuth.length() > 0)
                urlConnection.setRequestProperty("Authorization",
                        "GoogleLogin auth=" + mAuth);
            InputStream is = urlConnection.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader rd = new BufferedReader(isr);
            String sLine;
            while ((sLine = rd.readLine()) != null) {
                sReply += sLine;
            }
            urlConnection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            sReply = "";
        } catch (IOException e) {
            e.printStackTrace();
            sReply = "";
        } catch (Exception ex) {
            ex.printStackTrace();
            sReply = "";
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return sReply;
    }

    /**
     * Same hand-off as HTTPGet, with the branches in reverse order: off the main thread the POST
     * runs directly, and on it a worker runs the POST while this thread polls for up to 10
     * seconds.
     */
    public String HTTPPostXML(final String sURL, final String sBody)
    {
        String m_sHttpResult;

        if (!Helper.isMainThread()) {
            m_sHttpResult = doHTTPPostXML(sURL, sBody);
        } else {
            final Object request = new Object();
            synchronized (this) {
                m_oHTTPRequest = request;
                m_bHTTPFinished = false;
                this.m_sHttpResult = "";
            }

            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    String sResult = doHTTPPostXML(sURL, sBody);
                    synchronized (NodeGoogle.this) {
                        if (m_oHTTPRequest == request) {
                            NodeGoogle.this.m_sHttpResult = sResult;
                            m_bHTTPFinished = true;
                        }
                    }
                }
            };
            new Thread(r).start();

            int iWaitingTime = 0;
            final int iPause = 100;
            final int iTimeout = 10000;

            while (!m_bHTTPFinished && iWaitingTime < iTimeout) {
                Helper.sleepThread(iPause);
                iWaitingTime += iPause;
            }
            m_sHttpResult = this.m_sHttpResult;
        }
        return m_sHttpResult;
    }

    /**
     * Posts sBody as Atom XML, adding CRLF after a non-empty body and the token when there is one,
     * and returns the reply lines joined together. Any failure, including an error status that
     * makes getInputStream throw, returns an empty string.
     */
    private String doHTTPPostXML(String sURL, String sBody)
    {
        String sReply;
        try {
            sReply = "";
            URL url = new URL(sURL);
            HttpURLConnection con = null;
            con = (HttpURLConnection) url.openConnection();

            con.setDoOutput(true);

            con.setRequestProperty("Accept", "*/*");
            con.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
            con.setRequestProperty("Content-Type", "application/atom+xml");

            if (mAuth.length() > 0)
                con.setRequestProperty("Authorization", "GoogleLogin auth="
                        + mAuth);
            con.connect();

            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(
                    con.getOutputStream(), "UTF-8"));
            if (sBody.length() > 0)
                wr.write(sBody + "\r\n");
            wr.flush();

            // The status and message are requested only to complete the exchange; their values are
            // not checked here.
            con.getResponseCode();
            con.getResponseMessage();

            {
                BufferedReader rd = new BufferedReader(new InputStreamReader(
                        con.getInputStream()));
                String sLine;

                while ((sLine = rd.readLine()) != null) {
                    sReply += sLine;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            sReply = "";
        } catch (Exception e) {
            e.printStackTrace();
            sReply = "";
        }
        return sReply;
    }

    /**
     * Maps a service to the name sent in the login body, for example ePicasa to "lh2" and
     * eDocuments to "writely". Any constant without a case gets an empty string, and a null
     * argument throws.
     */
    String GetServiceKey(eGoogleService service)
    {
        String sServiceKey;
        switch (service) {
        case ePicasa:
            sServiceKey = "lh2";
            break;
        case eCalendar:
            sServiceKey = "cl";
            break;
        case eBlogger:
            sServiceKey = "blogger";
            break;
        case eContacts:
            sServiceKey = "cp";
            break;
        case eDocuments:
            sServiceKey = "writely";
            break;
        case eYouTube:
            sServiceKey = "youtube";
            break;
        default:
            sServiceKey = "";
            break;
        }
        return sServiceKey;
    }

    /**
     * Joins the strings, with "&" between them when separate is true. Sorting is done on the
     * caller's list in place. Example: ["b=2","a=1"] with both flags set gives "a=1&b=2", and with
     * separate false gives "a=1b=2". An empty list gives "".
     */
    String GetArgumentsString(ArrayList<String> args, boolean separate,
            boolean bSort)
    {
        String ret = "";

        if (bSort)
            Collections.sort(args);
        Iterator<String> i = args.iterator();
        while (i.hasNext()) {
            if (separate)
                ret += i.next() + "&";
            else
                ret += i.next();
        }
        // Removes the one trailing "&" left after the last element.
        if (separate && ret.length() > 0)
            ret = ret.substring(0, ret.length() - 1);
        return ret;
    }

    /**
     * Streams the item's bytes as the raw body of a POST, with its MIME type and a Slug filename,
     * and returns the reply text. Cancellation and failures return an empty string.
     */
    public String SimplePostFile(String sUrl, ContentItem item,
            TransferCallback callback)
    {
        String urlServer = sUrl;
        InputStream is = null;
        HttpURLConnection con = null;

        String sretXML = "";
        long fileSize = item.getFileSize();

        if (fileSize == 0)
            fileSize = Long.MAX_VALUE; // unknown size: send until the input ends
        try {
            is = item.getNode().getInputStream(item, callback);
            URL url = new URL(urlServer);
            con = (HttpURLConnection) url.openConnection();

            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);

            // A known size is declared as a fixed length, so exactly fileSize bytes have to be
            // written before the reply can be read.
            if (fileSize != Long.MAX_VALUE)
                con.setFixedLengthStreamingMode((int) item.getFileSize());
            con.setRequestMethod("POST");

            String mimeType = item.getMimeType();

            // With no stored MIME type, the type is looked up from the item's extension, or else
            // from the text after the last '.' in its URI. Example: "photo.JPG" becomes "jpg",
            // which maps to image/jpeg. MimeTypeMap returns null for an unknown extension.
            if (mimeType.length() == 0) {
                String extension = item.getExtension();

                if (extension == null || extension.length() == 0)
                    extension = item.getUri().substring(
                            item.getUri().lastIndexOf('.') + 1);

                MimeTypeMap mime = MimeTypeMap.getSingleton();
                mimeType = mime.getMimeTypeFromExtension(extension
                        .toLowerCase());
            }

            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Content-Type", mimeType);

            // pick up the filename
            String fName = item.getUri().substring(
                    item.getUri().lastIndexOf('/') + 1);
            if (fName.contains("%2F") || fName.contains("%2f")) {
                fName = URLDecoder.decode(fName);
                fName = fName.substring(fName.lastIndexOf('/') + 1);
            }
            con.setRequestProperty("Slug", fName);

            con.setRequestProperty("Authorization", "GoogleLogin auth="
                    + mAuth);

            DataOutputStream outputStream = new DataOutputStream(
                    con.getOutputStream());

            if (callback != null) {
                callback.startNewTransfer(item);
            }

            byte[] buffer = new byte[1024];
            long total = 0;
            // Each read is clamped so that no more than fileSize bytes go out. Example: with
            // fileSize 2500, two full reads reach 2048, and the third is cut from 1024 to 452
            // bytes, which ends the loop at 2500.
            while (total < fileSize) {
                int len = is.read(buffer);
                if (len == -1)
                    break;
                if (len + total > fileSize)
                    len = (int) (fileSize - total);
                if (len > 0)
                    outputStream.write(buffer, 0, len);
                total += len;
                if (callback != null) {
                    callback.setBytesTransferred(total);
                    // A cancelled transfer closes both streams and returns an empty string; the
                    // finally block still disconnects.
                    if (callback.isCancelled()) {
                        is.close();
                        outputStream.close();
                        return "";
                    }
                }
            }

            // Asking for the status completes the upload and waits for the server's reply before
            // the body is read.
            con.getResponseCode();
            con.getResponseMessage();

            if (callback != null)
                callback.finished();

            InputStream isResponse = con.getInputStream();
            InputStreamReader isr = new InputStreamReader(isResponse);

            BufferedReader rd = new BufferedReader(isr);
            String sLine;
            String sXML = "";

            while ((sLine = rd.readLine()) != null) {
                sXML += sLine;
            }

            sretXML = sXML;

            isResponse.close();
            is.close();

            if (fileSize == Long.MAX_VALUE)
                outputStream.close();

        } catch (Exception e) {
            sretXML = "";

            e.printStackTrace();
        } finally {
            // Closes the item's input stream on every exit path, including cancellation and
            // exceptions.
            closeQuietly(is);
            if (con != null)
                con.disconnect();
        }
        return sretXML;
    }

    /**
     * Uploads an Atom XML entry together with the file as one multipart/related body. The body is
     * an opening boundary, the XML part, a second boundary, a header naming the file's type, the
     * raw file bytes and a closing boundary. Returns the server's reply text, or an empty string
     * on cancellation or failure.
     */
    public String MultipartPostFile(String sUrl, String sXml,
            ContentItem item, TransferCallback callback)
    {
        String urlServer = sUrl;
        InputStream is = null;
        HttpURLConnection con = null;
        String sretXML = "";
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "--DATA--BOUNDARY--";
        String sXMLHeader = "";

        // pick up the filename
        String fName = item.getUri().substring(
                item.getUri().lastIndexOf('/') + 1);
        // As in SimplePostFile, but after decoding, anything from the first '&' on is also
        // dropped. Example: "a%2Fpic.jpg&x=1" becomes "pic.jpg".
        if (fName.contains("%2F") || fName.contains("%2f")) {
            fName = URLDecoder.decode(fName);
            fName = fName.substring(fName.lastIndexOf('/') + 1); // get the
                                                                 // filename
            if (fName.contains("&"))
                fName = fName.substring(0, fName.indexOf("&"));

        }

        // The delimiter is two hyphens followed by the boundary, and a blank line separates each
        // part's headers from its content.
        sXMLHeader = sXMLHeader + twoHyphens + boundary + lineEnd;
        sXMLHeader += "Content-Type: application/atom+xml; charset=UTF-8";
        sXMLHeader += lineEnd;
        sXMLHeader += lineEnd;
        sXMLHeader += sXml;
        sXMLHeader += lineEnd;
        sXMLHeader += twoHyphens + boundary + lineEnd;

        String mimeType = item.getMimeType();
        // Here the MIME type falls back only to the extension in the URI, not to the item's stored
        // extension.
        if (mimeType.length() == 0) {
            String extension = item.getUri().substring(
                    item.getUri().lastIndexOf('.') + 1);

            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(extension.toLowerCase());
        }
        sXMLHeader += "Content-Type:" + mimeType;
        sXMLHeader += lineEnd;
        sXMLHeader += "Content-Transfer-Encoding: binary";
        sXMLHeader += lineEnd;
        sXMLHeader += lineEnd;

        // The closing delimiter ends with two extra hyphens, which marks the end of the multipart
        // body.
        String sXMLTrailer = "";
        sXMLTrailer += lineEnd;
        sXMLTrailer += twoHyphens + boundary + twoHyphens;
        sXMLTrailer += lineEnd;
        sXMLTrailer += lineEnd;

        long fileSize = item.getFileSize();
        if (fileSize == 0)
            fileSize = Long.MAX_VALUE; // unknown size: send until the input ends

        try {
            long total = 0;
            is = item.getNode().getInputStream(item, callback);
            URL url = new URL(urlServer);
            con = (HttpURLConnection) url.openConnection();

            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);

            // The declared length must equal every byte written: header, file and trailer. The
            // header goes out as its UTF-8 bytes, and the trailer, which is plain ASCII, through
            // writeBytes, so both are counted in bytes. Example: a 5000-byte file with a 300-byte
            // header and a 30-char trailer gives a declared length of 5330.
            byte[] headerBytes = sXMLHeader.getBytes("UTF-8");
            if (fileSize != Long.MAX_VALUE)
                con.setFixedLengthStreamingMode((int) fileSize
                        + headerBytes.length + sXMLTrailer.length());
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");

            con.setRequestProperty("Content-Type",
                    "multipart/related; boundary=" + boundary);
            con.setRequestProperty("Slug", fName);
            con.setRequestProperty("Authorization", "GoogleLogin auth="
                    + mAuth);
            // Adds the developer key and application id that the upload service expects for this
            // kind of request.
            con.setRequestProperty("X-GData-Key", "key=" + m_sDeveloperKey);
            con.setRequestProperty("X-GData-Client", m_sApplicationID);

            DataOutputStream outputStream = new DataOutputStream(
                    con.getOutputStream());
            outputStream.write(headerBytes);

            if (callback != null) {
                callback.startNewTransfer(item);
            }

            byte[] buffer = new byte[1024];
            while (total < fileSize) {
                int len = is.read(buffer);
                if (len == -1)
                    break;
                // Reads that return no bytes are skipped, so they add nothing to the total.
                if (len >= 1) {
                    if (len + total > fileSize)
                        len = (int) (fileSize - total);

                    if (len > 0)
                        outputStream.write(buffer, 0, len);

                    total += len;
                    if (callback != null) {
                        // Cancellation is checked before progress is reported, so a cancelled
                        // transfer does not report its last chunk.
                        if (callback.isCancelled()) {
                            is.close();
                            if (fileSize == Long.MAX_VALUE)
                                outputStream.close();
                            return "";
                        } else
                            callback.setBytesTransferred(total);
                    }
                }
            }
            // Completion is reported once the file bytes have been sent, before the trailer is
            // written.
            if (callback != null)
                callback.finished();

            // The trailer is plain ASCII, so writeBytes gives the same bytes that were counted in
            // the declared length.
            outputStream.writeBytes(sXMLTrailer);

            con.getResponseCode();
            con.getResponseMessage();

            InputStream isResponse = con.getInputStream();
            InputStreamReader isr = new InputStreamReader(isResponse);

            BufferedReader rd = new BufferedReader(isr);
            String sLine;
            String sXML = "";

            while ((sLine = rd.readLine()) != null) {
                sXML += sLine;
            }

            sretXML = sXML;

            isResponse.close();
            is.close();
            if (fileSize == Long.MAX_VALUE)
                outputStream.close();
        } catch (NullPointerException npex) {
            npex.printStackTrace();
            sretXML = "";
        } catch (RuntimeException e) {
            e.printStackTrace();
            sretXML = "";
        } catch (Exception e) {
            e.printStackTrace();
            sretXML = "";
        } finally {
            closeQuietly(is);
            if (con != null)
                con.disconnect();
        }

        return sretXML;
    }

    /**
     * Opens a GET on the item's URI, without an Authorization header, and hands the open stream to
     * the caller to read and close. Returns null when the URI is malformed, the request fails or
     * the item is null.
     */
    @Override
    public InputStream getInputStream(ContentItem item, TransferCallback callback)
    {
        InputStream stream = null;
        try {
            String sUrl = item.getUri();
            Log.d("NodeGoogle.GetInputStream", "uri = " + sUrl);
            URL url = new URL(sUrl);
            HttpURLConnection httpcon = (HttpURLConnection) url
                    .openConnection();
            stream = httpcon.getInputStream();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException npex) {
            npex.printStackTrace();
        }

        return stream;
    }

    @Override
    public InputStream getMediaInputStream(String sUri)
    {
        InputStream inputStream = null;
        int tries = 0;
        // Tries up to three times: tries is 0, 1 and 2 on the attempts that run. Each failure
        // waits 100 ms. A null return means every attempt failed; a result that is not an
        // InputStream throws on the cast and counts as a failure.
        while ((inputStream == null) && (tries++ < 3))
            try {
                inputStream = (InputStream) new URL(sUri).getContent();
            } catch (Exception e) {
                e.printStackTrace();
                Helper.sleepThread(100);
            }
        return inputStream;
    }

    /**
     * Uses the local copy when loadLocalFile finds one. Otherwise the picture is decoded with 1024
     * by 1024 as its size limit.
     */
    @Override
    public Bitmap loadImage(String uri)
    {
        Bitmap b = loadLocalFile(uri);
        if (b == null)
        // fall back to decoding a size-limited copy
        {
            b = decodePicture(uri, 1024, 1024);
        }
        return b;
    }

    /**
     * Same lookup as loadImage, but the fallback decode uses the inherited thumbnail width and
     * height.
     */
    @Override
    public Bitmap loadThumbnailImage(String uri)
    {

        Bitmap b = loadLocalFile(uri);
        if (b == null)
        {
            b = decodePicture(uri, thumbWidth, thumbHeight);
        }
        return b;
    }

}
