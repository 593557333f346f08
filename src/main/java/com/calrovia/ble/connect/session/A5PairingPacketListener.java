/*
 * Receives the packets of an A5 pairing session and moves A5DevicePairer through its steps. Each
 * callback writes what it reads (header, random number, login packet) straight into the owner's
 * fields, then compares the owner's operationState with the step the packet answers. When they
 * match, the owner is advanced and the reply goes out: the random number command, the pair
 * confirm, or the auth response step. When they do not match, only randomReceived, confirmReceived
 * or authReceived is set. CRC failures are logged and dropped.
 */
package com.calrovia.ble.connect.session;

import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.OperationCommand;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.frame.DataListener;
import com.calrovia.ble.worker.packet.DataPacket;
import com.calrovia.ble.worker.operation.OperationState;

import java.util.Collection;

/**
 * Handles the A5 pairing exchange for A5DevicePairer: the random number, the pair confirm and the
 * login request.
 */
class A5PairingPacketListener extends DataListener {

    /**
     * The pairer whose fields every callback reads and writes; the listener keeps no state of its
     * own.
     */
    final A5DevicePairer owner;

    A5PairingPacketListener(A5DevicePairer host) {
        this.owner = host;
    }

    @Override
    public void onPacketReceived(String mac, DataPacket packet) {
        // A null data packet is ignored without a log line, unlike a null login request, which
        // disconnects.
        if (packet == null) return;
        Logger.log(this, "receive data package=" + packet.toString(), 3);
        // The header is stored before the CRC check, so it also changes for packets that are then
        // dropped.
        owner.packetHeader = packet.getHeader();
        String command = packet.getCommand();
        boolean hasErrorPackage = !packet.isCrcValid();
        if (hasErrorPackage) {
            Logger.log(this, "Error! failed to receive data packet...reason crc error.", 1);
            return;
        }
        // The command code is hex text, for example "0A" gives 10.
        int cmd = Integer.parseInt(command, 16);
        // Only the pairing random and pairing confirm commands are handled; any other valid
        // command has no effect beyond the header update above.
        if (cmd == PacketProfile.PEDOMETER_PAIRING_RANDOM.getCommndValue()) {
            // The payload starts after the header and the two hex digits that follow it. For
            // example, a 4-character header puts the payload at index 6.
            int payloadRangeBegin = owner.packetHeader.length() + 2;
            String contents = packet.getRawData().substring(payloadRangeBegin);
            owner.randomNumber = HexUtils.bytesToString(HexUtils.hexToBytes(contents));
            // A random number that arrives early is stored and flagged rather than answered.
            if ((owner.operationState != OperationState.RECEIVE_RANDOM_NUMBER)) {
                owner.randomReceived = true;
                return;
            }
            // The owner advances first, so its state is already past RECEIVE_RANDOM_NUMBER when
            // the random number command goes out.
            owner.operationState = owner.nextStep();
            owner.printLogMessage(owner.getGeneralLogInfo(owner.macAddress, "call back paired request random number", LogLevel.Pair_Results, null, true));
            owner.sendCommand(owner.deviceInfo.getMacAddress(), OperationCommand.CMD_RANDOM_NUMBER);
        } else if (cmd == PacketProfile.PEDOMETER_PAIRING_CONFIRM.getCommndValue()) {
            // A confirm that arrives outside RECEIVE_CONFIRM_PAIR is only flagged.
            if (owner.operationState == OperationState.RECEIVE_CONFIRM_PAIR) {
                owner.nextStep();
                owner.printLogMessage(owner.getGeneralLogInfo(owner.macAddress, "call back paired confirm", LogLevel.Pair_Results, null, true));
                owner.sendPairConfirm(owner.deviceInfo.getMacAddress());
            } else {
                owner.confirmReceived = true;
            }
        }
    }

    @Override
    public void onUntreatedPacket(String mac, Collection packets) {
        // Untreated packets are only logged; nothing in the owner changes.
        if (packets == null) return;
        Logger.log(this, "PedometerProtocolHandler Warning....receive untreated packet" + packets.toString(), 3);
    }

    /**
     * Messages of this kind play no part in A5 pairing and are dropped.
     */
    @Override
    public void onWechatDataReceived(String mac, String message) {
    }

    @Override
    public void onLoginRequest(String mac, DataPacket packet) {
        // A missing login request ends the session with code -1.
        if (packet == null) {
            Logger.log(this, "Error ,failed to parse login request package=" + packet, 3);
            owner.disconnectWithCode(DisconnectStatus.CANCEL, -1);
            return;
        }
        owner.loginPacket = packet;
        owner.packetHeader = owner.loginPacket.getHeader();
        boolean hasErrorPackage = !packet.isCrcValid();
        // A CRC failure is dropped without disconnecting, but loginPacket and packetHeader have
        // already been replaced.
        if (hasErrorPackage) {
            Logger.log(this, "Error,failed to receive auth request packet...reason crc error", 1);
            return;
        }
        Logger.log(this, "receive login request package=" + packet.toString(), 3);
        // Set before the state check so that a request arriving before indications are enabled is
        // remembered.
        owner.authReceived = true;
        // Both conditions must hold to answer now: indications are on and the owner waits in
        // SET_INDICATE_FOR_CHARACTERISTICS. Otherwise the request is kept only through loginPacket
        // and authReceived.
        if (!owner.characteristicsEnabled || OperationState.SET_INDICATE_FOR_CHARACTERISTICS != owner.operationState) return;
        owner.operationState = owner.nextStep();
        if (owner.operationState == OperationState.WRITE_AUTH_RESPONSE) {
            // The owner runs the new step itself; this listener writes nothing for the auth
            // response.
            owner.runState(owner.operationState);
            return;
        }
        // Any next state other than WRITE_AUTH_RESPONSE ends the session with code 3.
        owner.disconnectWithCode(DisconnectStatus.CANCEL, 3);
    }
}
