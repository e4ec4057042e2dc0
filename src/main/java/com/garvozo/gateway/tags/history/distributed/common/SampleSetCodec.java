/*
 * Converts sample set protobuf messages to and from byte streams. Encode serializes the message,
 * gzips it and prepends a one-byte header. Decode reads that header first, inflates the rest only
 * when the gzip bit is set, then parses. The two methods must agree on this layout, since decode
 * always treats the first byte as the header.
 */
package com.garvozo.gateway.tags.history.distributed.common;

import com.garvozo.gateway.tags.history.util.SampleSetProto;
import com.garvozo.metro.api.MessageCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.apache.wicket.util.io.IOUtils;

public class SampleSetCodec implements MessageCodec {
    private static final int HEADER_GZIP = 0x01;

    protected static final Logger logger = Logger.getLogger("metro.Codecs.TagHistorySampleSet");

    @Override
    public String getId() {
        return "th_ss";
    }

    @Override
    public InputStream encode(Object data) throws Exception {
        // The cast throws ClassCastException for anything other than a SampleSetPB; no other
        // payload type is handled.
        SampleSetProto.SampleSetPB ss = (SampleSetProto.SampleSetPB) data;
        byte[] dataBytes = ss.toByteArray();

        // Compress the serialized sample set.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzos = new GZIPOutputStream(bos);
        gzos.write(dataBytes);
        gzos.flush();
        // Closing the gzip stream writes its trailer, so bos must be read only after close or the
        // compressed body would be incomplete.
        gzos.close();

        dataBytes = bos.toByteArray();

        // Prefix the payload with a one byte header describing its encoding.
        byte[] toWrite = new byte[dataBytes.length + 1];
        toWrite[0] = HEADER_GZIP;
        System.arraycopy(dataBytes, 0, toWrite, 1, dataBytes.length);

        if (logger.isDebugEnabled()) {
            int vCnt = ss.getValues().values().stream().mapToInt(tvp -> tvp.getValuesCount()).sum();
            logger.debug(String.format("Serialized %d values across %d tags, %d bytes",
                vCnt, ss.getValues().size(), toWrite.length));
        }

        if (logger.isTraceEnabled()) {
            logger.trace(ss.toString());
        }

        return new ByteArrayInputStream(toWrite);
    }

    @Override
    public Object decode(InputStream inputStream) throws Exception {
        byte header = (byte) inputStream.read();

        byte[] bytes = IOUtils.toByteArray(inputStream);
        InputStream readStream = new ByteArrayInputStream(bytes);

        // The header is tested as a bit flag, so any header with the low bit set, such as 0x01 or
        // 0x03, is inflated; other headers are parsed as raw protobuf.
        if ((header & HEADER_GZIP) > 0) {
            readStream = new GZIPInputStream(readStream);
        }

        return SampleSetProto.SampleSetPB.parseFrom(readStream);
    }
}
