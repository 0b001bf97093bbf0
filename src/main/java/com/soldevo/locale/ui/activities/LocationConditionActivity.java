/*
 * Sends a location-condition request to either a maps-based activity or one without maps, then
 * finishes itself. onCreate chooses in a fixed order: two forcing flags from the cached
 * configuration, then a flag that applies only on devices without a touchscreen, then a check of
 * the package's signing certificate, and finally whether the maps library class loads. Each
 * forwarded intent copies the original and adds FLAG_ACTIVITY_FORWARD_RESULT, so the chosen
 * activity answers this activity's caller directly. getConfiguredInt is a separate helper that
 * reads one integer from the same configuration.
 */
package com.soldevo.locale.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;

import com.soldevo.locale.Configuration2;
import com.soldevo.locale.GenericConfig;
import android.support.v4.app.FragmentActivity;
import com.soldevo.locale.LocaleApplication;
import com.soldevo.locale.Logger;

public final class LocationConditionActivity extends
        FragmentActivity {
    /**
     * Returns the configured integer when a cached configuration exists and holds the key,
     * otherwise 500; for example, with no configuration cached the result is 500.
     */
    public static int getConfiguredInt(final Context context) {
        final Configuration2 configuration = LocaleApplication.getCache(context).getConfiguration();
        if (null != configuration) {
            final GenericConfig genericConfig = configuration.genericConfig;
            if (genericConfig
                    .hasInteger("VjW8jTFSlkI4DdRu8dcfGm3or")) {
                final int value = genericConfig
                        .getInteger("VjW8jTFSlkI4DdRu8dcfGm3or");
                return value;
            }
        }
        return 500;
    }

    /**
     * Compares the first signing certificate, as a hex character string, with two fixed
     * certificate strings and returns true if either matches. A package with no signatures returns
     * true, and NameNotFoundException is rethrown as a RuntimeException.
     */
    private static boolean isSignatureValid(final Context context) {
        try {
            final PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            PackageManager.GET_SIGNATURES);
            if (info.signatures.length > 0) {
                final Signature sig = info.signatures[0];
                final String signature = sig.toCharsString();
                final String s = "30820261308201caa00302010202044aa40760300d06092a864886f70d01010505003075310b3009060355040613025553311630140603550408130d4d617373616368757365747473311230100603550407130943616d6272696467653120301e060355040a131774776f20666f72747920666f757220612e6d2e204c4c43311830160603550403130f436172746572204a65726e6967616e301e170d3039303930363139303235365a170d3339303833303139303235365a3075310b3009060355040613025553311630140603550408130d4d617373616368757365747473311230100603550407130943616d6272696467653120301e060355040a131774776f20666f72747920666f757220612e6d2e204c4c43311830160603550403130f436172746572204a65726e6967616e30819f300d06092a864886f70d010101050003818d003081890281810092561b59c7b64429c64cf69cd747cef2b956bb4d332f026b9bf51fedb1d27751b6c30e9cff365d22ca170a6de5a84fb9b0f3d47f94f2c9f1bab93763f40e4dfa01447fb1b55887284e837f0e5f82ac1ccfe4f2621569aac7c3f439b2751dc34f790aea99dd41a00048792267c720931f572c955380aa4104f59c336e9966c66f0203010001300d06092a864886f70d01010505000381810041b250f2c30e39110143b1bd655099491f4d5af085ba4dd6bc4b996b9cbb1a1cea4260cd3c17542890e28401832d5b3f0a8e25417485a9e0fb70e7d76b28e9cfce94667835d5b3f95deebc6415e2dc1a7b62db36f974b1d0ff6ecf964af22d2d1ed0f14dfbd14a37538539682a7cde0cac6f6aff3e3e0e2b142d9d9172e4418f";

                final String s2 = "308201e53082014ea00302010202044e7fc040300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3131303932353233353835365a170d3431303931373233353835365a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d0030818902818100cc17a34553458839bd7caee3bb92ac7d402b13d863a981815221a106d3716f3aa0b1739f14ec1b49dd77de4d990599fb2ce2c49f4d42bd74722a896a9891c04abb4dd7184f89d08f3035ec77d8b68bafc70e55bb5b0d467500873f73c791b4b67461ce25a7ee2c2995cc35975d64055519d32e80f820f71000c6796a3ce3597f0203010001300d06092a864886f70d0101050500038181001dc06fc63301169ba3544453d8864b23072f4180824cdcc77e51b0dac7734466238ccd8c8498e72eea0af694ab2a74b3ac81305cd15bb1b7f86f9b2b9b97d990904c3a5332b546e45ae7e1653ae6d6c39c3bb72f34f5dffed0f07462d2abe0a81c526708ad03d329c2c3ce250142c7cafc51e414eed5e61a6290f0f141df2356";

                return (s2.equals(signature) || s.equals(signature));
            }
        } catch (final PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no cached configuration genericConfig stays null, so all three flag branches are
        // skipped and only the signature and class checks decide.
        final Configuration2 configuration = LocaleApplication.getCache(getApplicationContext()).getConfiguration();
        final GenericConfig genericConfig =
                (null != configuration ? configuration.genericConfig : null);

        // The first flag forces the maps activity and takes precedence over every later check,
        // including the signature and class-availability checks.
        if (null != genericConfig
                && genericConfig
                        .getBoolean(
                                "paQzxlWcEnhplXikIIQoveVgb",
                                false)) {
            Logger.log("Using maps Location UI because of forced configuration");
            startActivity(
                    new Intent(getIntent())
                            .setClass(
                                    getApplicationContext(),
                                    LocationConditionActivityGoogleMaps.class)
                            .addFlags(
                                    Intent.FLAG_ACTIVITY_FORWARD_RESULT));
        } else if (null != genericConfig
                && genericConfig.getBoolean(
                        "8DUwBLEbqM2IlsZH54ntM86V6", false)) {
            Logger.log("Using non-maps Location UI because of forced configuration");
            startActivity(new Intent(getIntent())
                    .setClass(getApplicationContext(),
                            LocationConditionActivityNoMaps.class)
                    .addFlags(
                            Intent.FLAG_ACTIVITY_FORWARD_RESULT));
        } else if (null != genericConfig
                && genericConfig.getBoolean(
                        "rGzOEYPisLej56mdcfyXH0ppc",
                        false)
                && !getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_TOUCHSCREEN)) {
            Logger.log("Using non-maps Location UI because device does not have a touchscreen");
            startActivity(new Intent(getIntent())
                    .setClass(getApplicationContext(),
                            LocationConditionActivityNoMaps.class)
                    .addFlags(
                            Intent.FLAG_ACTIVITY_FORWARD_RESULT));
        } else if (!isSignatureValid(getApplicationContext())) {
            Logger.log("Using non-maps Location UI because package is not signed correctly and maps can't display properly");
            startActivity(new Intent(getIntent())
                    .setClass(getApplicationContext(),
                            LocationConditionActivityNoMaps.class)
                    .addFlags(
                            Intent.FLAG_ACTIVITY_FORWARD_RESULT));
        } else {
            try {
                // Class.forName throws when the maps library is not on the device; because the
                // catch covers any Exception, a failing startActivity for the maps activity also
                // falls back to the activity without maps.
                Class.forName("com.google.android.maps.MapActivity");
                startActivity(new Intent(getIntent())
                        .setClass(getApplicationContext(),
                                LocationConditionActivityGoogleMaps.class)
                        .addFlags(
                                Intent.FLAG_ACTIVITY_FORWARD_RESULT));
            } catch (final Exception e) {
                Logger.log("Using non-maps Location UI because Google Maps APIs can't be found",
                        e);
                startActivity(new Intent(getIntent())
                        .setClass(getApplicationContext(),
                                LocationConditionActivityNoMaps.class)
                        .addFlags(
                                Intent.FLAG_ACTIVITY_FORWARD_RESULT));
            }
        }

        // finish runs on every branch; because of the forward-result flag, the caller's result
        // comes from the started activity rather than from this one.
        finish();
    }
}
