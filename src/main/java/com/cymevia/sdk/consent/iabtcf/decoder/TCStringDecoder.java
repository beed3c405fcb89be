package com.cymevia.sdk.consent.iabtcf.decoder;

import android.annotation.SuppressLint;

import com.cymevia.sdk.consent.iabtcf.exceptions.UnsupportedVersionException;
import com.cymevia.sdk.consent.iabtcf.utils.BitReader;
import com.cymevia.sdk.consent.iabtcf.utils.FieldDefs;

import java.util.Base64;
import java.util.EnumSet;
import java.util.Set;

/**
 * Decoder for TCStrings
 */
@SuppressLint("NewApi")
public class TCStringDecoder {

    /**
     * Decode TCString
     *
     * @param tcString the TCString in Base64 URL-safe encoded format
     * @return a {@link TCString} object
     * @throws UnsupportedVersionException thrown, if the core version is neither 1 nor 2
     */
    public static TCString decode(String tcString, DecoderOption... options) {
        // Repeated options collapse into one entry.
        Set<DecoderOption> decoderOptions = EnumSet.noneOf(DecoderOption.class);

        for (DecoderOption option : options) {
            decoderOptions.add(option);
        }

        // The first dot-separated segment is the core string. Any further segments are optional.
        String[] parts = tcString.split("\\.");
        BitReader core = vectorFromString(parts[0]);
        // The first six bits hold the core version, and the version decides which layout is used
        // to read the rest.
        byte coreVersion = core.readBits6(FieldDefs.CORE_VERSION);

        if (coreVersion != 1) {
            if (coreVersion != 2) {
                throw new UnsupportedVersionException("Version " + coreVersion + "is unsupported yet");
            }
            TCStringV2 tcStringV2;
            if (parts.length > 1) {
                // remaining segments are decoded as additional readers
                BitReader[] segmentReaders = new BitReader[parts.length - 1];
                for (int i = 1; i < parts.length; i++) {
                    segmentReaders[i - 1] = vectorFromString(parts[i]);
                }
                tcStringV2 = TCStringV2.fromBitVector(core, segmentReaders);
            } else {
                tcStringV2 = TCStringV2.fromBitVector(core);
            }
            // unless lazy decoding is requested, compute the hash code right away
            if (!decoderOptions.contains(DecoderOption.LAZY)) {
                // The result is discarded. The call is made only so the work happens now rather
                // than on first use.
                tcStringV2.hashCode();
            }
            return tcStringV2;
        }
        // A version 1 string is decoded from the core alone, and any extra segments are ignored.
        return TCStringV1.fromBitVector(core);
    }

    /**
     * Create a core {@link BitReader} from a {@link String}
     *
     * @param str the string containing the Base64 URL-safe encoded TCString
     * @return the {@link BitReader}
     */
    static BitReader vectorFromString(String str) {
        byte[] decodedBytes;
        // java.util.Base64 needs API level 26, which is why NewApi is suppressed. The URL decoder
        // accepts '-' and '_' and throws IllegalArgumentException on other characters.
        decodedBytes = Base64.getUrlDecoder().decode(str);

        return new BitReader(decodedBytes);
    }
}
