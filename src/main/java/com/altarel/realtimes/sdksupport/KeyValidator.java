/*
 * Validates a Base64 key string whose decoded bytes are a 128-byte signature followed by a text
 * payload. isValid checks that signature with SHA256withRSA against a public key read from a raw
 * resource. Only when the signature matches does it parse the payload into an id, a version and an
 * expiry that must still lie ahead. The constructor only stores its inputs, so getKeyId returns
 * null until isValid has parsed a payload. Errors during validation are logged, not thrown.
 */
package com.altarel.realtimes.sdksupport;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.altarel.RealTimesSDK.R;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Calendar;

public class KeyValidator {
    private boolean valid;
    private String certificate;
    private Context context;

    private Certificate certificateData;

    public KeyValidator(Context context, String certificate) {
        // Null or empty inputs fail here rather than later inside isValid.
        if (context == null || certificate == null || certificate.length() == 0) {
            throw new IllegalArgumentException("Context and certificate have to be provided");
        }
        this.context = context;
        this.certificate = certificate;

        this.certificateData = new Certificate();

        valid = false;
    }

    public boolean isValid() {
        byte[] decodedCertificate;
        byte[] signature;
        String payload;

        try {
            // Decode certificate into bytes and extract signature and payload
            decodedCertificate = Base64.decode(certificate, Base64.DEFAULT);
            signature = extractSignature(decodedCertificate);
            payload = extractPayload(decodedCertificate);

            // Validate signature and certificate
            valid = verifySignature(signature, payload);
            // The && short-circuits, so the payload is parsed and getKeyId filled only when the
            // signature matches.
            valid = valid && certificateData.parseCertificate(payload);
        } catch (Exception e) {
            Log.e("SDKKeyValidator", "Could not validate your key. Error: " + e.getMessage());
        }

        return valid;
    }

    private boolean verifySignature(byte[] signature, String payload) throws Exception {
        Signature signatureVerifier = Signature.getInstance("SHA256withRSA");
        PublicKey publicKey = loadPublicKey();
        signatureVerifier.initVerify(publicKey);
        signatureVerifier.update(payload.getBytes());
        return signatureVerifier.verify(signature);
    }

    private String extractPayload(byte[] decodedCertificate) {
        //payload starts at position 128 and goes to the end of the byte array
        byte[] array = Arrays.copyOfRange(decodedCertificate, 128, decodedCertificate.length);
        return new String(array);
    }

    private byte[] extractSignature(byte[] decodedCertificate) {
        //signature has a constant size of 128 bytes and starts at position 0
        byte[] signature = Arrays.copyOf(decodedCertificate, 128);
        return signature;
    }

    private PublicKey loadPublicKey() throws Exception {
        //load public key from raw resource file
        InputStream is = context.getResources().openRawResource(R.raw.publickey);
        byte[] buffer = new byte[is.available()];
        is.read(buffer);
        // Strips the PEM header and footer so only the Base64 body is decoded below.
        String publicKey = new String(buffer).replace("-----BEGIN PUBLIC KEY-----\n", "").replace("-----END PUBLIC KEY-----", "");
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey.getBytes(), Base64.DEFAULT)));
    }

    private class Certificate {

        private String keyId;
        private int version;
        private Calendar expiry;

        Certificate() {
        }

        private boolean parseCertificate(String certificate) {
            boolean valid = true;
            try {
                // Drops the first and last character of the payload before it is split into
                // entries.
                certificate = certificate.substring(1, certificate.length() - 1);
                // Entries are told apart by prefix: after trimming, id:k1,v:2 sets keyId to k1 and
                // version to 2. Unknown prefixes are ignored, and a repeated prefix keeps its last
                // value.
                String[] values = certificate.split(",");
                for (String value : values) {
                    if (value.startsWith("id:")) {
                        keyId = value.substring(3);
                    } else if (value.startsWith("v:")) {
                        version = Integer.valueOf(value.substring(2));
                    } else if (value.startsWith("e:")) {
                        expiry = parseExpiry(value.substring(2));
                    }
                }
                long now = Calendar.getInstance().getTime().getTime();
                // A payload without an e entry leaves expiry null, and the resulting exception
                // lands in the catch and returns false. parseExpiry sets only year, month and day
                // and keeps the time of day of its own getInstance call, which runs before now is
                // read, so on the expiry day itself now is already past expiry.
                valid = now < expiry.getTime().getTime();
            } catch (Exception e) {
                Log.e("SDKKeyValidator", "Error retrieving data from certificate: " + e);
                valid = false;
            }
            return valid;
        }

        private Calendar parseExpiry(String expiry) {
            //expiry date comes in format MMddyy (month, day, year)
            int month = Integer.valueOf(expiry.substring(0, 2));
            int day = Integer.valueOf(expiry.substring(2, 4));
            int year = Integer.valueOf(expiry.substring(4, 6)) + 2000;
            Calendar date = Calendar.getInstance();
            date.set(year, month - 1, day);
            return date;
        }
    }

    public String getKeyId() {
        return certificateData.keyId;
    }
}
