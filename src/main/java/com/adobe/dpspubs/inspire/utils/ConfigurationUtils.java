package com.adobe.dpspubs.inspire.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * This class provides methods for retrieving information about the current
 * configuration of the application.
 *
 */
public class ConfigurationUtils {

    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

	private static Boolean _isDevelopmentBuild = null;

	/**
	 * Checks if the application has been signed with a developer's debug signature.  If true, it would imply a developer build.
	 * @return True if this application has been signed with a debug certificate, false otherwise.
	 */
	public static boolean isDevelopmentBuild(final Context context) {
		// The result is cached for the process lifetime after the first call; the check is not
		// synchronized.
		if (_isDevelopmentBuild == null) {
			try {
				final PackageManager packageManager = context.getPackageManager();
				final PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
				final Signature[] signatures = info.signatures;
				// A package reporting no signatures is treated as a development build.
				if (signatures == null || signatures.length == 0) {
					_isDevelopmentBuild = true;
				}
				else {
					for (Signature sig : signatures) {
						// Hash of a known debug signature
						if (sig.hashCode() == 348984625) {
							_isDevelopmentBuild = true;
							break;
						}
						try {
							final CertificateFactory cf = CertificateFactory.getInstance("X.509");
							final X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(sig.toByteArray()));
							if (cert.getSubjectX500Principal().equals(DEBUG_DN)) {
								_isDevelopmentBuild = true;
								break;
							}
						} catch (CertificateException e) { }
					}
					// Reached only when no signature matched, so the cached value defaults to
					// false.
					if (_isDevelopmentBuild == null) {
						_isDevelopmentBuild = false;
					}
				}
			}
			catch (PackageManager.NameNotFoundException e) {
				// If the package lookup fails, the build counts as a release build.
				_isDevelopmentBuild = false;
			}
		}
		return _isDevelopmentBuild;
	}

}
