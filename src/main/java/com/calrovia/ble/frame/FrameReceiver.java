/*
 * Reassembles chunks received on a Bluetooth LE characteristic into complete frames and turns each
 * frame into a DataPacket for the listener. onDataReceived converts each chunk to uppercase hex. A
 * frame starts with a chunk that carries the FE01 marker and a length of at least 8 bytes. Chunks
 * are then appended until the buffered hex covers that length. The finished frame is cut to size,
 * split by parseFrame into command ID, sequence and payload, and passed to onLoginReply with the
 * device's MAC address. buffer, frameLength and waitingForHeader persist between calls, so one
 * instance must receive one device's chunks in order.
 */
package com.calrovia.ble.frame;

import android.text.TextUtils;

import com.calrovia.ble.packet.PushPacketBuilder;
import com.calrovia.ble.worker.packet.DataPacket;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.ProtocolType;

import java.util.UUID;

public class FrameReceiver extends BaseFrameHandler
{
    /**
     * Hex digits gathered for the frame in progress. It is emptied whenever a chunk is examined as
     * a possible header, not when a frame completes.
     */
    private StringBuffer             buffer;
    private boolean                  waitingForHeader;
    /**
     * Size of the whole frame in bytes, header included, as read from the length field. The buffer
     * is complete at twice this many hex digits.
     */
    private int                      frameLength;
    private LsDeviceInfo             deviceInfo;
    private DataListener           listener;

    public FrameReceiver(LsDeviceInfo deviceInfo, DataListener listener)
    {
        this.deviceInfo = deviceInfo;
        this.listener = listener;
        this.waitingForHeader = true;
        buffer = new StringBuffer();
    }

    @Override
    public void onDataReceived(UUID characteristicUuid,
            byte[] value, String frameType)
    {
        StringBuilder stringBuilder = null;
        if (value != null && value.length > 0)
        {
            stringBuilder = new StringBuilder(value.length);
            for (byte byteChar : value)
                stringBuilder.append(String.format("%02X ", byteChar));
        }
        if (stringBuilder == null)
            return;
        // %02X gives uppercase pairs, so once the spaces are removed every byte is exactly two
        // characters. The index arithmetic below relies on this.
        String shortValue = stringBuilder.toString().replace(" ", "");
        if (waitingForHeader)
        {
            // A header chunk needs at least 4 bytes and the marker somewhere in it. Otherwise
            // frameLength drops to 0 and the receiver keeps waiting for a header.
            if (shortValue.length() < 8
                    || (!shortValue.contains("FE01") && !shortValue.contains("fe01")))
            {
                frameLength = 0;
            } else
            {
                // Hex characters 4 to 8 are the big-endian length field. A chunk starting FE010014
                // gives 0x14, so the frame is 20 bytes and completes at 40 hex digits.
                int headerLength = Integer
                        .valueOf((shortValue.substring(4, 8)), 16);
                // A length below 8 cannot hold the fixed header that parseFrame reads, so the
                // chunk is treated like one without a marker.
                if (headerLength < 8)
                {
                    frameLength = 0;
                } else
                {
                    frameLength = headerLength;
                    waitingForHeader = false;
                }
            }
            // Clearing here means every chunk tested as a header starts a fresh buffer, and
            // leftover digits from an earlier frame are discarded.
            buffer.replace(0, buffer.length(), "");
        }
        // The header chunk itself is appended here, so its bytes count toward the frame length.
        if (buffer.length() < (frameLength * 2))
        {
            buffer.append(shortValue);
        }
        // With frameLength 0 (no usable header), the empty buffer already passes this test.
        // parseFrame then gets an empty string and the listener receives null.
        if (buffer.toString().length() >= (frameLength * 2))
        {
            // Digits past the declared length, such as the start of another frame in the same
            // chunk, are dropped. Resetting waitingForHeader makes the next chunk be tested as a
            // header.
            String text = buffer.toString().substring(0, frameLength * 2);
            waitingForHeader = true;
            DataPacket dataPacket = parseFrame(text);
            this.listener.onLoginReply(deviceInfo.getMacAddress(), dataPacket);
        }
    }

    /**
     * Frame layout in hex digits: 0-4 marker, 4-8 length, 8-12 command ID, 12-16 sequence, then
     * (length - 8) payload bytes. Returns null for empty input, a frame shorter than 8 bytes, or a
     * length field that claims more payload than is present.
     */
    private DataPacket parseFrame(String frame)
    {
        if (TextUtils.isEmpty(frame))
            return null;
        int commandId, frameLength, dataLengthStart, dataLengthEnd;
        String sequence;
        DataPacket dataPacket = new DataPacket();
        frame = frame.replace(" ", "");
        if (frame.length() < 16)
            return null;
        commandId = Integer.valueOf(frame.substring(8, 12), 16);
        sequence = frame.substring(12, 16);

        dataLengthStart = 4;
        dataLengthEnd = 8;
        frameLength = Integer.valueOf(frame.substring(dataLengthStart,
                dataLengthEnd), 16);
        // Example: a length of 20 needs 16 + 12 * 2 = 40 digits and takes the payload from digit
        // 16 to digit 40.
        if (frameLength < 8 || 16 + (frameLength - 8) * 2 > frame.length())
            return null;
        String hexString = frame.substring(16, 16
                + (frameLength - 8) * 2);
        dataPacket.setPayload(hexString);
        dataPacket.setCommandId(commandId);
        dataPacket.setHeader(sequence);
        // Only command 10002 gets further decoding, and only for the two protocol types tested
        // below. All other packets keep the raw hex payload with no command set.
        if (10001 == commandId)
        {
        } else if (10003 == commandId)
        {
        } else if (10002 == commandId)
        {
            // Both protocol branches replace the hex payload with a decoded form of its bytes and
            // use the first two characters of that form as the command. When the hex gives no
            // bytes, the payload and command become empty strings.
            if (ProtocolType.WECHAT_PEDOMETER.toString()
                    .equalsIgnoreCase(deviceInfo.getProtocolType()))
            {
                byte[] bytesValue = HexUtils.hexToBytes(hexString);
                String stringValue = "";
                String messageId = "";
                if (bytesValue != null)
                {
                    stringValue = PushPacketBuilder.decodeBytesToString(bytesValue);
                    if (stringValue != null && !stringValue.equals(""))
                    {
                        messageId = stringValue.substring(0, 2);
                    }
                }
                dataPacket.setPayload(stringValue);
                dataPacket.setCommand(messageId);
            } else if (ProtocolType.WECHAT_CALL_PEDOMETER.toString()
                    .equalsIgnoreCase(deviceInfo.getProtocolType()))
            {
                byte[] bytesValue = HexUtils.hexToBytes(hexString);
                String strValue = "";
                String messageId = "";
                if (bytesValue != null)
                {
                    // This branch decodes with decodeBytesToHex instead of decodeBytesToString;
                    // the command rule is the same.
                    strValue = PushPacketBuilder.decodeBytesToHex(bytesValue);
                    if (strValue == null || strValue.length() == 0)
                    {

                    } else
                    {
                        messageId = strValue.substring(0, 2);
                    }
                }
                dataPacket.setPayload(strValue);
                dataPacket.setCommand(messageId);
            }
        }
        return dataPacket;
    }

}
