/*
 * Static helpers that decide whether a sender package counts as the trusted management app, and
 * that ask that app for configuration. isTrustedSender accepts only one hard-coded package name.
 * It then reads that package's installed signing certificates through getInstalledSignatures and
 * toSignatureStrings and compares them with two fixed hex certificate strings. requestConfig
 * chooses, by a system property, between starting a service request and sending a
 * permission-guarded broadcast. Either way it names the caller package so the reply can be
 * addressed to it. No state is kept between calls.
 */
package com.novell.common.mdmconfig;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SignatureVerifier {
    private static final String LOG_TAG = SignatureVerifier.class.getCanonicalName();
    /**
     * Hex certificate strings in the form that Signature.toCharsString produces; the sender must
     * carry both of them to be trusted.
     */
    private static final String[] TRUSTED_SIGNATURES = {"3082026d308201d6a00302010202044cc70c79300d06092a864886f70d0101050500307b310b3009060355040613025553310b30090603550408130243413111300f0603550407130853616e204a6f736531263024060355040a131d4e6f7469667920546563686e6f6c6f677920436f72706f726174696f6e310e300c060355040b1305434f484445311430120603550403130b47617465204b6565706572301e170d3130313032363137313433335a170d3338303331333137313433335a307b310b3009060355040613025553310b30090603550408130243413111300f0603550407130853616e204a6f736531263024060355040a131d4e6f7469667920546563686e6f6c6f677920436f72706f726174696f6e310e300c060355040b1305434f484445311430120603550403130b47617465204b656570657230819f300d06092a864886f70d010101050003818d003081890281810080884c26616296388817c79f0206c983c8fbc4d6caa740c0517f229e7826366e7d6e2e1e3acbe02512081074e1eccd6c9e54d89b083d1b120e9aa3a616121a8b0278840a8ad641a7e2b6a1a0faf1c4673f0593bc825d2d39e7d921fb9af63a3a1b8963cf6c2f0f9c83a3edaacfb1383a35cfd97c2a96a5325525a4c24dfd952b0203010001300d06092a864886f70d0101050500038181002bfa1dacc80b8bbe4821e867ac0bb59f527039bfa9b17860a72938237968ce5c02afa68abdb34583988e03dad3d9db5de1c8c6a1f84b35fe4114cd0dd1e050c7a98d9b3fdd927c4367b3e6e435c96f206a3ee2eeaef9c676d65d341f423f58eb0b0d8fae2508f810f752ec1c0c591a24bddffa550d4ab86bdc8822db2b013623"
            ,
            "3082036a30820252a00302010202044e5ff61c300d06092a864886f70d01010505003077310b3009060355040613025553310b3009060355040813025554310e300c0603550407130550726f766f31153013060355040a130c4e6f76656c6c2c20496e632e311d301b060355040b13144e6f76656c6c20427573696e65737320556e6974311530130603550403130c4e6f76656c6c2c20496e632e301e170d3131303930313231313631325a170d3339303131373231313631325a3077310b3009060355040613025553310b3009060355040813025554310e300c0603550407130550726f766f31153013060355040a130c4e6f76656c6c2c20496e632e311d301b060355040b13144e6f76656c6c20427573696e65737320556e6974311530130603550403130c4e6f76656c6c2c20496e632e30820122300d06092a864886f70d01010105000382010f003082010a0282010100d8abd61443b2cf61eb9ed1286041bade520b6a0f954a43c92b01ab8c65210635843c31e8cc6cdfbff4af286e0a0971db0cfae4a6b819b789987b8c06a5b539e2ee47feecda423e25e1f32c31fd9b0d6128b7cd270a7566fcdb358c1bdf32c4af0e17602cb217759730f5d9004665c7ca52cb69980d116ac39faee1a0a5b0ddc139cc8874516f17a66bf62d995d92b048b9377bdbc5f5a2be0d1e0e01508102a5e1f5d8baf406caf6cb5f0a1332fb576b919cfe551e9bb37a88b657c1ff3fc44c2721f4a6099c65645d1738500a69573c3d2618976bdf51de5bf39835522d45c1c6f23d6b2aed426933b5df11092ba16d6977d51664cd9b55e59c352d5500220b0203010001300d06092a864886f70d01010505000382010100419f82ede67a7510a27d092f9eb01111d2f49a2199751de81c1d04de3a743e8fe380f0001ae7fd2b6c2c37e272e8221b2d6c9164a09b960269a0edd9f6c1b2617b6373d6e9eedbbf467b21657f48427d229984c0f67d31faf03de0fd89f1efaf599b6d5227bde315b342a8faa92b2416df22a2b344075daea0fe584beee3fface17b9e2533fdc495818f3e54f5f16cec4e1f386ac242a76656bdba1014db0412183cb45ed2b32217b42043b359ddda4bb1f5521613f577f8c86f7a6abee149e9a77425d97da4759a646db965f6652b87daa767c6d2566a57c7399f17a43533fcd0464c23fb21a9b5edbbaef3ce2e95b3052b0e45ad35d67a658bcd238bfa90fa"};

    /**
     * Looks up the signatures of the fixed management package. Any exception, including that
     * package not being installed, is logged and yields an empty list, which makes isTrustedSender
     * return false.
     */
    private static List<String> getInstalledSignatures(Context context) {
        try {
            final Signature[] signatures = context.getPackageManager()
                    .getPackageInfo("net.notify.zenworks", PackageManager.GET_SIGNATURES)
                    .signatures;

            if (signatures != null) {
                return toSignatureStrings(signatures);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error retrieving signatures", e);
        }

        return Collections.emptyList();
    }

    /**
     * Converts each signature to its hex char string in array order and logs each one; an empty
     * array gives an empty list.
     */
    private static List<String> toSignatureStrings(Signature[] signatures) {
        List<String> sigStrings = new ArrayList<String>();

        for (Signature sig : signatures) {
            sigStrings.add(sig.toCharsString());
            Log.e(LOG_TAG, sig.toCharsString());
        }

        return sigStrings;
    }

    /**
     * When the wrapped property is true, a started service request carries only the caller's
     * package name. Otherwise a broadcast also carries an intent whose action is the package name
     * plus .APPLY_CONFIG, so com.example.app gives com.example.app.APPLY_CONFIG.
     */
    public static void requestConfig(Context context, String configAppPackageName) {
        if (Boolean.parseBoolean(System.getProperty("com.mobileiron.wrapped", "false"))) {
            final Intent requestIntent = new Intent("com.mobileiron.REQUEST_CONFIG");
            requestIntent.putExtra("packageName", configAppPackageName);

            context.startService(requestIntent);
        } else {
            final Intent requestIntent = new Intent("net.notify.zenworks.REQUEST_CONFIG");
            requestIntent.putExtra("packageName", configAppPackageName);
            requestIntent.putExtra("configIntent", new Intent(configAppPackageName + ".APPLY_CONFIG"));

            // Only receivers that hold the named permission get this broadcast.
            context.sendBroadcast(requestIntent, "net.notify.permission.NOVELL_CONFIGURE");
        }
    }

    public static boolean isTrustedSender(Context context, String senderPkg) {
        // A null or any other package name returns false without querying PackageManager.
        if (senderPkg != null && senderPkg.equals("net.notify.zenworks")) {
            final List<String> installedSignatures = getInstalledSignatures(context);
            // Requires exactly two installed signatures, both equal to the trusted ones. Installed
            // [A, B] passes, while [A], [A, A] and [A, B, C] all fail, because the size must be
            // two and containsAll needs both A and B.
            return installedSignatures.size() == 2 && installedSignatures.containsAll(Arrays.asList(TRUSTED_SIGNATURES));
        }

        return false;
    }
}
