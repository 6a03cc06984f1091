/*
 * Builds signed request URLs for a remote XML API and sends requests over HTTP, returning either
 * the parsed XML root or the response stream handed to a StreamProcessor. Each signature is an
 * HMAC-SHA1 over the API class name, the access key id and an expiry five minutes ahead, and that
 * class and expiry must also appear in the query string. Requests pass from the public execute
 * overloads, which reset ProxyDetection's retry count, to executeWithoutReset, which catches
 * network errors and retries after proxy detection, to executeNoCatch. executeNoCatch logs the
 * request, sends it, checks the result code and releases the entity. Every send builds a fresh
 * HttpClient through getClient.
 */
package com.telrira.bibliotech.remote;

import com.telrira.bibliotech.SystemGateway;
import com.telrira.bibliotech.logging.LogFactory;
import com.telrira.bibliotech.util.ExceptionUtils;
import com.telrira.bibliotech.util.HMACSHA1Signature;
import com.evsalia.util.XMLUtil;

import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DecompressingHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jdom2.Element;

/**
 * Every member is static. The retry path locks on ProxyDetection.class, so only one thread at a
 * time runs proxy detection and its resend.
 */
public class RWAPIUtil {
    /**
     * Read timeout in milliseconds (60 s) for every client from getClient. A stalled read raises
     * an InterruptedIOException subclass, which sends the request down the retry path.
     */
    public static final int SOCKET_TIMEOUT = 60000;
    /**
     * Connect timeout in milliseconds (30 s). In HttpClient a connect timeout is also an
     * InterruptedIOException subclass, so it too reaches retryOrThrow.
     */
    public static final int CONNECTION_TIMEOUT = 30000;
    /**
     * Content type of every XML POST body, so the server is told the UTF-8 charset that
     * StringEntity encodes with.
     */
    public final static ContentType POST_CONTENT_TYPE = ContentType.create("text/xml","UTF-8");
    /**
     * The level of this logger decides what is written: FINE logs plain-http requests and timings,
     * and FINEST also logs full plain-http responses.
     */
    private static final Logger logger = LogFactory.getLogger("RWAPI");

    public static final String PGNUM = "pgnum";
    public static final String PGSIZE = "pgsize";
    public static final String ID = "id";
    public static final String SEARCH = "search";
    public static final String FORMAT = "format";
    public static final String INCLUDE_DATES = "includedates";

    /**
     * Get the RW expiration value in ms
     */
    public static long getExpires() {
        // Make a 5 min window
        long expires = System.currentTimeMillis() + 300000;
        // Example: if the clock reads 1,000,000 ms, this returns 1,300,000. Callers must send this
        // exact number as expires and also sign with it, because getSignature folds it into the
        // signed text.
        return expires;
    }

    /**
     * Get the signature value for the input class and expires... ie: All
     * requests for the input class expiring at the input time need to use the
     * same signature, or the call will fail.
     */
    public static String getSignature(String className, long expires) throws Exception {
        // The signed text is a plain concatenation, e.g. class user with expiry 1300000 gives
        // "user" + key id + "1300000". The class must be the one placed in the class query
        // parameter.
        String signatureData = className + getAccessKeyId() + expires;
        // The secret key only feeds the HMAC and never goes into a URL, while the access key id is
        // sent openly as accesskeyid.
        String signature = HMACSHA1Signature.calculate(signatureData, getSecretKey());
        return signature;
    }

    /**
     * Opens a new session for the given account and returns its session id.
     */
    public static String getSessionId(String loginName, String password, String groupCode, long expires) throws Exception{

        String sessionId = null;
        Element requestXML = new Element("RWRequest");
        requestXML.setAttribute("class", "authentication");
        requestXML.setAttribute("method", "newsess");

        Element acctInfo = new Element("AcctInfo");
        acctInfo.setAttribute("loginName", loginName);
        acctInfo.setAttribute("groupCode", groupCode);
        acctInfo.setAttribute("password", password);

        requestXML.addContent(acctInfo);
        // The pretty-printed XML becomes the POST body, so the credentials travel in the AcctInfo
        // attributes rather than in the URL.
        String requestXMLString = XMLUtil.pretty(requestXML);

        // Signed for class authentication to match the class parameter below. The caller's expires
        // value must be the one written into the URL.
        String signature = getSignature("authentication", expires);

		// Same pattern as the buildURL, but we cant because we dont have the
        // sessionId
        String url = SystemGateway.getBaseURL(true) + "?class=authentication&method=newsess&signature="
                + encode(signature) + "&expires=" + expires + "&accesskeyid=" + encode(getAccessKeyId()) + "&stateless=true";

        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(requestXMLString, POST_CONTENT_TYPE));

        // execute throws RWException for any result code other than success or not-found, so the
        // lines below run only after an accepted call.
        Element response = execute(post);
        Element result = response.getChild("RWResult");
        Element callInfo = result.getChild("CallInfo");
        // The session id comes from the sess attribute of RWResult/CallInfo. The URL builders send
        // it back as the sess parameter.
        sessionId = callInfo.getAttributeValue("sess");

        return sessionId;
    }

    public static void createTestUserAccount(String loginName, String password, String groupCode) throws Exception {

        // Build XML
        Element requestXML = new Element("RWRequest");
        requestXML.setAttribute("class", "user");
        requestXML.setAttribute("method", "create");

        Element acctInfo = new Element("AcctInfo");
        acctInfo.setAttribute("loginName", loginName);
        acctInfo.setAttribute("groupCode", groupCode);
        acctInfo.setAttribute("password", password);

        // user info
        Element e = null;
        e = new Element("userName").setText(loginName);
        acctInfo.addContent(e);
        e = new Element("eMail").setText(loginName + "@testmail.example");
        acctInfo.addContent(e);
        e = new Element("userType").setText("Other");
        acctInfo.addContent(e);
        e = new Element("userDemographics").setAttribute("uType", "5").setAttribute("focus", "7");
        acctInfo.addContent(e);
        e = new Element("focusArea").setText("Other");
        acctInfo.addContent(e);
        e = new Element("otherAccountID").setText("0");
        acctInfo.addContent(e);

        requestXML.addContent(acctInfo);

        String requestXMLString = XMLUtil.pretty(requestXML);

        // Takes its own fresh expiry, so unlike getSessionId the caller supplies none.
        long expires = RWAPIUtil.getExpires();
        String signature = RWAPIUtil.getSignature("user", expires);

        String url = SystemGateway.getBaseURL(true) + "?class=user&method=create&signature=" + encode(signature)
                + "&expires=" + expires + "&accesskeyid=" + encode(getAccessKeyId()) + "&stateless=true";

        HttpPost post = new HttpPost(url);

        post.setEntity(new StringEntity(requestXMLString, POST_CONTENT_TYPE));
        execute(post);
    }

    /**
     * Mirrors createTestUserAccount but uses method delete and sends only AcctInfo. The info log
     * runs only if execute returned, meaning the server reported success or not-found.
     */
    public static void deleteTestUserAccount(String loginName, String password, String groupCode) throws Exception {

        // Build XML
        Element requestXML = new Element("RWRequest");
        requestXML.setAttribute("class", "user");
        requestXML.setAttribute("method", "delete");

        Element acctInfo = new Element("AcctInfo");
        acctInfo.setAttribute("loginName", loginName);
        acctInfo.setAttribute("groupCode", groupCode);
        acctInfo.setAttribute("password", password);

        requestXML.addContent(acctInfo);

        String requestXMLString = XMLUtil.pretty(requestXML);

        long expires = RWAPIUtil.getExpires();
        String signature = RWAPIUtil.getSignature("user", expires);

        String url = SystemGateway.getBaseURL(true) + "?class=user&method=delete&signature=" + encode(signature)
                + "&expires=" + expires + "&accesskeyid=" + encode(getAccessKeyId()) + "&stateless=true";

        HttpPost post = new HttpPost(url);

        post.setEntity(new StringEntity(requestXMLString, POST_CONTENT_TYPE));
        execute(post);

        logger.info("Test User: " + loginName + " was deleted");
    }

    /**
     * Builds a full session-bound URL with no extra parameters. The signature and expires must
     * come from one getSignature call for className, and sessionId must be non-null because
     * URLEncoder is given it unconditionally.
     */
    public static String buildURL(String className, String methodName, String sessionId, String signature, long expires)
            throws Exception {

        StringBuilder url = new StringBuilder();

        url.append(SystemGateway.getBaseURL());
        url.append("?class=");
        url.append(className);
        url.append("&method=");
        url.append(methodName);
        url.append("&sess=");
        url.append(encode(sessionId));
        url.append("&signature=");
        url.append(encode(signature));
        url.append("&expires=");
        url.append(expires);
        url.append("&accesskeyid=");
        url.append(encode(getAccessKeyId()));

        return url.toString();
    }

    /**
     * Returns the base URL plus class and method only, with no authentication, for buildURL(token,
     * ...) to extend.
     */
    public static String buildBaseURL(String className, String methodName) throws Exception {

        StringBuilder url = new StringBuilder();
        url.append(SystemGateway.getBaseURL());
        url.append("?class=");
        url.append(className);
        url.append("&method=");
        url.append(methodName);

        return url.toString();
    }

    /**
     * Convenience form that adds no extra parameters.
     */
    public static String buildQueryString(String className, String methodName, String token) throws Exception {

        return buildQueryString(className, methodName, token, null);

    }

    public static String buildQueryString(String className, String methodName, String token, Map<String, Object> params)
            throws Exception {

        // Calculate the signature for the given class
        long expires = getExpires();
        // A fresh five-minute expiry and its matching signature are made here, so two calls a
        // millisecond apart yield different query strings.
        String signature = getSignature(className, expires);

        return buildQueryString(className, methodName, token, signature, expires, params);

    }

    /**
     * Returns only the query part, starting with "?", for the caller to append to a base URL.
     * Unlike buildURLSignature, this always writes sess, so the token must be non-null. Extra
     * parameters come after accesskeyid.
     */
    public static String buildQueryString(String className, String methodName, String token, String signature,
            long expires, Map<String, Object> params) throws RWException {

        StringBuilder query = new StringBuilder();

        query.append("?class=");
        query.append(className);
        query.append("&method=");
        query.append(methodName);
        query.append("&sess=");
        query.append(encode(token));
        query.append("&signature=");
        query.append(encode(signature));
        query.append("&expires=");
        query.append(expires);
        query.append("&accesskeyid=");
        query.append(encode(getAccessKeyId()));

        query.append(getParametersString(params));

        return query.toString();
    }

    /**
     * Produces the trailing authentication part, starting with "&". A null token leaves out sess
     * entirely, which suits calls made without a session.
     */
    public static String buildURLSignature(String token, String signature, long expires) throws RWException {

        StringBuilder url = new StringBuilder();

        if (token != null) {
            url.append("&sess=");
            url.append(encode(token));
        }
        url.append("&signature=");
        url.append(encode(signature));
        url.append("&expires=");
        url.append(expires);
        url.append("&accesskeyid=");
        url.append(encode(getAccessKeyId()));

        return url.toString();
    }

    /**
     * Appends base, then extra parameters, then authentication. For example, class user, method
     * get and params {id=7} give
     * base?class=user&method=get&id=7&sess=...&signature=...&expires=...&accesskeyid=... The
     * signature and expiry are fresh on each call.
     */
    public static String buildURL(String token, String rwClass, String rwMethod, Map<String, Object> params)
            throws Exception {

        long expires = getExpires();
        String signature = getSignature(rwClass, expires);

        StringBuilder url = new StringBuilder();
        url.append(buildBaseURL(rwClass, rwMethod));
        url.append(getParametersString(params));
        url.append(buildURLSignature(token, signature, expires));

        return url.toString();
    }

    public static Element execute(StringBuilder url) throws Exception {
        return execute(url.toString());
    }

    public static void execute(StringBuilder url, StreamProcessor processor) throws Exception{
        execute(url.toString(),processor);
    }

    /**
     * The String and StringBuilder forms always send a GET. The HttpUriRequest forms accept any
     * prepared request, such as the POSTs built above.
     */
    public static Element execute(String url) throws Exception {
        HttpGet get = new HttpGet(url);
        return execute(get);
    }

    public static void execute(String url, StreamProcessor processor) throws Exception{
        HttpGet get = new HttpGet(url);
        execute(get, processor);
    }

    /**
     * Public entry point. It clears ProxyDetection's retry count before the first attempt, while
     * retries re-enter through executeWithoutReset, so the count keeps running across them.
     */
    public static Element execute(HttpUriRequest request) throws Exception{
        ProxyDetection.clearRetryCount();
        return executeWithoutReset(request);
    }

    public static void execute(HttpUriRequest request, StreamProcessor processor) throws Exception{
        ProxyDetection.clearRetryCount();
        executeWithoutReset(request,processor);
    }

    /**
     * Only timeouts (InterruptedIOException), SocketException, SSLException and
     * UnknownHostException lead to a retry decision. An RWException from a failing result code,
     * and any other error, propagate unchanged.
     */
    private static Element executeWithoutReset(HttpUriRequest request) throws Exception {
        Element response = null;
        try {
            response = executeNoCatch(request);
        }catch(InterruptedIOException e) {
            response = retryOrThrow(request,e);
        }catch(SocketException e) {
            response = retryOrThrow(request,e);
        }catch(SSLException e) {
            response = retryOrThrow(request,e);
        }catch(UnknownHostException e) {
            response = retryOrThrow(request,e);
        }
        return response;
    }
    private static void executeWithoutReset(HttpUriRequest request, StreamProcessor processor) throws Exception {
        try {
            executeNoCatch(request,processor);
        }catch(InterruptedIOException e) {
            retryOrThrow(request,processor,e);
        }catch(SocketException e) {
            retryOrThrow(request,processor,e);
        }catch(SSLException e) {
            retryOrThrow(request,processor,e);
        }catch(UnknownHostException e) {
            retryOrThrow(request,processor,e);
        }
    }

    /**
     * Runs under the ProxyDetection class lock, and the lock stays held while the resend runs.
     * Java monitors are re-entrant, so a nested failure can come back here without blocking
     * itself. When detection declines, the original failure is wrapped by
     * ExceptionUtils.serverNotAvailable.
     */
    private static Element retryOrThrow(HttpUriRequest request, Exception e) throws Exception{
        synchronized(ProxyDetection.class) {
            if(ProxyDetection.detectOrReset()){
                getClient().getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
                return executeWithoutReset(request);
            } else {
                throw ExceptionUtils.serverNotAvailable(e);
            }
        }
    }
    /**
     * Same decision for the streaming form. On a retry, the processor is handed the stream of the
     * new response.
     */
    private static void retryOrThrow(HttpUriRequest request, StreamProcessor processor, Exception e) throws Exception{
        synchronized(ProxyDetection.class) {
            if(ProxyDetection.detectOrReset()){
                getClient().getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
                executeWithoutReset(request,processor);
            } else {
                throw ExceptionUtils.serverNotAvailable(e);
            }
        }
    }

    /**
     * Order of steps: log, send, parse the whole body into a JDOM root, stop the clock, check the
     * result code, and release the entity in finally whatever happened.
     */
    private static Element executeNoCatch(HttpUriRequest request) throws Exception {

        logRequest(request);

        HttpClient client = getClient();

        Element response = null;
        HttpResponse httpResponse = null;

        long requestStart = System.currentTimeMillis();
        long requestStop = 0;
        long rwTime = 0;
        try {

            httpResponse = client.execute(request);

            response = XMLUtil.getXMLRoot(httpResponse);

            // The total time stops after parsing but before validation, so it includes transfer
            // and parse time.
            requestStop = System.currentTimeMillis();

            // Returns the server-reported process time. On a failing code it throws RWException,
            // and the timing log below is then skipped.
            rwTime = validateResult(response);

        } finally {

            if (requestStop == 0)
                requestStop = System.currentTimeMillis();

            if(httpResponse != null){
                // Consuming the entity frees the connection, even when sending succeeded but
                // parsing or validation threw.
                EntityUtils.consumeQuietly(httpResponse.getEntity());
            }
        }

        logResponseTiming(request, requestStart, requestStop, rwTime);

        // Log full response contents if we are on FINEST and not secure
        if (logger.isLoggable(Level.FINEST) && notSecure(request))
            logger.finest("RESPONSE: \n" + XMLUtil.pretty(response, true));

        return response;
    }

    /**
     * Streaming form. A StAX reader is opened over the raw entity stream and handed to the
     * processor, which checks the result with initAndValidateResult and then reads the rest in
     * process(). Both must finish inside the try, because finally consumes the stream.
     */
    public static void executeNoCatch(HttpUriRequest request, StreamProcessor processor) throws Exception {
        logRequest(request);

        HttpClient client = getClient();

        HttpResponse httpResponse = null;

        long requestStart = System.currentTimeMillis();
        long requestStop = 0;
        long rwTime = 0;
        try {

            httpResponse = client.execute(request);
            XMLInputFactory factory = XMLInputFactory.newInstance();
            XMLStreamReader parser = factory.createXMLStreamReader(httpResponse.getEntity().getContent());

            // The clock stops as soon as the reader exists, so the time the processor spends
            // reading the body is not in the logged total.
            requestStop = System.currentTimeMillis();

            rwTime = processor.initAndValidateResult(parser);
            
            processor.process();
        } finally {

            if (requestStop == 0)
                requestStop = System.currentTimeMillis();

            if(httpResponse != null){
                EntityUtils.consumeQuietly(httpResponse.getEntity());
            }
        }

        logResponseTiming(request, requestStart, requestStop, rwTime);
    }

    /**
     * Logs only plain-http requests. A POST body is read back from its entity, which works because
     * StringEntity is repeatable.
     */
    private static void logRequest(HttpUriRequest request) throws Exception{
        // Log the request if FINE and not secure
        if (logger.isLoggable(Level.FINE) && notSecure(request)) {
            if (request instanceof HttpGet) {
                logger.fine("GET: " + request.getURI());
            } else if (request instanceof HttpPost) {
                HttpPost post = (HttpPost) request;
                logger.fine("POST: " + request.getURI() + " === CONTENTS: " + EntityUtils.toString(post.getEntity(), "UTF-8"));
            }

        }
    }
    /**
     * T is wall time, RW is the server's processTime and N is the rest. For example, start 1000,
     * stop 1450 and RW 120 log T 450, N 330 and RW 120.
     */
    private static void logResponseTiming(HttpUriRequest request, long requestStart, long requestStop, long rwTime){
        if (logger.isLoggable(Level.FINE)) {
            long totalTime = requestStop - requestStart;
            logger.fine("Timing T:\t" + totalTime + "\t= N:\t" + (totalTime - rwTime) + "\t+ RW:\t" + rwTime + "\tfor " + request.getURI());
        }
    }

    /**
     * Builds a new client on every call, each with its own BasicClientConnectionManager holding
     * one connection. A proxy found by ProxyDetection becomes the default route proxy, and
     * DecompressingHttpClient unpacks compressed response bodies transparently.
     */
    public static HttpClient getClient() throws Exception {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        InetSocketAddress detectedProxy = ProxyDetection.getDetectedProxy();
        if(detectedProxy != null){
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(detectedProxy.getHostName(),detectedProxy.getPort(),"http"));
        }

        SSLSocketFactory sslSf = SSLSocketFactory.getSocketFactory();
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("https", 443, sslSf));
        schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));

        ClientConnectionManager connection = new BasicClientConnectionManager(schemeRegistry);

        HttpClient client = new DecompressingHttpClient(new DefaultHttpClient(connection, params));

        return client;
    }

    /**
     * True only for the http scheme, so https requests are never logged at all.
     */
    protected static boolean notSecure(HttpUriRequest request) {
        // Do not log secure connections!
        return request.getURI().getScheme().equals("http");
    }

    /** Read the root response code attribute */
    public static int getResultCode(Element response) {
        // A null response and a missing or non-numeric result attribute both give 0, because
        // NumberUtils.toInt defaults to 0.
        if (response == null)
            return 0;

        int code = NumberUtils.toInt(response.getAttributeValue("result"));
        return code;
    }

    public static String getResultMessage(Element response) {
        // Returns null both for a null response and for a missing resultMsg attribute.
        String msg = response == null ? null : response.getAttributeValue("resultMsg");
        return msg;
    }

    public static int getResultMessageCode(Element response) {
        // Like getResultCode, this yields 0 for a null response or for a missing or non-numeric
        // resultMsgCode.
        int code = response == null ? 0 : NumberUtils.toInt(response.getAttributeValue("resultMsgCode"));
        return code;
    }

    /**
     * Used for batch requests. Searches a batch response, maybe containing
     * multiple results, for the response that matches the input class and
     * method.
     *
     * @return The response element for the specified class and method or null
     *         if it is not found
     */
    public static Element findBatchedResult(String className, String methodName, Element batchResult) {
        Element batchedResult = null;

        @SuppressWarnings("unchecked")
        List<Element> results = XMLUtil.getElementList(batchResult, "RWResult");
        // The first RWResult whose CallInfo class and method match, ignoring case, wins. Later
        // duplicates are ignored, and no match leaves null.
        for (Element result : results) {
            Element callInfo = result.getChild("CallInfo");
            String callClass = callInfo.getAttributeValue("class");
            String callMethod = callInfo.getAttributeValue("method");

            if (callClass.equalsIgnoreCase(className) && callMethod.equalsIgnoreCase(methodName)) {
                batchedResult = result;
                break;
            }
        }

        return batchedResult;
    }

    private static long validateResult(Element response) throws RWException, Exception {
        Element result = null;
        // Accepts either a bare RWResult root or a wrapper that holds one as a direct child.
        if (response.getName().equals("RWResult")) {
            result = response;
        } else {
            result = response.getChild("RWResult");
        }
        int code = getResultCode(result);

        // Not-found passes as a normal outcome here, so callers must check getResultCode
        // themselves to tell it apart from success.
        if (code != ResponseCode.SUCCESS.getResponseCode() && code != ResponseCode.NOT_FOUND.getResponseCode())
            throw new RWException(getResultMessage(result), getResultMessageCode(result));

        // Process Time
        long processTime = 0;
        try {
            // The last two characters are dropped and the rest is parsed, e.g. "125ms" gives 125
            // and "3s" gives 3, with no unit conversion. A missing attribute or a value shorter
            // than two characters throws inside the try and leaves 0; non-numeric text also gives
            // 0 through the default of toLong.
            String pt = result.getAttributeValue("processTime");
            // Last two characters are part of the units! - ie ms or s
            processTime = NumberUtils.toLong(pt.substring(0, pt.length() - 2), 0);
        } catch (Exception ignore) {
        }

        return processTime;

    }

    private static String getParametersString(Map<String, Object> params) {

        StringBuilder buffer = new StringBuilder();

        // A null or empty map yields an empty string, so callers can append the result without
        // checking.
        if (params != null && params.size() != 0) {

            for (Map.Entry<String, Object> entry : params.entrySet()) {

                // Ignore null values
                if (entry.getValue() == null)
                    continue;

                if (entry.getValue() instanceof List) {

                    for (Object value : ((List<?>) entry.getValue())) {
                        // Each list item becomes its own repeated key=value pair. Values are
                        // encoded as UTF-8 form data (spaces become "+"); keys are not encoded.
                        buffer.append("&" + entry.getKey() + "=" + encode(value.toString()));
                    }
                } else {
                    // Example: {search="a b", id=7} appends &search=a+b&id=7, in the map's
                    // iteration order. Keys are written raw, so they must already be URL-safe.
                    buffer.append("&" + entry.getKey() + "=" + encode(entry.getValue().toString()));
                }
            }
        }

        return buffer.toString();
    }

    /**
     * Every JVM must support UTF-8, so the checked exception is rewrapped rather than declared.
     * URLEncoder does not accept a null value.
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads config property d on every call and splits it on single spaces. It joins the second
     * token without its first four characters to the fourth token without its first three, so
     * fewer or shorter tokens raise a runtime exception.
     */
    private static String getAccessKeyId() throws RWException {
        String[] values = SystemGateway.getConfigProperty("d").split(" ");
        return values[1].substring(4) + values[3].substring(3);
    }

    /**
     * Uses the same property and split as getAccessKeyId but takes the seventh and tenth tokens,
     * so the property needs at least ten space-separated tokens.
     */
    private static String getSecretKey() throws RWException {
        String[] values = SystemGateway.getConfigProperty("d").split(" ");
        return values[6].substring(2) + values[9].substring(3);
    }

}
