/*
 * Fingerprints an installed package by hashing only the first entry of its signatures array with
 * SHA-1 and writing the digest as uppercase hex.
 */
package mibelio.chatapplib.tool;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PackageManagerUtils {

    /** The SHA-1 of the package's signing certificate in hex, or null. */
    public static String getSignature(PackageManager packageManager, String packageName) {
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(info.signatures[0].toByteArray())) {
                // %02X pads to two digits, so byte 10 gives "0A" and byte -1 gives "FF"; the
                // 20-byte digest becomes 40 characters.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
