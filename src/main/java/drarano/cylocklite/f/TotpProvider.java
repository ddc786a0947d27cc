/*
 * Produces time-based one-time codes from a Base32 secret. generateCode turns the corrected clock
 * into seconds, counts 30-second steps from it and passes that count to computeCode. computeCode
 * builds an HMAC-SHA1 signer from the decoded secret and lets TotpCodeGenerator derive a 6-digit
 * code, or a 9-digit one when a challenge is given.
 */
package drarano.cylocklite.f;

import android.content.Context;
import android.util.Log;

import drarano.cylocklite.util.AppInfo;
import drarano.cylocklite.util.Base32;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TotpProvider {
    /**
     * Shared with callers through getTimeSync, so they read the same cached correction that the
     * codes are based on.
     */
    TimeDeltaCache timeSync;
    TimeStep timeStep;


    public TotpProvider(Context context) {
        this.timeSync = new TimeDeltaCache(context);
        this.timeStep = new TimeStep(30L);
    }

    private String computeCode(String secret, final long counter, final byte[] challenge)
            throws TotpException {

        if (secret == null || secret.length() == 0) {
            throw new TotpException("Null or empty secret");
        }

        TotpCodeGenerator.Signer signer = null;
        try {
            final byte[] keyBytes = decodeSecret(secret);

            final Mac mac = Mac.getInstance("HMACSHA1");
            mac.init(new SecretKeySpec(keyBytes, ""));
            // Create a signer object out of the standard Java MAC
            // implementation.
            signer = new TotpCodeGenerator.Signer() {

                @Override
                public byte[] sign(byte[] data) {
                    return mac.doFinal(data);
                }
            };
        }
        catch (Base32.DecodeException e) {
            Log.e("TotpProvider",e.getMessage());
        }
        catch (NoSuchAlgorithmException e) {
            Log.e("TotpProvider",e.getMessage());
        }
        catch (InvalidKeyException e){
            Log.e("TotpProvider",e.getMessage());
        }
        // Decode, algorithm and key failures are only logged above and leave signer null, so all
        // three reach the caller as this one TotpException.
        if (signer == null) {
            throw new TotpException("Unable to create signer object");
        }
        // generateCode always passes a null challenge, so its codes have 6 digits.
        TotpCodeGenerator codeGenerator = new TotpCodeGenerator(signer,
                challenge == null ? 6 : 9);

        return challenge == null ? codeGenerator.generate(counter) :
                codeGenerator.generateWithChallenge(counter, challenge);
    }

    /**
     * Decodes the secret and returns it as a byte array.
     */
    private byte[] decodeSecret(String secret) throws Base32.DecodeException {
        return Base32.decode(secret);
    }

    public TimeDeltaCache getTimeSync() {
        return timeSync;
    }

    public String generateCode(final String secret) throws TotpException {
        if (secret == null || secret.isEmpty()) {
            throw new TotpException("No seed provided");
        }
        // Example: a corrected time of 95 seconds gives step 95 / 30 = 3, so the code changes
        // every 30 seconds.
        final long movingFactorValue = timeStep.getCounter(AppInfo.millisToSeconds(timeSync.getCorrectedTime()));
        return computeCode(secret, movingFactorValue, null);
    }

    public TimeStep getTimeStepConfig() {
        return timeStep;
    }

}
