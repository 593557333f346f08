package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PacketProfile;

/**
 *Create data packet for display healthy score on device
 */
public class HealthScoreInfo extends DeviceMessage {

    /**
     * content length
     */
    private int length;

    /**
     * heath score content
     */
    private String content;

    /**
     * message type
     * default 01 for health score
     */
    private int type = 0x01;

    /**
     * Create data packet for display healthy score on device
     *
     * @param content
     */
    public HealthScoreInfo(String content) {
        this.cmd = PacketProfile.PUSH_DEVICE_MESSAGE.getCommndValue();
        this.content = content;

        // length is the count of encoded bytes that getData appends.
        if (content == null || content.length() == 0) {
            this.length = 0;
        } else {
            this.length = content.getBytes().length;
        }
    }

    /**
     * get message content
     *
     * @return
     */
    public String getContent() {
        return content;
    }

    @Override
    public byte[] getData() {
        if (this.length == 0 || this.content == null || this.content.getBytes() == null) {
            // Null or empty content yields a 3-byte packet of command, type and a zero length.
            return new byte[]{(byte) cmd, (byte) type, (byte) length};
        } else {
            byte[] bytes = content.getBytes();
            byte[] data = new byte[3 + bytes.length];

            data[0] = (byte) cmd;
            data[1] = (byte) type;
            // Only the low 8 bits of length are sent, so a length of 300 goes out as 44.
            data[2] = (byte) length;

            System.arraycopy(bytes, 0, data, 3, bytes.length);

            return data;
        }
    }

    /**
     * get message content length
     *
     * @return
     */
    public int getLength() {
        return this.length;
    }

    /**
     * set message content
     *
     * @param content
     */
    public void setContent(String content) {
        this.content = content;
        this.length = content == null ? 0 : content.getBytes().length;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return "HealthScoreInfo [type=" + type + ", length=" + length + ", content=" + content + ", cmd=" + cmd + "]";
    }
}
