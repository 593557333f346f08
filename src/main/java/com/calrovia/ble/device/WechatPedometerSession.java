/*
 * Handles packets pushed by a WeChat-protocol pedometer. The hex payload is turned into bytes,
 * decoded back to hex by PushPacketBuilder, and its first byte picks a PacketProfile. Recognized
 * profiles get a confirmation packet sent to the device before the decoded content reaches the
 * listener; any other profile is only logged.
 */
package com.calrovia.ble.device;

import android.content.Context;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.worker.packet.GattStatus;
import com.calrovia.ble.packet.PushPacketBuilder;
import com.calrovia.ble.sleep.HexUtils;

import java.util.List;

public class WechatPedometerSession extends DeviceSession
{

    public WechatPedometerSession(String deviceMac, LsDeviceInfo deviceInfo, Context context)
    {
        super(deviceMac, deviceInfo, context);
    }

    @Override
    protected void parseData(String dataHex, String packetId)
    {
        // With these empty defaults, a payload that fails to convert or decodes to nothing hands
        // profileFromCode an empty code.
        String content = "";
        String profileCode = "";
        byte[] byteContent = HexUtils.hexToBytes(dataHex);
        if (byteContent != null)
        {
            content = PushPacketBuilder.decodeBytesToHex(byteContent);
            if (content != null && !content.equals(""))
            {
                // the first byte of the decoded packet selects the profile
                profileCode = content.substring(0, 2);
            }
        }
        PacketProfile packetProfile = PushPacketBuilder.profileFromCode(profileCode);
        // GLUCOSE_METER_98 and every profile that isProfileSupported accepts follow the same
        // steps: confirm by packetId, then report the decoded content.
        if (PacketProfile.GLUCOSE_METER_98 == packetProfile)
        {
            List<String> confirmBytes = PushPacketBuilder.buildFlagPackets(packetId, true, profileCode);
            // The confirmation goes out before the listener check, so the device is acknowledged
            // even when no listener is set.
            sendPacket(confirmBytes, GattStatus.RESPONSE_WECHAT_DATA_CONFIRM);
            if (super.getEventListener() != null)
            {
                super.getEventListener().onMeasureDataReceived(deviceInfo, content, packetProfile);
            }
        }
        else if (PushPacketBuilder.isProfileSupported(packetProfile))
        {
            List<String> confirmBytes = PushPacketBuilder.buildFlagPackets(packetId, true, profileCode);
            sendPacket(confirmBytes, GattStatus.RESPONSE_WECHAT_DATA_CONFIRM);
            if (super.getEventListener() != null)
            {
                super.getEventListener().onMeasureDataReceived(deviceInfo, content, packetProfile);
            }
        }
        else
        {
            Logger.log(this, "Error,failed to parse wechat pedometer data..." + dataHex, 1);
        }

    }
}
