/*
 * Checks a server for newer releases of the running program and installs one.
 * checkAndSuggestUpdates reads a release list XML from serverAddress/releaseFileName, picks the
 * highest version and compares it with actualVersion. When the release is newer, suggestUpdate
 * decides whether performUpdate runs; the base suggestUpdate only logs and declines. performUpdate
 * streams the installer into the temp directory while publishing progress, stops early once
 * cancelDownload sets the shared flag, and verifies the file's signature against an embedded
 * public key. It then launches the installer and ends the JVM. Any path that does not end in an
 * installer launch emits a FINISHED UpdaterEvent carrying the reason.
 */
package com.garvolin.lib.updater;

import com.garvolin.lib.crypto.CryptoUtils;
import com.garvolin.lib.log.Logger;
import com.garvolin.lib.observe.Observable;
import com.garvolin.lib.utils.Converter;
import com.garvolin.lib.utils.Version;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Updater {
    static final Logger LOG = Logger.getLogger(Updater.class);

    private final String mServerAddress;
    private final String mReleaseFileName;
    protected final Version mActualVersion;

    /**
     * Written by cancelDownload and polled by the download loop, which can run on different
     * threads; cleared at the start of each performUpdate.
     */
    protected AtomicBoolean mCancelDownload = new AtomicBoolean(false);

    /**
     * Carries every UpdaterEvent this class emits.
     */
    private Observable<UpdaterEvent> mObservable = new Observable<>();
    
    public Updater(
            String serverAddress,
            String releaseFileName,
            Version actualVersion
        )
    {
        mServerAddress = serverAddress;
        mReleaseFileName = releaseFileName;
        mActualVersion = actualVersion;
    }

    public Observable<UpdaterEvent> getObservable()
    {
        return mObservable;
    }

    /**
     * Runs synchronously: fetch, decision and download all happen on the caller's thread. A failed
     * fetch gives an empty list, the 0.0.0 placeholder then wins, and for any actualVersion at or
     * above 0.0.0 the result is reported as NO_UPDATE_AVAILABLE rather than as an error.
     */
    public void checkAndSuggestUpdates()
    {
        List<Release> releases = getReleases();
        Release latestRelease = getLatestRelease(releases);

        if(Version.compareVersions(latestRelease.getVersion(), mActualVersion) > 0) 
        {
            LOG.info("Found newer release");
            // A true answer leads to performUpdate; a false one is reported as USER_CANCELED.
            if(suggestUpdate(latestRelease, releases))
                performUpdate(latestRelease);
            else
            mObservable.notifyObservers(new UpdaterEvent(UpdaterEvent.Type.FINISHED,
            UpdaterEvent.NoUpdateReason.USER_CANCELED));
        }
        else
        {
            LOG.info("Actual release is the newest");
            mObservable.notifyObservers(new UpdaterEvent(UpdaterEvent.Type.FINISHED,
                        UpdaterEvent.NoUpdateReason.NO_UPDATE_AVAILABLE));
        }
    }

    public void cancelDownload()
    {
        mCancelDownload.set(true);
    }

    /**
     * Logs each release newer than actualVersion and always returns false, so the base class never
     * downloads; a subclass must override this and return true for an update to proceed.
     */
    protected boolean suggestUpdate(Release latestRelease, List<Release> releases)
    {
        LOG.info("Suggesting update");
        for(Release release : releases)
        { 
            if(Version.compareVersions(release.getVersion(),mActualVersion) > 0)
            LOG.info(release);
        }
        return false;
    }

    protected void performUpdate(Release release) 
    {
        LOG.info("Perform update started");
        // Cleared first so that a cancel from an earlier run does not abort this download.
        mCancelDownload.set(false);
        try
        {
            // The installer name from the release list is appended to the server address as a
            // path.
            URL url = new URI(mServerAddress + "/" + release.getInstaller()).toURL();
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(3000);
            // Both 3 s limits apply to the connect and to each single read, not to the whole
            // download.
            conn.setReadTimeout(3000);
            // This is -1 when the server sends no length, and that value is passed on unchanged in
            // DOWNLOAD_STARTED and in the progress array.
            int contentLen = conn.getContentLength();
            mObservable.notifyObservers(new UpdaterEvent(UpdaterEvent.Type.DOWNLOAD_STARTED, contentLen));

            BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
            File tmpDir = new File(System.getProperty("java.io.tmpdir"));
            File fileOut = new File(tmpDir, release.getInstaller());
            // A name such as '../setup.exe', or one that resolves to the temp folder itself, is
            // refused before anything is written.
            if(!isInsideFolder(tmpDir, fileOut))
            {
                in.close();
                throw new Exception("Invalid installer file name: " + release.getInstaller());
            }
            // mkdirs creates the installer path itself as a folder along with any parents. The
            // delete on the next line removes that leaf again, or an old installer file, leaving
            // only the parent folders for names like 'win/setup.exe'.
            fileOut.mkdirs();
            fileOut.delete(); // delete installer file if already exists
            try(in; OutputStream out = new FileOutputStream(fileOut))
            {
            byte data[] = new byte[512];
            int downloaded = 0;
            int count;
            // One array instance, {downloaded, contentLen}, is sent with every DOWNLOAD_UPDATE and
            // its first slot is overwritten in place, so observers that keep it must copy the
            // values.
            int[] updateStatus = {downloaded, contentLen};
            // Reads up to 512 bytes per pass until read returns -1 at the end of the stream.
            while ((count = in.read(data, 0, 512)) > 0) 
            {
                downloaded += count;
                out.write(data, 0, count);
                updateStatus[0] = downloaded;
                mObservable.notifyObservers(new UpdaterEvent(UpdaterEvent.Type.DOWNLOAD_UPDATE, updateStatus));
                // Cancellation is checked after each chunk, so it takes effect within 512 bytes of
                // the request.
                if(mCancelDownload.get())
                {
                    mObservable.notifyObservers(new UpdaterEvent(UpdaterEvent.Type.FINISHED,
                                        UpdaterEvent.NoUpdateReason.USER_CANCELED));
                    in.close();
                    out.close();
                    LOG.info("Perform update canceled");
                    return;
                }
            }
            in.close();
            out.close();
            }

            // check installer signature
            String pubKeyStr = "X.509\n" +
                    "RSA\n" +
                    "PublicKey\n" +
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAidFY+EUWFmP5ADXKVBw8a5V+eBeUiFaUR/QdgzQWIw6JGeUL/atj2Ign7fszFM3xH67UncemiHUlgQMtB/GYgg9jmKNbGfQQBhKrYKfNN25XEl4tVZq4xinz2pmWH6angtDVOS2UhMnoaiddbURfoBjUND1D5QuUlYJVIZz8pcxj67YNdgddnU/jm1QxpQ6hBWh4nmuOBlbc0+C796gtHWdwv/pXOZpH3QNmHnbNZ59YhfVqtfkKQRJj2yNQpvg1ifONaRq7FAeInoRzJDK6nc3hCMja7jHyP4Yxf3HFotr3bK0tgDYn+X9RDEZPv90WpNAOXfLrnOQETkJz0cXS9QIDAQAB";
            PublicKey pubKey = (PublicKey) CryptoUtils.getKeyFromString(pubKeyStr);
            // Whitespace is stripped from the signature text before Base64 decoding, since the XML
            // value may be wrapped or indented.
            byte[] signature = Converter.fromBase64(release.getSignature().replaceAll("\\s+", ""));
            // The check runs over the file already on disk. Only a match leads to
            // DOWNLOAD_COMPLETED and the launch; a mismatch deletes the file and throws into the
            // catch below.
            if(CryptoUtils.checkSignature(pubKey, fileOut, signature))
            {
                LOG.info("Signature is valid");
                mObservable.notifyObservers(new UpdaterEvent(UpdaterEvent.Type.DOWNLOAD_COMPLETED, fileOut));
            }
            else
            {
                LOG.info("Signature doesn't match");
                fileOut.delete();                
                throw new Exception("Signature error");
            }

            LOG.info("Running the installer " + fileOut.getCanonicalPath());
            // explorer.exe opens the file through the Windows shell, so the launch depends on
            // running on Windows.
            ProcessBuilder builder = new ProcessBuilder("explorer.exe", fileOut.getCanonicalPath());
            LOG.info("Process builder created");
            builder.inheritIO();
            LOG.info("Process builder inheritIO");
            Process process = builder.start();
            LOG.info("Process started" + process.info());

            LOG.info("Sleeping to ensure installer process is detached");
            // The 2 s pause gives the started installer time before the JVM ends.
            Thread.sleep(2000);

            // exit the app for the installer
            LOG.info("Exiting app");
            // Ends the whole JVM, so nothing after this runs on success; the log line after the
            // catch is reached only through the failure path.
            System.exit(0);
        }
        catch(Exception e)
        {
            // Any failure while building the URL, connecting, writing, checking the signature or
            // launching ends here and is reported as DOWNLOAD_FAILED with the exception, then
            // FINISHED.
            LOG.info(e);
            mObservable.notifyObservers(new UpdaterEvent(UpdaterEvent.Type.DOWNLOAD_FAILED, e));
            mObservable.notifyObservers(new UpdaterEvent(UpdaterEvent.Type.FINISHED,
                                    UpdaterEvent.NoUpdateReason.DOWNLOAD_FAILED));
        }
 
        LOG.info("Perform update finished");
        
    }

    /**
     * Canonical paths resolve '..' and links, and Path.startsWith compares whole name elements. So
     * with folder /tmp the name '../etc/x' becomes /etc/x and returns false, and /tmp2/x does not
     * count as inside /tmp. A file equal to the folder itself also returns false.
     */
    private static boolean isInsideFolder(File folder, File file) throws java.io.IOException
    {
        File canonicalFolder = folder.getCanonicalFile();
        File canonicalFile = file.getCanonicalFile();
        return !canonicalFile.equals(canonicalFolder)
                && canonicalFile.toPath().startsWith(canonicalFolder.toPath());
    }

    /**
     * Starts from a 0.0.0 placeholder with empty fields. The strict comparison keeps the first of
     * several equal versions, and an empty list returns the placeholder.
     */
    private Release getLatestRelease(List<Release> releases)
    {
        Release latest = new Release(new Version(0,0,0),"","","",new ArrayList<>());
        for(Release availableRelease : releases)
        {
            if(Version.compareVersions(availableRelease.getVersion(), latest.getVersion()) > 0)
                latest = availableRelease;
        }
        return latest;
    }

    /**
     * Any exception is logged and the list built so far is returned, so a bad entry midway drops
     * that release and every one after it.
     */
    private List<Release> getReleases() {
        List<Release> releases = new ArrayList<>();
        try 
        {
            URL url = new URI(mServerAddress + "/" + mReleaseFileName).toURL();
            URLConnection conn = url.openConnection();
            if (conn instanceof HttpsURLConnection)
            {
                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                HostnameVerifier originalVarifier = httpsConn.getHostnameVerifier();
                // Wraps the default verifier and falls back to the CN scan below only when the
                // default verifier says no; that scan checks each X.509 certificate in the peer
                // chain.
                httpsConn.setHostnameVerifier(new HostnameVerifier(){
                        
                        @Override
                        public boolean verify(String hostname, SSLSession session)
                        {
                            boolean result = originalVarifier.verify(hostname, session);
                            if(result)
                            {
                                return true;
                            }                        
                            try
                            {
                                // accept the update server certificate even if the host name doesn't match
                                Certificate[] certs = session.getPeerCertificates();
                                for(Certificate cert : certs)
                                {
                                    if(cert instanceof X509Certificate)
                                    {
                                        X509Certificate x509cert = (X509Certificate) cert;
                                        String subject  = x509cert.getSubjectX500Principal().getName();
                                        // The RFC 2253 subject is parsed into its RDNs; the
                                        // attribute type is compared ignoring case, the CN value
                                        // exactly.
                                        for(Rdn rdn : new LdapName(subject).getRdns())
                                        {
                                            if(rdn.getType().equalsIgnoreCase("CN")
                                                    && "ssl.updates.example".equals(rdn.getValue()))
                                                return true;
                                        }
                                    }
                                }
                            }
                            catch(SSLPeerUnverifiedException | InvalidNameException e)
                            {
                                // A missing chain or an unparsable subject falls through to false,
                                // which rejects the connection.
                                e.printStackTrace();
                            }
                            return false;
                        }
                    });
            }
            // Set before getInputStream, which opens the connection.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            
            try(BufferedInputStream in = new BufferedInputStream(conn.getInputStream()))
            {

            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // These settings stop the parser from resolving external entities, external DTDs and
            // XIncludes while it reads the release list.
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docBuilderFactory.setXIncludeAware(false);
            docBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                        
            // Converter turns the response into a byte array, which is then parsed from memory.
            Document doc = docBuilder.parse(new ByteArrayInputStream(Converter.getByteArrayFromStream(in)));
            // normalize merges adjacent text nodes, so the first-child read in getTagValue sees
            // the whole text.
            doc.getDocumentElement().normalize();
            // Matches release elements at any depth, in document order.
            NodeList listOfReleases = doc.getElementsByTagName("release"); 
            for (int i = 0; i < listOfReleases.getLength(); i++)
            {
                Node release = listOfReleases.item(i);
                if (release.getNodeType() == Node.ELEMENT_NODE) 
                {
                    Element eElement = (Element) release;
                    // A missing or non-numeric version field throws NumberFormatException, which
                    // ends the loop through the outer catch.
                    int versionHi = Integer.parseInt(getTagValue("versionHi", eElement));
                    int versionLo = Integer.parseInt(getTagValue("versionLo", eElement));
                    int versionSub = Integer.parseInt(getTagValue("versionSub", eElement));
                    String installer = getTagValue("installer", eElement);
                    String signature = getTagValue("signature", eElement);
                    String date = getTagValue("date", eElement);
                    List<String> changes = new ArrayList<>();
                    NodeList listOfChanges = eElement.getElementsByTagName("change");
                    for(int j = 0; j < listOfChanges.getLength(); j++)
                    {
                        // Only the first child of each change element is kept; an empty change
                        // element has no child and is skipped.
                        Node change = listOfChanges.item(j).getFirstChild();
                        if(change != null)
                            changes.add(change.getNodeValue());
                    }
                    releases.add(new Release(new Version(versionHi, versionLo, versionSub),
                                            installer,
                                            signature,
                                            date,
                                            changes));
                }
            }
            }
        }
        catch(Exception e)
        {
            LOG.info(Updater.class.toString() + ": " + e.toString());
        }  
        return releases;
    }

    private String getTagValue(String sTag, Element eElement) {
        // Takes the first descendant with the tag. When the tag is absent, item(0) is null and the
        // call throws, which getReleases catches; an empty element yields an empty string.
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        if(nlList.getLength() <= 0)
            return "";
        Node nValue = nlList.item(0);
        return nValue.getNodeValue();
    }

}
