// Stand-in for the JieLi Bluetooth OTA SDK (com.jieli.jl_bt_ota), which no registry serves.
package com.jieli.jl_bt_ota.impl;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The stand-in's own minimal wire format: 'J' 'L', a command byte, a 2-byte big-endian payload
 * length, the payload. Replies from the device set the command's high bit; 0xEE is an error.
 */
final class OtaFrames {
    static final int HEADER = 5;
    static final int TARGET_INFO = 0x01;
    static final int OTA_BEGIN = 0x02;
    static final int OTA_DATA = 0x03;
    static final int OTA_END = 0x04;
    static final int AUTH = 0x10;
    static final int REPLY = 0x80;
    static final int ERROR = 0xEE;

    private OtaFrames() {}

    static byte[] encode(int cmd, byte[] payload) {
        byte[] frame = new byte[HEADER + payload.length];
        frame[0] = 'J';
        frame[1] = 'L';
        frame[2] = (byte) cmd;
        frame[3] = (byte) (payload.length >> 8);
        frame[4] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, HEADER, payload.length);
        return frame;
    }

    static byte[] int32(long value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /** Collects bytes as they arrive and hands back the whole frames: {cmd, payload...}. */
    static final class Parser {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        synchronized List<byte[]> feed(byte[] data) {
            pending.write(data, 0, data.length);
            byte[] buf = pending.toByteArray();
            List<byte[]> frames = new ArrayList<>();
            int pos = 0;
            while (buf.length - pos >= HEADER) {
                if (buf[pos] != 'J' || buf[pos + 1] != 'L') {
                    pos++;
                    continue;
                }
                int len = ((buf[pos + 3] & 0xFF) << 8) | (buf[pos + 4] & 0xFF);
                if (buf.length - pos < HEADER + len) break;
                byte[] frame = new byte[1 + len];
                frame[0] = buf[pos + 2];
                System.arraycopy(buf, pos + HEADER, frame, 1, len);
                frames.add(frame);
                pos += HEADER + len;
            }
            pending.reset();
            pending.write(buf, pos, buf.length - pos);
            return frames;
        }
    }

    static int cmd(byte[] frame) {
        return frame[0] & 0xFF;
    }

    static byte[] payload(byte[] frame) {
        return Arrays.copyOfRange(frame, 1, frame.length);
    }
}
