/*
 * Holds the state for one authenticated download against a Graph endpoint: a bearer token, a
 * download URL, optional proxy credentials, and the HTTP client, request and response made while
 * executing. Callers set the token and URL, then call executeDownload or
 * executeDownloadUsingGraph. Each one builds a GET, picks a proxied or plain client and stores the
 * response in shared fields, and closeHttpClient must be called afterwards to release them.
 * getPBFolderItemId separately uses the Graph SDK to list the account's drives and records the id
 * of the drive whose web URL ends in a segment named PB.
 */
package com.pg.service.impl;

import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.extensions.Drive;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.graph.requests.extensions.IDriveCollectionPage;
import com.microsoft.graph.requests.extensions.IDriveCollectionRequest;
import com.microsoft.graph.requests.extensions.IDriveCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IUserRequestBuilder;
import com.pg.controller.Graph;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseFactory;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicStatusLine;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Office365DownloadServiceImplData {
    /**
     * Latest response from either execute method, kept so closeHttpClient can close it after the
     * caller has read the body.
     */
    private CloseableHttpResponse result;
    private PciAuthorizationTokenElement authorizationTokenElement;
    private String deviceUUID;
    private String downloadUrl;
    private String proxyUserName;
    private String password;
    private String host;
    private int port;
    private String driveId;
    /**
     * Built by getGraphClient(String) and used by getPBFolderItemId for the drive listing.
     */
    private IGraphServiceClient graphClient;
    /**
     * Each execute call overwrites this client and the request below, so closeHttpClient releases
     * only the most recent pair.
     */
    private CloseableHttpClient httpclient;
    private HttpGet httpGet;

    private static final String BEARER = "Bearer ";

    /**
     * Proxy settings are fixed at construction. The proxy is used only when user name, password
     * and host are all non-empty and port is above zero; for example, port 0 sends requests
     * directly.
     */
    public Office365DownloadServiceImplData(String proxyUserName, String password, String host, int port) {
        super();
        this.proxyUserName = proxyUserName;
        this.password = password;
        this.host = host;
        this.port = port;
    }

    private static Logger logger= LoggerFactory.getLogger(Office365DownloadServiceImplData.class);

    /**
     * @throws IOException
     * @throws ClientProtocolException
     */
    protected HttpResponse executeDownload() throws ClientProtocolException, IOException {
        // Builds a GET to downloadUrl carrying the bearer token of the current token element, so
        // setToken and setDownloadUrl must be called before this method.
        logger.debug(" ............new path................." + downloadUrl);
        httpGet = new HttpGet(downloadUrl);
        httpGet.addHeader("Authorization", BEARER + authorizationTokenElement.getAccessToken());
        httpGet.addHeader("Accept", "application/json;odata=verbose");
        httpGet.addHeader("Content-Type", "*/*");

        // When a decoration value is configured it is sent as the User-Agent header; a null or
        // empty value leaves the client's default agent.
        if (!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
            httpGet.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
            logger.debug("..add retry THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());
        }

        // The proxy path builds a fresh client that answers proxy authentication challenges for
        // host and port with the configured credentials. It routes only this request through the
        // proxy, through the request's RequestConfig.
        if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
                && port > 0) {
            logger.debug(" using proxy ....");
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(new AuthScope(host, port),
                    new UsernamePasswordCredentials(proxyUserName, password));

            httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();

            HttpHost proxy = new HttpHost(host, port);
            RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
            httpGet.setConfig(config);
            result = httpclient.execute(httpGet);
        } else {
            logger.debug(" without proxy ....");
            // Without a proxy the client comes from the shared SSL helper; closeHttpClient later
            // closes whichever client is stored in this field.
            httpclient = HttpClientUtil.getSSlConnection();

            result = httpclient.execute(httpGet);
        }

        // The body is not read here. It stays open for the caller to stream until closeHttpClient
        // closes the response.
        logger.debug("...Inside execute..." + result.getStatusLine().getStatusCode());
        return result;
    }

    /**
     * Builds the request and picks the proxy in the same way as executeDownload. In addition, a
     * GraphServiceException raised during the call is turned into a response that carries only
     * that exception's status code, so callers can branch on the status instead of catching.
     */
    protected CloseableHttpResponse executeDownloadUsingGraph() throws IOException, ClientProtocolException {
        try {
            httpGet = new HttpGet(downloadUrl);
            httpGet.addHeader("Authorization", BEARER + authorizationTokenElement.getAccessToken());
            httpGet.addHeader("Accept", "application/json;odata=verbose");
            httpGet.addHeader("Content-Type", "*/*");

            if (!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
                httpGet.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
                logger.debug("..add retry THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());
            }

            if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
                    && port > 0) {
                logger.debug(" using proxy ....");
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(new AuthScope(host, port),
                        new UsernamePasswordCredentials(proxyUserName, password));

                httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();

                HttpHost proxy = new HttpHost(host, port);
                RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
                httpGet.setConfig(config);
                result = httpclient.execute(httpGet);
            } else {
                logger.debug(" without proxy ....");
                httpclient = HttpClientUtil.getSSlConnection();

                result = httpclient.execute(httpGet);
            }

            logger.debug("...Inside execute..." + result.getStatusLine().getStatusCode());
        } catch (GraphServiceException e) {
            logger.error("... failed graph exception ... " + e.getResponseCode());
            HttpResponseFactory factory = new DefaultHttpResponseFactory();
            result = (CloseableHttpResponse) factory.newHttpResponse(
                    new BasicStatusLine(HttpVersion.HTTP_1_1, e.getResponseCode(), null), null);
        }
        return result;
    }

    /**
     * Returns the id of the account's drive named PB, matched without regard to case, and also
     * stores it in driveId. When several drives match, the last one in the page wins, and only the
     * first page of results is examined. An empty string means no match or a failure other than
     * 401, while the string 401 marks an authorization failure.
     */
    public String getPBFolderItemId() {
        String pbFolderItemId = "";

        try {

            // Rebuilds the client from the current token before every lookup, so a token set
            // through setToken takes effect on the next call.
            getGraphClient(authorizationTokenElement.getAccessToken());
            IUserRequestBuilder users = graphClient.users(authorizationTokenElement.getAccountId());
            IDriveCollectionRequestBuilder drives = users.drives();
            IDriveCollectionRequest buildRequests = drives.buildRequest();
            IDriveCollectionPage iDriveCollectionPages = buildRequests.get();

            for (Drive drive : iDriveCollectionPages.getCurrentPage()) {
                if (isPBDrive(drive.getRawObject().toString())) {
                    pbFolderItemId = drive.id;
                }
            }
        } catch (GraphServiceException e) {
            logger.error("GraphServiceException", e);
            // Only status 401 gets a marker value; for example, a 403 failure leaves the result as
            // the empty string.
            if (e.getResponseCode() == 401) {
                pbFolderItemId = "401";
            }
        } catch (Exception e) {
            logger.error("graph exception to get id:", e);
        }

        driveId = pbFolderItemId;
        logger.debug("driveId:" + driveId);
        return pbFolderItemId;
    }

    /**
     * Builds a Graph SDK client authenticated by the Graph provider for this token and points it
     * at the configured service root instead of the SDK default. The client is also stored in
     * graphClient for later calls.
     */
    protected IGraphServiceClient getGraphClient(String accessToken) {
        Graph graph = Graph.getInstance(accessToken);
        graphClient = GraphServiceClient.builder().authenticationProvider(graph).buildClient();
        graphClient.setServiceRoot(PCHelperConstant.getGraphUrl());
        return graphClient;
    }

    /**
     * Parses a drive's raw JSON and checks whether the last path segment of its webUrl equals PB,
     * ignoring case. A URL ending in /sites/team/pb gives true, while one ending in /PB/ gives an
     * empty segment and so false. A parse error or a missing webUrl is logged and gives false.
     */
    private static boolean isPBDrive(String json) {
        boolean pbDrive = false;
        String webUrl = "";
        try {
            JSONObject jsonObject = new JSONObject(json);
            webUrl = (String) jsonObject.get("webUrl");
            // the document library name is the last path segment of the web URL
            String docLibraryName = webUrl.substring(webUrl.lastIndexOf("/") + 1);

            if (!StringUtils.isEmpty(docLibraryName) && docLibraryName.equalsIgnoreCase("PB")) {
                pbDrive = true;
            }
        } catch (Exception e) {
            logger.error(webUrl + "...unable to get drive .... " + e.getMessage());
            pbDrive = false;
        }
        return pbDrive;
    }

    /**
     * Closes the response, then releases the request's connection, then closes the client,
     * skipping any that were never created. An IOException stops the remaining steps and is only
     * logged.
     */
    public void closeHttpClient() {
        try {
            if (result != null) {
                result.close();

            }
            if (httpGet != null) {

                httpGet.releaseConnection();
            }

            if (httpclient != null) {
                httpclient.close();
            }
        } catch (IOException e) {
            logger.error("cannot close http client..", e);
        }

    }

    public CloseableHttpResponse getResult() {
        return result;
    }

    public void setResult(CloseableHttpResponse result) {
        this.result = result;
    }

    /**
     * @return the token
     */
    public PciAuthorizationTokenElement getToken() {
        return authorizationTokenElement;
    }

    /**
     * @param authorizationTokenElement
     */
    public void setToken(PciAuthorizationTokenElement authorizationTokenElement) {
        this.authorizationTokenElement = authorizationTokenElement;
    }

    /**
     * @return the deviceUUID
     */
    public String getDeviceUUID() {
        return deviceUUID;
    }

    /**
     * @param deviceUUID the deviceUUID to set
     */
    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    /**
     * @return the downloadUrl
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * @param downloadUrl the downloadUrl to set
     */
    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * @return the driveId
     */
    public String getDriveId() {
        return driveId;
    }

    /**
     * @param driveId the driveId to set
     */
    public void setDriveId(String driveId) {
        this.driveId = driveId;
    }

    /**
     * @return the graphClient
     */
    public IGraphServiceClient getGraphClient() {
        return graphClient;
    }

    /**
     * @param graphClient the graphClient to set
     */
    public void setGraphClient(IGraphServiceClient graphClient) {
        this.graphClient = graphClient;
    }
}
