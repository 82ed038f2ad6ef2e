/*
 * One shared instance holds the JSpeex state and the leftover bytes between calls, so only one
 * recording may pass through it at a time; encode is synchronized but keeps no separate state per
 * stream.
 */
package com.iflytek.speex;

import java.io.ByteArrayOutputStream;

/**
 * 把16k、16bit、单声道、小端的PCM编码为Speex宽带帧（JSpeex的纯Java编码器）。
 * 一段录音可以分多次送入：不足一帧的尾部留到下一次，isEnd为true时补零编码并重新开始。
 * 输出是依次排列的Speex帧（固定码率，帧长相同），没有Ogg封装。
 */
public class SpeexEncoder {

    /** 宽带模式 */
    private static final int MODE_WIDEBAND = 1;
    private static final int QUALITY = 8;
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNELS = 1;

    private static SpeexEncoder instance;

    private org.xiph.speex.SpeexEncoder encoder;
    /** 一帧PCM的字节数 */
    private int frameBytes;
    /** 上次调用剩下的不足一帧的PCM */
    private byte[] remainder = new byte[0];

    /** 一次编码的结果 */
    public static class Result {
        /** 编码得到的Speex帧，可能为空数组 */
        public final byte[] data;

        Result(byte[] data) {
            this.data = data;
        }
    }

    private SpeexEncoder() {
        reset();
    }

    public static synchronized SpeexEncoder getInstance() {
        if (instance == null) {
            instance = new SpeexEncoder();
        }
        return instance;
    }

    private void reset() {
        encoder = new org.xiph.speex.SpeexEncoder();
        encoder.init(MODE_WIDEBAND, QUALITY, SAMPLE_RATE, CHANNELS);
        // Two bytes per 16-bit sample; e.g. a 320-sample frame gives 640 bytes.
        frameBytes = encoder.getFrameSize() * CHANNELS * 2;
        remainder = new byte[0];
    }

    /**
     * 编码pcm[offset, offset + length)，连同上次剩下的数据一起按整帧编码。
     *
     * @param isEnd 最后一段：不足一帧的部分补零后编码，之后编码器回到初始状态
     */
    public synchronized Result encode(byte[] pcm, int offset, int length, boolean isEnd) {
        byte[] input = new byte[remainder.length + length];
        System.arraycopy(remainder, 0, input, 0, remainder.length);
        System.arraycopy(pcm, offset, input, remainder.length, length);

        // Only whole frames are encoded: with 100 bytes left over, 1500 new bytes and 640-byte
        // frames, input is 1600, whole is 1280 and 320 bytes carry over.
        int whole = input.length / frameBytes * frameBytes;
        if (isEnd && whole < input.length) {
            // On the last call that 320-byte tail is copied into a 1920-byte array whose remaining
            // bytes stay zero, so the final frame is padded with silence.
            byte[] padded = new byte[whole + frameBytes];
            System.arraycopy(input, 0, padded, 0, input.length);
            input = padded;
            whole = padded.length;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] frame = new byte[frameBytes * 2];
        for (int pos = 0; pos < whole; pos += frameBytes) {
            // Each frame is fed and then drained at once, so frame holds only that frame's encoded
            // bytes.
            encoder.processData(input, pos, frameBytes);
            int size = encoder.getProcessedData(frame, 0);
            out.write(frame, 0, size);
        }

        // A fresh encoder and an empty remainder make the next recording independent of this one.
        if (isEnd) {
            reset();
        } else {
            remainder = new byte[input.length - whole];
            System.arraycopy(input, whole, remainder, 0, remainder.length);
        }
        return new Result(out.toByteArray());
    }
}
