/*
 * Holds one scanned device: its id, name, signal strength, two function lists, advertisement type
 * and details. It also holds the state and GATT processors of a live connection. Parceling writes
 * every field except the processors, and the Parcel constructor must read them back in exactly the
 * order writeToParcel writes them. The function lists are stored and returned as live objects,
 * except in setFunctionTypes, so callers who change a returned list change the device's own list.
 */
package com.lormetro.vuioht;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormetro.vuioht.bloodpressure.GattProfileProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * A BLE device as scanned, observed and connected. Two devices are equal when their ids (MAC
 * addresses) are. It is kept with Gson among the observed devices; the connection state and the
 * processors of a connection are not kept, so a loaded device starts disconnected.
 */
public class VUBleDevice implements Parcelable {

    /**
     * A new device starts at STATE_DISCONNECTED (0). These are the only two states named here.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECT_READY = 1;

    private String id;
    private String name;
    private int rssi;
    private ArrayList<BLEFunctionType> functionTypes = new ArrayList<>();
    private ArrayList<BLEFunctionType> connectFunctionTypes = new ArrayList<>();
    private BLEAdvertisementType bleAdvertisementType;
    private DeviceInfo deviceInfo;
    private transient int connectionState = STATE_DISCONNECTED;
    /**
     * Processors are not parceled either, so a device read from a Parcel has null processors.
     */
    private transient ArrayList<GattProfileProcessor> profileProcessors;

    public VUBleDevice() {
    }

    /**
     * Reads in the same order writeToParcel writes: id, name, rssi, the two type lists, the
     * advertisement type name, a 1 or 0 marker for device details, the four detail strings, then
     * the state. A change to one side must be mirrored on the other, or every later field is read
     * out of place.
     */
    protected VUBleDevice(Parcel in) {
        id = in.readString();
        name = in.readString();
        rssi = in.readInt();
        functionTypes = readTypes(in);
        connectFunctionTypes = readTypes(in);
        String advType = in.readString();
        // A null name stands for no advertisement type. valueOf throws IllegalArgumentException on
        // a name the enum lacks.
        bleAdvertisementType = advType == null ? null : BLEAdvertisementType.valueOf(advType);
        // The marker tells whether four detail strings follow. Only id, manufacturer, model and
        // serial travel, so the details' date and index come back unset.
        if (in.readInt() == 1) {
            deviceInfo = new DeviceInfo();
            deviceInfo.setId(in.readString());
            deviceInfo.setManufacturer(in.readString());
            deviceInfo.setModel(in.readString());
            deviceInfo.setSerial(in.readString());
        }
        // The transient state does travel through a Parcel, so a parceled device keeps its
        // connection state.
        connectionState = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(rssi);
        writeTypes(dest, functionTypes);
        writeTypes(dest, connectFunctionTypes);
        dest.writeString(bleAdvertisementType == null ? null : bleAdvertisementType.name());
        dest.writeInt(deviceInfo == null ? 0 : 1);
        if (deviceInfo != null) {
            dest.writeString(deviceInfo.getId());
            dest.writeString(deviceInfo.getManufacturer());
            dest.writeString(deviceInfo.getModel());
            dest.writeString(deviceInfo.getSerial());
        }
        dest.writeInt(connectionState);
    }

    /**
     * Writes the enum names as strings, or a null list for a null list, so readTypes can give back
     * null instead of an empty list.
     */
    private static void writeTypes(Parcel dest, List<BLEFunctionType> types) {
        ArrayList<String> names = null;
        if (types != null) {
            names = new ArrayList<>();
            for (BLEFunctionType type : types) {
                names.add(type.name());
            }
        }
        dest.writeStringList(names);
    }

    /**
     * Rebuilds the list from the names. Null in gives null out, and a name missing from
     * BLEFunctionType makes valueOf throw.
     */
    private static ArrayList<BLEFunctionType> readTypes(Parcel in) {
        ArrayList<String> names = in.createStringArrayList();
        if (names == null) {
            return null;
        }
        ArrayList<BLEFunctionType> types = new ArrayList<>();
        for (String name : names) {
            types.add(BLEFunctionType.valueOf(name));
        }
        return types;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VUBleDevice> CREATOR = new Creator<VUBleDevice>() {
        @Override
        public VUBleDevice createFromParcel(Parcel in) {
            return new VUBleDevice(in);
        }

        @Override
        public VUBleDevice[] newArray(int size) {
            return new VUBleDevice[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * The functions the device advertises.
     */
    public List<BLEFunctionType> getFunctionTypeList() {
        // Returns the stored list itself, not a copy. After setFunctionTypes(null) it returns
        // null.
        return functionTypes;
    }

    public void setFunctionTypes(List<BLEFunctionType> functionTypes) {
        // Stores a copy, so later changes to the caller's list do not reach this device. Null
        // stays null.
        this.functionTypes = functionTypes == null ? null : new ArrayList<>(functionTypes);
    }

    public void addFunctionType(BLEFunctionType functionType) {
        // Appends to the current list, so the list must be non-null. setFunctionTypes(null) leaves
        // it null.
        functionTypes.add(functionType);
    }

    /**
     * The functions a connection handles: the list itself, so changes to it take effect.
     */
    public ArrayList<BLEFunctionType> getConnectFunctionTypeList() {
        return connectFunctionTypes;
    }

    public void setConnectFunctionTypeList(ArrayList<BLEFunctionType> connectFunctionTypes) {
        // Unlike setFunctionTypes, this stores the caller's list itself, so the caller and the
        // device share it.
        this.connectFunctionTypes = connectFunctionTypes;
    }

    public void addConnectFunctionTypeList(BLEFunctionType functionType) {
        connectFunctionTypes.add(functionType);
    }

    public BLEAdvertisementType getBleAdvertisementType() {
        return bleAdvertisementType;
    }

    public void setBleAdvertisementType(BLEAdvertisementType bleAdvertisementType) {
        this.bleAdvertisementType = bleAdvertisementType;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * The processors of the current connection, or null when there is none.
     */
    public ArrayList<GattProfileProcessor> getProfileProcessors() {
        return profileProcessors;
    }

    public void setProfileProcessors(ArrayList<GattProfileProcessor> profileProcessors) {
        this.profileProcessors = profileProcessors;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VUBleDevice)) {
            return false;
        }
        // Only the id counts. Two devices with null ids are equal, and a subclass instance can
        // equal a base instance with the same id.
        String otherId = ((VUBleDevice) o).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal ids give equal hashes, and a null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }
}
