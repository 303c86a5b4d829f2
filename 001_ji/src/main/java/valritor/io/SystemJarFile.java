/*
 * Serves classes and resources from a jar on disk and can check, while they are read, that each
 * entry was signed with the same key as the loader's own code. After open, getURL builds a jar:
 * URL whose handler reads straight from the already-open JarFile; the connection returns the entry
 * stream, wrapped in a checker when checking is on and the entry is not excluded. The check runs
 * when that stream is closed and throws SecurityException on failure. Logging goes through the
 * owning loader.
 */
package valritor.io;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class SystemJarFile implements JarClassloaderJarFile {
    private jiJarBaseClassLoader cl;
    private File f;
    private JarFile jarFile;
    private long lastAccess;
    /**
     * Enables the signing check for all entries except those listed in checkCertificateFiles.
     */
    private boolean checkCertificate;

    /**
     * These files will not do the signing check.
     */
    private List<String> checkCertificateFiles;

    /**
     * The list is held as given; an entry whose path appears in it skips the check even when
     * checking is on.
     */
    public SystemJarFile(jiJarBaseClassLoader classloader,
            boolean checkCertificate, List<String> checkCertificateFiles) {
        this.cl = classloader;
        this.lastAccess = 0;
        this.checkCertificate = checkCertificate;
        this.checkCertificateFiles = checkCertificateFiles;
    }

    /**
     * Only false is accepted; nested archives cannot be searched here, so true throws instead of
     * being ignored.
     */
    @Override
    public void setSearchUncompressedEmbeddedArchives(boolean search) {
        if (search) {
            throw new RuntimeException("Unsupported operation: Cannot search embedded archives");
        }
    }

    @Override
    public void open(File f) throws IOException {
        this.f = f;
        // The second argument makes JarFile verify signatures, which is what lets entries report
        // their code signers once read.
        this.jarFile = new JarFile(f, true); // verify signatures
    }

    /**
     * Any IOException from closing is dropped, so callers never see a close failure.
     */
    @Override
    public void close() {
        try {
            this.jarFile.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Returns null when the entry is absent. The URL's handler holds this jarFile, so open must
     * have been called first and the file must stay open while the URL is used.
     */
    @Override
    public URL getURL(String name) throws IOException {
        lastAccess = System.currentTimeMillis();
        URL u = null;
        JarEntry je = this.jarFile.getJarEntry(name);
        if (je != null) {
            // Characters that would be taken as the "!/" separator or as query or user parts are
            // percent-encoded, so the first "!" in the path is always the separator; for example
            // /tmp/a!b.jar with entry com/X.class becomes jar:file:/tmp/a%21b.jar!/com/X.class.
            String baseurl = f.toURI().toURL().toExternalForm();
            baseurl = baseurl.replace("&", "%26");
            baseurl = baseurl.replace("?", "%3F");
            baseurl = baseurl.replace("@", "%40");
            baseurl = baseurl.replace("!", "%21");
            u = new URL(null, "jar:" + baseurl + "!/" + name, new JarFileURLStreamHandler(this.jarFile));
        }
        return u;
    }

    /**
     * System jars can't be loaded in memory
     */
    @Override
    public boolean isMemoryBased() {
        return false;
    }

    @Override
    public void releaseMemory() throws IOException {
        // this is extracted jar
    }

    /**
     * Stays 0 until the first getURL call, which is the only place it is updated.
     */
    @Override
    public long getLastAccessed() {
        return this.lastAccess;
    }

    private class JarFileURLStreamHandler extends URLStreamHandler {
        private JarFile jarFile;

        /**
         * 
         * @param file the jar file containing the classes/resources
         */
        private JarFileURLStreamHandler(JarFile file) {
            this.jarFile = file;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            jiJarFileURLConnection connection = new jiJarFileURLConnection(url,
                    this.jarFile);

            return connection;
        }
    }

    /**
     * Defers the signing check to close because a JarEntry reports its code signers only after its
     * data has been read through.
     */
    private class CodeSigneCheckerInputStream extends FilterInputStream {
        private JarEntry je;

        public CodeSigneCheckerInputStream(InputStream in, JarEntry je) {
            super(in);
            this.je = je;
        }

        @Override
        public void close() throws IOException {
            super.close();
            checkCertificate();
        }

        /**
         * Compares against the code source of this class's own code: if that code is signed the
         * entry must be too, otherwise the check only logs.
         */
        private void checkCertificate() {
            // now check certificate
            CodeSigner[] classSigners = null;

            CodeSource cs = null;
            try {
                cs = this.getClass().getProtectionDomain().getCodeSource();
                classSigners = cs.getCodeSigners();
            } catch (SecurityException e) {
                // A SecurityException passes through unchanged, while any other failure is logged
                // and wrapped, so callers only ever see SecurityException.
                throw e;
            } catch (Throwable e) {
                cl.log("Could get the code signers for the current class: ",
                        e);
                throw new SecurityException("Could get the code signers for the current class",
                        e);
            }

            if (classSigners != null && classSigners.length > 0) {
                // Well ok current class is signed obtain the list of code
                // signers
                CodeSigner[] signers = this.je.getCodeSigners();
                if (signers == null || signers.length == 0) {
                    throw new SecurityException("Could not find a certificate for " + this.je.getName());
                } else {
                    if (cl.isLogEx()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Class code signers for ").append(this.je.getName()).append(": ");
                        cl.log(sb.toString());
                        for (int i = 0; i < signers.length; i++) {
                            cl.log("CodeSigner: " + signers[i].toString());
                        }
                    }
                    // check date validity and certificate
                    try {
                        // Only the first signer on each side is compared, by the public key of its
                        // first certificate.
                        checkSigner(classSigners[0], signers[0],
                                this.je.getName());
                    } catch (GeneralSecurityException e) {
                        throw new SecurityException("Code Signing Certificate is invalid",
                                e);
                    }
                    if (cl.isLogEx()) {
                        cl.log("Class " + this.je.getName() +
                                " certificate matches.");
                    }
                }
            } else {
                if (cl.isLog()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Classloader is not signed cannot check the " +
                            "certificate of class ").append(this.je.getName());
                    cl.log(sb.toString());
                }
            }
        }


        /**
         * Fails with SecurityException when the keys differ; a certificate outside its validity at
         * the timestamp throws CertificateException, which the caller wraps.
         */
        private void checkSigner(CodeSigner signer1, CodeSigner signer2,
                String className) throws GeneralSecurityException {
            validateCertificateTimestamp(signer2);
            CertPath jiCertpath = signer1.getSignerCertPath();
            CertPath entCertpath = signer2.getSignerCertPath();
            Certificate jiCertificate =
                (Certificate)jiCertpath.getCertificates().get(0);
            Certificate entCertificate =
                (Certificate)entCertpath.getCertificates().get(0);
            PublicKey jiPublicKey = jiCertificate.getPublicKey();
            if (!jiPublicKey.equals(entCertificate.getPublicKey())) {
                throw new SecurityException("Public certificate key of the " +
                        "class " + className + " in not the correct key.");
            } else {
                if (cl.isLogEx()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Public key for ").append(className).append("is valid.");
                    cl.log(sb.toString());
                }
            }
        }


        /**
         * Checks timestamps validity. Timestamp must be between BeginDate and
         * EndDate
         * @throws CertificateException if the date is invalid
         */
        private void validateCertificateTimestamp(CodeSigner signer) throws
            CertificateException {
            Certificate cert =
                (Certificate)signer.getSignerCertPath().getCertificates().get(0);

            if (cert instanceof X509Certificate) {
                if (signer.getTimestamp() != null) {
                    Date tsDate = signer.getTimestamp().getTimestamp();
                    if (tsDate != null) {
                        X509Certificate x509Cert = (X509Certificate)cert;
                        if (cl.isLogEx()) {
                            cl.log("Check the certificate date validity: " +
                                    tsDate.toString());
                        }
                        x509Cert.checkValidity(tsDate);
                        if (cl.isLogEx()) {
                            cl.log("Certificate date is valid.");
                        }
                    } else {
                        if (cl.isLogEx()) {
                            cl.log("No Date set on the timestamp for " +
                                    "certificate");
                        }
                    }
                } else {
                    if (cl.isLogEx()) {
                        cl.log("No timestamp set for certificate");
                    }
                }
            }
        }
    }

    private class jiJarFileURLConnection extends URLConnection {
        private JarFile jarFile;

        public jiJarFileURLConnection(URL url, JarFile file) throws IOException {
            super(url);
            this.jarFile = file;
        }

        @Override
        public void connect() throws IOException {
        }

        /**
         * Splits the path at its first "!" and strips one leading slash or backslash, so
         * "file:/tmp/a.jar!/com/X.class" looks up "com/X.class" in the held jarFile. Returns null
         * for a non-jar protocol or a path with no "!".
         */
        @Override
        public InputStream getInputStream() throws IOException {

            InputStream ret = null;
            String protocol = this.url.getProtocol();
            if (cl.isLogEx()) {
                cl.log("Getting inputstream for " + url);
            }
            if ("jar".equals(protocol)) {
                String path = this.url.getPath();
                int marker = path.indexOf("!");
                if (marker > -1) {
                    String archive = path.substring(0, marker);
                    String pathentry = path.substring(marker + 1, path.length());
                    if (cl.isLogEx()) {
                        cl.log("Finding " + pathentry + " in " +
                                this.jarFile.toString());
                    }
                    if (archive != null) {
                        if (pathentry.startsWith("/") || pathentry.startsWith("\\")) {
                            pathentry = pathentry.substring(1);
                        }

                        JarEntry je = this.jarFile.getJarEntry(pathentry);
                        ret = jarFile.getInputStream(je);
                        boolean checkSigning = checkCertificate;
                        // An entry named exactly in the exclusion list, in the same slash form as
                        // the stripped path, is served unwrapped.
                        if (checkSigning && checkCertificateFiles != null && checkCertificateFiles.contains(pathentry)) {
                            //do not check signing on this jar entry
                            checkSigning = false;
                            if (cl.isLogEx()) {
                                cl.log("File " + pathentry +
                                        " is not signing checked");
                            }
                        }
                        if (checkSigning) {
                            ret = new CodeSigneCheckerInputStream(ret, je);
                        }
                    }
                }
            }
            return ret;
        }

        /**
         * Reports -1 so readers do not rely on a known length.
         */
        @Override
        public int getContentLength() {
            int i = -1; //information not known
            return i;
        }
    }
}
