/*
 * Checks an HTTP release list against the running version and, if accepted, downloads, verifies
 * and launches the newest installer. checkAndSuggestUpdates parses the XML list through
 * getReleases and picks the highest version. It asks suggestUpdate and then calls performUpdate.
 * performUpdate streams the installer into the temp directory and checks its signature against an
 * embedded public key. On success it starts the installer and exits the JVM. Progress and outcomes
 * go to observers as UpdaterEvents, with end states as FINISHED events carrying a NoUpdateReason.
 * cancelDownload sets a flag that the download loop polls.
 */
package com.garvolin.lib.updater;

import com.garvolin.lib.crypto.CryptoUtils;
import com.garvolin.lib.log.Logger;
import com.garvolin.lib.observe.Observable;
import com.garvolin.lib.utils.Converter;
import com.garvolin.lib.utils.Version;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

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
     * Atomic so another thread can cancel while performUpdate blocks in its read loop.
     */
    protected AtomicBoolean mCancelDownload = new AtomicBoolean(false);

    private Observable<UpdaterEvent> mObservervable = new Observable<>();

    public Updater(String serverAddress, String releaseFileName, Version actualVersion) {
        mServerAddress = serverAddress;
        mReleaseFileName = releaseFileName;
        mActualVersion = actualVersion;
    }

    public Observable<UpdaterEvent> getObservervable() {
        return mObservervable;
    }

    /**
     * If the server cannot be reached, the list is empty and the latest release stays at the 0.0.0
     * placeholder. The outcome is then NO_UPDATE_AVAILABLE unless that placeholder ranks above the
     * running version.
     */
    public void checkAndSuggestUpdates() {
        //Get releases from server
        List<Release> releases = getReleases();
        //Get latest version from list
        Release latestRelease = getLatestRelease(releases);
        //Check if actual version is the latest
        if (Version.compareVersions(latestRelease.getVersion(), mActualVersion) > 0) {
            LOG.info("Found newer release");
            //Suggest update to user. Get newer releases
            if (suggestUpdate(latestRelease, releases)) {
                //Perform update
                performUpdate(latestRelease);
            }
            else {
                //User refuse update
                mObservervable.notifyObservers(new UpdaterEvent(UpdaterEvent.Type.FINISHED, UpdaterEvent.NoUpdateReason.USER_CANCELED));
            }
        }
        else {
            LOG.info("Actual release is the newest");
            mObservervable.notifyObservers(new UpdaterEvent(UpdaterEvent.Type.FINISHED, UpdaterEvent.NoUpdateReason.NO_UPDATE_AVAILABLE));
        }
    }

    public void cancelDownload() {
        mCancelDownload.set(true);
    }

    /**
     * Logs every release ranked above the running version and returns false, so
     * checkAndSuggestUpdates reports USER_CANCELED. Returning true is what leads to performUpdate.
     */
    protected boolean suggestUpdate(Release latestRelease, List<Release> releases) {
        LOG.info("Suggesting update");
        for (Release release: releases) {
            if (Version.compareVersions(release.getVersion(), mActualVersion) > 0) {
                LOG.info(release);
            }
        }
        return false;
    }

    protected void performUpdate(Release release) {
        LOG.info("Perform update started");
        // Clears any cancel left from an earlier run so that this download is not aborted at its
        // first chunk.
        mCancelDownload.set(false);
        BufferedInputStream in = null;
        OutputStream out = null;
        try {
            URL url = (new URI(mServerAddress + "/" + release.getInstaller())).toURL();
            URLConnection conn = url.openConnection();
            // getContentLength returns -1 when the server sends no length, and that value is
            // passed on in the progress events.
            final int contentLen = conn.getContentLength();

            mObservervable.notifyObservers(new UpdaterEvent(UpdaterEvent.Type.DOWNLOAD_STARTED, contentLen));

            in = new BufferedInputStream(conn.getInputStream());
            File tmpDir = new File(System.getProperty("java.io.tmpdir"));
            File fileOut = new File(tmpDir, release.getInstaller());
            // The installer name comes from the server's XML. Names that resolve outside the temp
            // directory, such as ../x, are rejected before anything is written.
            if (!isInsideFolder(tmpDir, fileOut)) {
                in.close();
                throw new Exception("Invalid installer name: " + release.getInstaller());
            }
            // mkdirs creates any folders the name contains, plus one named after the file itself,
            // and delete then removes that last one or an older file. A non-empty folder of that
            // name stays, and opening the output then fails.
            fileOut.mkdirs();
            fileOut.delete();
            out = new FileOutputStream(fileOut);

            byte[] data = new byte[512];
            int downloaded = 0;
            int count;
            // The same array is reused for every DOWNLOAD_UPDATE event, so an observer that keeps
            // it later reads newer counts.
            int[] updateStatus = {downloaded, contentLen};
            while (true) {
                count = in.read(data, 0, 512);
                // read returns -1 at the end of the stream, which ends the loop.
                if (count <= 0) {
                    break;
                }
                downloaded += count;
                out.write(data, 0, count);
                updateStatus[0] = downloaded;
                mObservervable.notifyObservers(new UpdaterEvent(UpdaterEvent.Type.DOWNLOAD_UPDATE, updateStatus));
                // Cancellation is checked after each chunk is written. It leaves the partial file
                // in place and sends only FINISHED with USER_CANCELED.
                if (mCancelDownload.get()) {
                    mObservervable.notifyObservers(new UpdaterEvent(UpdaterEvent.Type.FINISHED, UpdaterEvent.NoUpdateReason.USER_CANCELED));
                    in.close();
                    out.close();
                    LOG.info("Perform update canceled");
                    return;
                }
            }
            // Closing before the signature check makes sure the whole file is on disk. The second
            // close in finally has no effect on an already closed stream.
            in.close();
            out.close();

            // Installers are accepted only if they are signed for this embedded key. The signature
            // itself comes from the release entry as base64.
            String pubKeyStr = "X.509\n" +
                    "RSA\n" +
                    "PublicKey\n" +
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAidFY+EUWFmP5ADXKVBw8a5V+eBeUiFaUR/QdgzQWIw6JGeUL/atj2Ign7fszFM3xH67UncemiHUlgQMtB/GYgg9jmKNbGfQQBhKrYKfNN25XEl4tVZq4xinz2pmWH6angtDVOS2UhMnoaiddbURfoBjUND1D5QuUlYJVIZz8pcxj67YNdgddnU/jm1QxpQ6hBWh4nmuOBlbc0+C796gtHWdwv/pXOZpH3QNmHnbNZ59YhfVqtfkKQRJj2yNQpvg1ifONaRq7FAeInoRzJDK6nc3hCMja7jHyP4Yxf3HFotr3bK0tgDYn+X9RDEZPv90WpNAOXfLrnOQETkJz0cXS9QIDAQAB";

            PublicKey pubKey = (PublicKey) CryptoUtils.getKeyFromString(pubKeyStr);
            byte[] signature = Converter.fromBase64(release.getSignature());

            // System.exit does not return, so neither the finally block nor the final log line
            // runs after the installer starts. cmd.exe /C assumes Windows.
            if (CryptoUtils.checkSignature(pubKey, fileOut, signature)) {
                LOG.info("Signature is valid");
                mObservervable.notifyObservers(new UpdaterEvent(UpdaterEvent.Type.DOWNLOAD_COMPLETED, fileOut));

                //Run installer
                ProcessBuilder builder = new ProcessBuilder("cmd.exe", "/C", fileOut.getAbsolutePath());
                builder.start();
                System.exit(0);
            }
            else {
                // The rejected file is removed, and the thrown exception is reported by the catch
                // below.
                LOG.info("Signature doesn't match");
                fileOut.delete();
                throw new Exception("Signature error");
            }

        } catch (Exception e) {
            // Each failure is reported as DOWNLOAD_FAILED carrying the exception, followed by
            // FINISHED with DOWNLOAD_FAILED.
            LOG.info(e);
            mObservervable.notifyObservers(new UpdaterEvent(UpdaterEvent.Type.DOWNLOAD_FAILED, e));
            mObservervable.notifyObservers(new UpdaterEvent(UpdaterEvent.Type.FINISHED, UpdaterEvent.NoUpdateReason.DOWNLOAD_FAILED));
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        LOG.info("Perform update finished");
    }

    /**
     * Canonical paths resolve .. and links before the prefix test. The added separator keeps base
     * /tmp from accepting /tmp2/x. It also rejects the base itself, as with an empty installer
     * name.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Starts from a 0.0.0 placeholder with empty fields, which is returned for an empty list.
     * Because the comparison is strict, the first of several equal versions wins.
     */
    private Release getLatestRelease(List<Release> releases) {
        Release latest = new Release(new Version(0,0,0), "", "", "", new ArrayList<>());
        for (Release availableRelease: releases) {
            if (Version.compareVersions(availableRelease.getVersion(), latest.getVersion()) > 0) {
                latest = availableRelease;
            }
        }
        return latest;
    }

    /**
     * Any error is logged, and the releases parsed before it are returned. A release with a
     * missing tag or a non-numeric version therefore drops itself and every release after it.
     */
    private List<Release> getReleases() {
        List<Release> releases = new ArrayList<>();
        BufferedInputStream in = null;
        try {
            URL url = (new URI(mServerAddress + "/" + mReleaseFileName)).toURL();
            URLConnection conn = url.openConnection();
            // Only the connect timeout is set, and the read timeout keeps its default.
            conn.setConnectTimeout(3000);
            in = new BufferedInputStream(conn.getInputStream());
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities from the downloaded release list
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setXIncludeAware(false);
            docBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            // Raw bytes go to the parser, which determines the encoding from the XML itself.
            byte[] xmlBytes = Converter.getByteArrayFromStream(in);
            Document doc = docBuilder.parse(new ByteArrayInputStream(xmlBytes));
            doc.getDocumentElement().normalize();

            // Finds release elements at any depth, in document order.
            NodeList listOfReleases = doc.getElementsByTagName("release");

            for(int i = 0; i < listOfReleases.getLength(); i++) {
                Node release = listOfReleases.item(i);
                if (release.getNodeType() == Node.ELEMENT_NODE) {
                    Element elementRelease = (Element) release;
                    int versionHi = Integer.parseInt(getTagValue("versionHi", elementRelease));
                    int versionLo = Integer.parseInt(getTagValue("versionLo", elementRelease));
                    int versionSub = Integer.parseInt(getTagValue("versionSub", elementRelease));
                    String installer = getTagValue("installer", elementRelease);
                    String signature = getTagValue("signature", elementRelease);
                    String date = getTagValue("date", elementRelease);

                    List<String> changes = new ArrayList<>();
                    // Only the first child node of each change is read, and empty change elements
                    // are skipped.
                    NodeList listOfChanges = elementRelease.getElementsByTagName("change");
                    for(int j = 0; j < listOfChanges.getLength(); j++) {
                        final Node change = listOfChanges.item(j).getFirstChild();
                        if (change != null) {
                            changes.add(change.getNodeValue());
                        }
                    }
                    releases.add(new Release(new Version(versionHi, versionLo, versionSub), installer, signature, date, changes));
                }
            }
        } catch (Exception e) {
            LOG.info(Updater.class.toString() + ": " + e.toString());
        } finally {
            closeQuietly(in);
        }
        return releases;
    }

    private String getTagValue(String sTag, Element eElement) {
        // Takes the first element with that tag anywhere under the release. A missing tag makes
        // item(0) null, and the call throws. An empty element gives "".
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        if (nlList.getLength() <= 0) {
            return "";
        }
        Node nValue = nlList.item(0);

        return nValue.getNodeValue();
    }
}
