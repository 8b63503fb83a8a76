// Stand-in for androidx.media3 (no registry here serves it): MediaCodecSelector.
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

public interface MediaCodecSelector {
    /** The device's decoders for the MIME type, in MediaCodecList order. */
    MediaCodecSelector DEFAULT = (mimeType, requiresSecureDecoder, requiresTunnelingDecoder) -> {
        List<MediaCodecInfo> decoders = new ArrayList<>();
        for (android.media.MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (codec.isEncoder()) continue;
            for (String type : codec.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mimeType)) continue;
                android.media.MediaCodecInfo.CodecCapabilities capabilities = codec.getCapabilitiesForType(type);
                if (requiresSecureDecoder && !capabilities.isFeatureSupported(android.media.MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback)
                        || requiresTunnelingDecoder && !capabilities.isFeatureSupported(android.media.MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback)) continue;
                // Each entry keeps only the hardware and software-only flags, unlike media3's
                // MediaCodecInfo, which also carries the decoder's name, MIME type and
                // capabilities.
                decoders.add(new MediaCodecInfo(codec.isHardwareAccelerated(), codec.isSoftwareOnly()));
            }
        }
        return decoders;
    };

    List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder);
}
