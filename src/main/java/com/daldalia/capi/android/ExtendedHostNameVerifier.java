/*
 * Decides whether a TLS peer is acceptable for a host name by first asking the wrapped default
 * verifier and, only if it refuses, running a fallback. The fallback checks the validity dates of
 * every certificate in the peer chain, logging each one. It then accepts the host only when the
 * leaf certificate's subject common name is one of three fixed wildcard names and the host sits
 * exactly one label below that wildcard's domain. Any date or peer-verification failure is logged
 * and yields false.
 */
package com.daldalia.capi.android;

import com.daldalia.capi.utils.CapiTrace;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

public class ExtendedHostNameVerifier implements HostnameVerifier {

    /**
     * Consulted first on every call; if it accepts, the fallback never runs.
     */
    private final HostnameVerifier mDefaultVerifier;

    public ExtendedHostNameVerifier(HostnameVerifier defaultVerifier) {
        mDefaultVerifier = defaultVerifier;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        boolean defaultVerifierResult = mDefaultVerifier.verify(hostname, session);

        if (defaultVerifierResult) {
            return defaultVerifierResult;
        }

        CapiTrace.WriteInfo("Starting ExtendedHostNameVerifier SSL verification logic.");

        try {
            X509Certificate[] certs = session.getPeerCertificateChain();
            for(int i = 0; i < certs.length; i++) {

                // Throws on an expired or not-yet-valid certificate, which skips the name checks
                // and ends in false through the catch below.
                certs[i].checkValidity();

                CapiTrace.WriteInfo(String.format("Certificate info: %s", certs[i].toString()));
            }

            if (certs.length > 0 && hostname != null) {
                //the server (leaf) certificate subject must name the wildcard domain:
                String subject = certs[0].getSubjectDN().getName();
                //a wildcard covers exactly one label, so the host less its first label must be the domain
                String hostDomain = hostname.substring(hostname.indexOf('.') + 1);

                // For "api.vendor.example" the domain is "vendor.example" and matches, while
                // "a.b.vendor.example" gives "b.vendor.example" and does not; a host with no dot
                // gives indexOf -1, so the whole name is compared.
                if(hasCommonName(subject, "*.vendor.example")) {
                    if(hostDomain.equals("vendor.example")) {
                        return true;
                    }
                }

                if(hasCommonName(subject, "*.survey-host.example")) {
                    if(hostDomain.equals("survey-host.example")) {
                        return true;
                    }
                }

                if(hasCommonName(subject, "*.cloudfront.net")) {
                    if(hostDomain.equals("cloudfront.net")) {
                        return true;
                    }
                }
            }
        }
        catch(CertificateExpiredException | CertificateNotYetValidException | SSLPeerUnverifiedException e) {
                CapiTrace.WriteError(e, "SSL certificate validation error.");
        }

        return false;
    }

    /**
     * Splits the DN on commas and matches any component whose name is CN, case-insensitively and
     * ignoring surrounding spaces, against the given value; e.g. "CN=*.vendor.example, O=X"
     * matches "*.VENDOR.example".
     */
    private static boolean hasCommonName(String subjectDn, String commonName) {
        for (String part : subjectDn.split(",")) {
            String trimmed = part.trim();
            if (trimmed.regionMatches(true, 0, "CN=", 0, 3)
                    && trimmed.substring(3).trim().equalsIgnoreCase(commonName)) {
                return true;
            }
        }
        return false;
    }
}
