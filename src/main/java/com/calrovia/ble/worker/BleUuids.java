/*
 * Defines the Bluetooth LE GATT service and characteristic UUIDs the device workers use, and
 * builds lookup tables from them in static initializers. The tables map service UUID strings to a
 * DeviceType, device types to and from two-digit codes, codes to lists of service UUID strings,
 * and service strings back to codes. They also map model codes to model names, list the short IDs
 * of the device-information characteristics, and map protocol names to their service. Every key or
 * value built from a UUID is its toString() form, which java.util.UUID always writes in lowercase
 * hex. Each table is wrapped unmodifiable before it is published.
 */
package com.calrovia.ble.worker;

import com.calrovia.ble.bean.constant.DeviceType;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.core.log.BaseLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Subclasses inherit the constants and the BaseLogger behaviour. The tables are static and are
 * filled once, when the class is initialized.
 */
public abstract class BleUuids extends BaseLogger {

	/**
	 * 设备信息服务
	 */
	public static final UUID DEVICEINFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	/**
	 * 生产厂商
	 */
	public static final UUID DEVICEINFO_SERVICE_MANUFACTURER_CHARACTERISTIC_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
	
	/**
	 * 产品模块（型号）
	 */
	public static final UUID DEVICEINFO_SERVICE_MODEL_CHARACTERISTIC_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

	/**
	 * 产品序列号
	 */
	public static final UUID DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
	/**
	 * 硬件版本
	 */
	public static final UUID DEVICEINFO_SERVICE_HARDWARE_REVISION_CHARACTERISTIC_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");

	/**
	 * 固件（bootloader）版本
	 */
	public static final UUID DEVICEINFO_SERVICE_FIRMWARE_REVISION_CHARACTERISTIC_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

	/**
	 * 软件版本
	 */
	public static final UUID DEVICEINFO_SERVICE_SOFTWARE_REVISION_CHARACTERISTIC_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

	/**
	 * 多字节System ID
	 */
	public static final UUID DEVICEINFO_SERVICE_SYSTEM_ID_CHARACTERISTIC_UUID = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");
	
	/**
	 * 厂商本地化属性信息分支
	 */
	public static final UUID DEVICEINFO_SERVICE_PNP_ID_CHARACTERISTIC_UUID = UUID.fromString("00002a50-0000-1000-8000-00805f9b34fb");
	
	/**
	 * UNKNOWN
	 */
	public static final UUID DEVICEINFO_SERVICE_UNKNOWN_CHARACTERISTIC_UUID = UUID.fromString("00002a2a-0000-1000-8000-00805f9b34fb");

	
	/**
	 * 下载信息或命令
	 */
	public static final UUID DOWNLOAD_INFORMATION_OR_COMMAND_CHARACTERISTIC_UUID = UUID.fromString("00008a81-0000-1000-8000-00805f9b34fb");

	
	/**
	 * 上传信息或事件
	 */
	public static final UUID UPLOAD_INFORMATION_OR_EVENT_CHARACTERISTIC_UUID = UUID.fromString("00008a82-0000-1000-8000-00805f9b34fb");

	/**
	 * 描述符UUID
	 */
	public static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * RecordAccessControlPoint UUID
	 */
	public final UUID RECORD_ACCESS_CONTROL_POINT_UUID = UUID.fromString("00002a52-0000-1000-8000-00805f9b34fb");


	/**
	 * 体重计服务
	 */
	public static final UUID WEIGHT_SCALE_SERVICE_UUID = UUID.fromString("00007802-0000-1000-8000-00805f9b34fb");
	/**
	 * 体重计测量
	 */
	public static final UUID WEIGHT_SCLAE_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00008a21-0000-1000-8000-00805f9b34fb");
	/**
	 * 体重计附加测量数据
	 */
	public static final UUID WEIGHT_SCLAE_APPEND_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00008a22-0000-1000-8000-00805f9b34fb");
	/**
	 * 体重计实时数据测量
	 */
	public static final UUID INTERMEDIATE_WEIGHT_SCLAE_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00008a23-0000-1000-8000-00805f9b34fb");
	/**
	 * 体重计特征
	 */
	public static final UUID WEIGHT_SCLAE_FEATURE_CHARACTERISTIC_UUID = UUID.fromString("00008a20-0000-1000-8000-00805f9b34fb");



	/**
	 * 血压计服务
	 */
	public static final UUID BLOOD_PRESSURE_SERVICE_UUID = UUID.fromString("00007809-0000-1000-8000-00805f9b34fb");
	/**
	 * 血压计测量数据
	 */
	public static final UUID BLOOD_PRESSURE_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00008a91-0000-1000-8000-00805f9b34fb");
	/**
	 * 血压计实时测量数据
	 */
	public static final UUID INTERMEDIATE_CUFF_PRESSURE_CHARACTERISTIC_UUID = UUID.fromString("00008a92-0000-1000-8000-00805f9b34fb");
	/**
	 * 血压计特征
	 */
	public static final UUID BLOOD_PRESSURE_FEATURE_CHARACTERISTIC_UUID = UUID.fromString("00008a90-0000-1000-8000-00805f9b34fb");

	/**
	 * 计步器服务
	 */
	public static final UUID PEDOMETER_SERVICE_UUID = UUID.fromString("00007801-0000-1000-8000-00805f9b34fb");
	/**
	 * 计步器测量
	 */
	public static final UUID PEDOMETER_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00008a11-0000-1000-8000-00805f9b34fb");
	/**
	 * 计步器特征
	 */
	public static final UUID PEDOMETER_FEATURE_CHARACTERISTIC_UUID = UUID.fromString("00008a10-0000-1000-8000-00805f9b34fb");
	/**
	 * 厨房秤服务
	 */
	public static final UUID KITCHEN_SCALE_SERVICE_UUID = UUID.fromString("0000780a-0000-1000-8000-00805f9b34fb");
	/**
	 * 厨房秤测量
	 */
	public static final UUID KITCHEN_SCALE_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00008aa1-0000-1000-8000-00805f9b34fb");
	/**
	 * 厨房秤实时测量数据
	 */
	public static final UUID KITCHEN_SCALE_INTERMEDIATE_CHARACTERISTIC_UUID = UUID.fromString("00008aa2-0000-1000-8000-00805f9b34fb");
	/**
	 * 厨房秤特征
	 */
	public static final UUID KITCHEN_SCALE_FEATURE_CHARACTERISTIC_UUID = UUID.fromString("00008aa0-0000-1000-8000-00805f9b34fb");
	/**
	 * 身高尺服务
	 */
	public static final UUID HEIGHT_SERVICE_UUID = UUID.fromString("00007803-0000-1000-8000-00805f9b34fb");
	/**
	 * 身高尺测量数据
	 */
	public static final UUID HEIGHT_SCLAE_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00008a31-0000-1000-8000-00805f9b34fb");
	/**
	 * 身高尺实时数据测量
	 */
	public static final UUID INTERMEDIATE_HEIGHT_SCLAE_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00008a32-0000-1000-8000-00805f9b34fb");
	/**
	 * 身高尺特征
	 */
	public static final UUID HEIGHT_SCLAE_FEATURE_CHARACTERISTIC_UUID = UUID.fromString("00008a30-0000-1000-8000-00805f9b34fb");

	/**
	 * 体脂秤A3服务
	 */
	public static final UUID FAT_SCALE_A3_SERVICE_UUID = UUID.fromString("00007892-0000-1000-8000-00805f9b34fb");
	/**
	 * 健康检测恩仪A3服务
	 */
	public static final UUID BLOOD_PRESSURE_A3_SERVICE_UUID = UUID.fromString("00007889-0000-1000-8000-00805f9b34fb");
	/**
	 * 体重测量数据
	 */
	public static final UUID WEIGHT_SCALE_MEASUREMENT_UUID = UUID.fromString("00008A24-0000-1000-8000-00805f9b34fb");
	/**
	 * 体重附加测量数据
	 */
	public static final UUID WEIGHT_SCALE_APPEND_MEASUREMENT_UUID = UUID.fromString("00008A22-0000-1000-8000-00805f9b34fb");
	
	/**
	 * 体脂称
	 */
	public static final UUID FAT_SCALE_A3_SALTER_SERVICE_UUID = UUID.fromString("00007882-0000-1000-8000-00805f9b34fb");


	/**
	 * 血糖仪服务
	 */
	public static final UUID GLUCOSE_SEVICE_UUID = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");
	/**
	 * 血糖测量
	 */
	public static final UUID GLUCOSE_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002a18-0000-1000-8000-00805f9b34fb");
	/**
	 * 血糖测量上下文
	 */
	public static final UUID GLUCOSE_MEASUREMENT_CONTEXT_CHARACTERISTIC_UUID = UUID.fromString("00002a34-0000-1000-8000-00805f9b34fb");
	/**
	 * 血糖特征
	 */
	public static final UUID GLUCOSE_FEATURE_CHARACTERISTIC_UUID = UUID.fromString("00002a51-0000-1000-8000-00805f9b34fb");
	/**
	 * 通用脂称
	 */
	public static final UUID GENERIC_FAT_SCALE_SERVICE_UUID = UUID.fromString("000078a2-0000-1000-8000-00805f9b34fb");
	/**
	 * A4计步器服务
	 */
	public static final UUID PEDOMETER_SERVICE_UUID_A4 = UUID.fromString("0000A400-0000-1000-8000-00805f9b34fb");
	/**
	 * A4计步器通知，响应
	 */
	public static final UUID PEDOMETER_CHARACTERISTIC_UUID_A4 = UUID.fromString("0000A402-0000-1000-8000-00805f9b34fb");
	/**
	 * A4计步器写入
	 */
	public static final UUID PEDOMETER_WRITE_CHARACTERISTIC_UUID_A4 = UUID.fromString("0000A401-0000-1000-8000-00805f9b34fb");
	
	/**
	 * 微信计步器服务
	 */
	public static final UUID PEDOMETER_SERVICE_UUID_WECHAT = UUID.fromString("0000FEE7-0000-1000-8000-00805f9b34fb");

	/**
	 * Characteristic UUID declared next to PEDOMETER_SERVICE_UUID_WECHAT (FEE7). It is not
	 * referenced by any table below.
	 */
	public static final UUID PEDOMETER_WECHAT_INDICATE_CHARACTERISTIC_UUID = UUID.fromString("0000FEC8-0000-1000-8000-00805f9b34fb");
	/**
	 * Paired with the constant above; it is likewise used by no table here.
	 */
	public static final UUID PEDOMETER_WECHAT_WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000FEC7-0000-1000-8000-00805f9b34fb");
	
	
	/**
	 * Despite its name this UUID is used as a service key: deviceServiceMap types it
	 * SPHYGMOMANOMETER, sphygmomanMeterServiceList holds it, and unmarshalServiceUuid gives it
	 * code "08".
	 */
	public static final UUID BLOOD_PRESSURE_SERVICE_UUID_COMMAND_START = UUID.fromString("000078E9-0000-1000-8000-00805f9b34fb");

	
	/**
	 * 电子称
	 */
	public static final UUID FAT_SCALE_A3_PHILIPS_SERVICE_UUID = UUID.fromString("000078D2-0000-1000-8000-00805f9b34fb");

	/**
	 * 血压计
	 */
	public static final UUID BLOOD_PRESSURE_A3_PHILIPS_SERVICE_UUID = UUID.fromString("00007899-0000-1000-8000-00805f9b34fb");
	
	
	/**
	 * A5计步器服务
	 */
	public static final UUID PEDOMETER_SERVICE_UUID_A5 = UUID.fromString("0000A500-0000-1000-8000-00805f9b34fb");
	/**
	 * A5计步器通知，响应
	 */
	public static final UUID PEDOMETER_A5_INDICATE_CHARACTERISTIC_UUID = UUID.fromString("0000A501-0000-1000-8000-00805f9b34fb");
	/**
	 * A5计步器写入
	 */
	public static final UUID PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000A502-0000-1000-8000-00805f9b34fb");

	
	/**
	 * apple ANCS 服务
	 */
	public static final UUID PEDOMETER_ANCS_SERVICE_UUID = UUID.fromString("0000fcc0-0000-1000-8000-00805f9b34fb");
	/**
	 * 写入
	 */
	public static final UUID PEDOMETER_ANCS_WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000fcc6-0000-1000-8000-00805f9b34fb");
	/**
	 * 指示
	 */
	public static final UUID PEDOMETER_ANCS_INDICATE_CHARACTERISTIC_UUID = UUID.fromString("0000fcc7-0000-1000-8000-00805f9b34fb");
	/**
	 * 读
	 */
	public static final UUID PEDOMETER_ANCS_READ_CHARACTERISTIC_UUID = UUID.fromString("0000fcc8-0000-1000-8000-00805f9b34fb");


	/**
	 * 设备升级服务
	 */
	public static final UUID DEVICE_DFU_SERVICE_UUID = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
	/**
	 * 写入，通知
	 */
	public static final UUID DEVICE_DFU_CONTROL_POINT_UUID = UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123");
	/**
	 * 写入数据
	 */
	public static final UUID DEVICE_DFU_PACKET_UUID = UUID.fromString("00001532-1212-EFDE-1523-785FEABCD123");
	/**
	 * 读取，升级版本
	 */
	public static final UUID DEVICE_DFU_VERSION_UUID = UUID.fromString("00001534-1212-EFDE-1523-785FEABCD123");

	/**
	 * apollo设备升级服务
	 */
	public static final UUID APOLLO_DEVICE_DFU_SERVICE_UUID = UUID.fromString("0000A700-0000-1000-8000-00805f9b34fb");
	/**
	 * 通知
	 */
	public static final UUID APOLLO_DEVICE_DFU_INDICATE_UUID = UUID.fromString("0000A701-0000-1000-8000-00805f9b34fb");
	/**
	 * 写入返回
	 */
	public static final UUID APOLLO_DEVICE_DFU_WRITE_RESPONSE_UUID = UUID.fromString("0000A702-0000-1000-8000-00805f9b34fb");
	/**
	 * 写入
	 */
	public static final UUID APOLLO_DEVICE_DFU_WRITE_WITHOUT_RESPONSE_UUID= UUID.fromString("0000A703-0000-1000-8000-00805f9b34fb");

	
	
	
	/** 标准心跳服务 */
	public static final UUID STANDARD_HEART_RATE_SERVICE_UUID=UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");
	/**
	 * Measurement characteristic of the heart-rate service. deviceServiceMap types that service as
	 * PEDOMETER, but it appears in no service list and has no code in unmarshalServiceUuid.
	 */
	public static final UUID STANDARD_HEART_RATE_MEASUREMENT_UUID=UUID.fromString("00002A37-0000-1000-8000-00805f9b34fb");
	
	
	//三合一血压计
	public static final UUID BLOOD_PRESSURE_A3_3_SERVICE_UUID = UUID.fromString("000078A9-0000-1000-8000-00805f9b34fb");
	
	/**
	 * 设备A6 服务
	 */
	public static final UUID DEVICE_SERVICE_UUID_A6 = UUID.fromString("0000A602-0000-1000-8000-00805f9b34fb");
	/**
	 * 通知数据
	 */
	public static final UUID DEVICE_A6_NOTIFY_DATA_UUID = UUID.fromString("0000A621-0000-1000-8000-00805f9b34fb");
	/**
	 * 写入数据
	 */
	public static final UUID DEVICE_A6_WRITE_DATA_UUID = UUID.fromString("0000A624-0000-1000-8000-00805f9b34fb");
	/**
	 * 写入应答
	 */
	public static final UUID DEVICE_A6_WRITE_ACK_UUID = UUID.fromString("0000A622-0000-1000-8000-00805f9b34fb");
	/**
	 * 通知应答
	 */
	public static final UUID DEVICE_A6_NOTIFY_ACK_UUID = UUID.fromString("0000A625-0000-1000-8000-00805f9b34fb");
	/**
	 * 信息
	 */
	public static final UUID DEVICE_A6_INFO_FEATURE_CHARACTERISTIC_UUID = UUID.fromString("0000A641-0000-1000-8000-00805f9b34fb");
	/**
	 * 开启电压
	 */
	public static final UUID DEVICE_A6_INFO_VOLTAGE_CHARACTERISTIC_UUID = UUID.fromString("0000A640-0000-1000-8000-00805f9b34fb");
	
	
	/**
	 * 写入wifi ssid password
	 */
	public static final UUID WRITE_WIFI_SSID_PASSWORD = UUID.fromString("00008ab1-0000-1000-8000-00805f9b34fb");
	
	
	/**
	 * a6电子秤
	 */
    public static final UUID DMD_A6_SCALE_SERVICE_UUID = UUID.fromString("20568521-5acd-4c5a-9294-eb2691c8b8bf");

	
	
	/**
	 * Raw Map from a lowercase service UUID string to a DeviceType, and many services share one
	 * type. The keys are Strings, so get(uuid) with a UUID object finds nothing; pass
	 * uuid.toString(). For example, PEDOMETER_SERVICE_UUID_A4, declared as "0000A400-…", is stored
	 * as "0000a400-0000-1000-8000-00805f9b34fb". GLUCOSE_SEVICE_UUID has no entry, so get returns
	 * null for it.
	 */
	public static final Map deviceServiceMap;
	
	static{
		// Filled here and then wrapped, so the only reference to this mutable map stays inside the
		// block.
		Map deviceServices = new HashMap();
		deviceServices.put(WEIGHT_SCALE_SERVICE_UUID.toString(), DeviceType.WEIGHT_SCALE);
		deviceServices.put(PEDOMETER_SERVICE_UUID.toString(), DeviceType.PEDOMETER);
		deviceServices.put(PEDOMETER_SERVICE_UUID_A4.toString(), DeviceType.PEDOMETER);
		deviceServices.put(PEDOMETER_SERVICE_UUID_A5.toString(), DeviceType.PEDOMETER);
		// The WeChat service is typed PEDOMETER here, although the weight, fat and glucose lists
		// below also contain it.
		deviceServices.put(PEDOMETER_SERVICE_UUID_WECHAT.toString(), DeviceType.PEDOMETER);
		deviceServices.put(PEDOMETER_ANCS_SERVICE_UUID.toString(), DeviceType.PEDOMETER);
		// The heart-rate service and both DFU services are typed PEDOMETER, so a device that
		// advertises only one of them is still given a type.
		deviceServices.put(STANDARD_HEART_RATE_SERVICE_UUID.toString(), DeviceType.PEDOMETER);
		deviceServices.put(DEVICE_DFU_SERVICE_UUID.toString(), DeviceType.PEDOMETER);
		deviceServices.put(APOLLO_DEVICE_DFU_SERVICE_UUID.toString(), DeviceType.PEDOMETER);
		deviceServices.put(HEIGHT_SERVICE_UUID.toString(), DeviceType.HEIGHT_RULER);
		deviceServices.put(BLOOD_PRESSURE_SERVICE_UUID.toString(), DeviceType.SPHYGMOMANOMETER);
		deviceServices.put(BLOOD_PRESSURE_A3_SERVICE_UUID.toString(), DeviceType.SPHYGMOMANOMETER);
		deviceServices.put(BLOOD_PRESSURE_SERVICE_UUID_COMMAND_START.toString(), DeviceType.SPHYGMOMANOMETER);
		deviceServices.put(FAT_SCALE_A3_SERVICE_UUID.toString(), DeviceType.FAT_SCALE);
		deviceServices.put(FAT_SCALE_A3_SALTER_SERVICE_UUID.toString(), DeviceType.FAT_SCALE);
		deviceServices.put(GENERIC_FAT_SCALE_SERVICE_UUID.toString(), DeviceType.FAT_SCALE);
		deviceServices.put(KITCHEN_SCALE_SERVICE_UUID.toString(), DeviceType.KITCHEN_SCALE);
		deviceServices.put(FAT_SCALE_A3_PHILIPS_SERVICE_UUID.toString(), DeviceType.FAT_SCALE);
		deviceServices.put(BLOOD_PRESSURE_A3_PHILIPS_SERVICE_UUID.toString(), DeviceType.SPHYGMOMANOMETER);
		deviceServices.put(BLOOD_PRESSURE_A3_3_SERVICE_UUID.toString(), DeviceType.SPHYGMOMANOMETER);
		// Both A6 services are typed WEIGHT_SCALE here, yet fatServiceList also holds them.
		deviceServices.put(DEVICE_SERVICE_UUID_A6.toString(), DeviceType.WEIGHT_SCALE);
		deviceServices.put(DMD_A6_SCALE_SERVICE_UUID.toString(), DeviceType.WEIGHT_SCALE);
		// The unmodifiable view makes put or remove from callers throw
		// UnsupportedOperationException.
		deviceServiceMap = Collections.unmodifiableMap(deviceServices);
	}
	
	/**
	 * Service strings for device code "01", reached through marshalServiceUuid. The list keeps
	 * insertion order and may hold services that deviceServiceMap types otherwise.
	 */
	static final public List weightServiceList;
	static{
		List weightServices = new ArrayList();
		weightServices.add(WEIGHT_SCALE_SERVICE_UUID.toString());
		// FEE7 is added to four lists: weight, pedometer, fat and glucose. A filter by any of
		// those codes therefore matches a device that offers FEE7.
		weightServices.add(PEDOMETER_SERVICE_UUID_WECHAT.toString());
		weightServices.add(DEVICE_SERVICE_UUID_A6.toString());
		weightServices.add(DMD_A6_SCALE_SERVICE_UUID.toString());
		// Wrapped like the map above; add or remove from callers throws.
		weightServiceList = Collections.unmodifiableList(weightServices);
	}	
	/**
	 * Service strings for code "04". Both DFU services are in it, but the ANCS and heart-rate
	 * services are not, although deviceServiceMap types those as PEDOMETER.
	 */
	static final public List pedometerServiceList;
	static{
		List pedometerServices = new ArrayList();
		pedometerServices.add(PEDOMETER_SERVICE_UUID.toString());
		pedometerServices.add(PEDOMETER_SERVICE_UUID_A4.toString());
		pedometerServices.add(PEDOMETER_SERVICE_UUID_WECHAT.toString());
		pedometerServices.add(PEDOMETER_SERVICE_UUID_A5.toString());
		// The DFU services are counted as pedometer services, which matches the "04" codes given
		// to them in unmarshalServiceUuid.
		pedometerServices.add(DEVICE_DFU_SERVICE_UUID.toString());
		pedometerServices.add(APOLLO_DEVICE_DFU_SERVICE_UUID.toString());
		pedometerServiceList = Collections.unmodifiableList(pedometerServices);
	}

	/**
	 * Single service for code "03", the height ruler.
	 */
	static final public List heightServiceList;
	static{
		List heightServices = new ArrayList();
		heightServices.add(HEIGHT_SERVICE_UUID.toString());
		heightServiceList = Collections.unmodifiableList(heightServices);
	}
	
	/**
	 * Service strings for code "08". It holds the same five services that deviceServiceMap types
	 * SPHYGMOMANOMETER.
	 */
	static final public List sphygmomanMeterServiceList;
	static{
		List sphygmomanMeterServices = new ArrayList();
		sphygmomanMeterServices.add(BLOOD_PRESSURE_SERVICE_UUID.toString());
		sphygmomanMeterServices.add(BLOOD_PRESSURE_A3_SERVICE_UUID.toString());
		sphygmomanMeterServices.add(BLOOD_PRESSURE_SERVICE_UUID_COMMAND_START.toString());
		sphygmomanMeterServices.add(BLOOD_PRESSURE_A3_PHILIPS_SERVICE_UUID.toString());
		sphygmomanMeterServices.add(BLOOD_PRESSURE_A3_3_SERVICE_UUID.toString());
		sphygmomanMeterServiceList = Collections.unmodifiableList(sphygmomanMeterServices);
	}
	
	
	
	/**
	 * Service strings for code "02". Beside the four fat-scale services it holds FEE7 and both A6
	 * services, which deviceServiceMap types as PEDOMETER and WEIGHT_SCALE.
	 */
	static final public List fatServiceList;
	static{
		List fatServices = new ArrayList();
		fatServices.add(FAT_SCALE_A3_SERVICE_UUID.toString());
		fatServices.add(FAT_SCALE_A3_SALTER_SERVICE_UUID.toString());
		fatServices.add(GENERIC_FAT_SCALE_SERVICE_UUID.toString());
		fatServices.add(FAT_SCALE_A3_PHILIPS_SERVICE_UUID.toString());
		fatServices.add(PEDOMETER_SERVICE_UUID_WECHAT.toString());
		fatServices.add(DEVICE_SERVICE_UUID_A6.toString());
		fatServices.add(DMD_A6_SCALE_SERVICE_UUID.toString());
		fatServiceList = Collections.unmodifiableList(fatServices);
	}

	/**
	 * Single service for code "09", the kitchen scale.
	 */
	static final public List kitchenScaleServiceList;
	static{
		List kitchenScaleServices = new ArrayList();
		kitchenScaleServices.add(KITCHEN_SCALE_SERVICE_UUID.toString());
		kitchenScaleServiceList = Collections.unmodifiableList(kitchenScaleServices);
	}
	
	/**
	 * Service strings for code "06". It holds only FEE7; GLUCOSE_SEVICE_UUID is not added.
	 */
	static final public List glucoseMeterServiceList;
	static{
		List glucoseMeterServices = new ArrayList();
		glucoseMeterServices.add(PEDOMETER_SERVICE_UUID_WECHAT.toString());
		glucoseMeterServiceList = Collections.unmodifiableList(glucoseMeterServices);
	}
	
	

	/**
	 * Turns a DeviceType into its two-digit code string, for example FAT_SCALE gives "02". It
	 * covers the eight types set below, UNKNOWN ("00") included; any other DeviceType gives null.
	 */
	public static final Map marshalDeviceType;
	static {
		Map deviceTypeCodes = new HashMap();
		// UNKNOWN maps to "00", and marshalServiceUuid has no "00" key, so that code yields no
		// service list.
		deviceTypeCodes.put(DeviceType.UNKNOWN, "00");
		deviceTypeCodes.put(DeviceType.WEIGHT_SCALE, "01");
		deviceTypeCodes.put(DeviceType.PEDOMETER, "04");
		deviceTypeCodes.put(DeviceType.SPHYGMOMANOMETER, "08");
		deviceTypeCodes.put(DeviceType.KITCHEN_SCALE, "09");
		deviceTypeCodes.put(DeviceType.HEIGHT_RULER, "03");
		deviceTypeCodes.put(DeviceType.FAT_SCALE, "02");
		// BLOOD_GLUCOSE_METER gets "06" here, but unmarshalDeviceType has no "06" key.
		deviceTypeCodes.put(DeviceType.BLOOD_GLUCOSE_METER, "06");
		marshalDeviceType = Collections.unmodifiableMap(deviceTypeCodes);
	}

	/**
	 * The reverse of marshalDeviceType for seven codes. Tracing a round trip: WEIGHT_SCALE → "01"
	 * → WEIGHT_SCALE, but BLOOD_GLUCOSE_METER → "06" → null. Any code not listed, such as "05",
	 * also gives null.
	 */
	public static final Map unmarshalDeviceType;
	static {
		Map codeDeviceTypes = new HashMap();
		codeDeviceTypes.put("00", DeviceType.UNKNOWN);
		codeDeviceTypes.put("01", DeviceType.WEIGHT_SCALE);
		codeDeviceTypes.put("04", DeviceType.PEDOMETER);
		codeDeviceTypes.put("08", DeviceType.SPHYGMOMANOMETER);
		codeDeviceTypes.put("03", DeviceType.HEIGHT_RULER);
		codeDeviceTypes.put("02", DeviceType.FAT_SCALE);
		codeDeviceTypes.put("09", DeviceType.KITCHEN_SCALE);
		// Wrapped unmodifiable like the other tables.
		unmarshalDeviceType = Collections.unmodifiableMap(codeDeviceTypes);
	}

	/**
	 * Two-digit code to one of the lists above, for example "04" gives the six pedometer service
	 * strings. This static block runs after the list blocks because static initializers run top to
	 * bottom, and it needs those lists already assigned. Keep it below them. The code "00" has no
	 * entry and gives null.
	 */
	public static final Map marshalServiceUuid;
	static {
		Map codeServices = new HashMap();
		codeServices.put("01", weightServiceList);
		codeServices.put("08", sphygmomanMeterServiceList);
		codeServices.put("03", heightServiceList);
		codeServices.put("04", pedometerServiceList);
		codeServices.put("02", fatServiceList);
		codeServices.put("09", kitchenScaleServiceList);
		// "06" gives glucoseMeterServiceList, whose only entry is FEE7.
		codeServices.put("06", glucoseMeterServiceList);
		marshalServiceUuid = Collections.unmodifiableMap(codeServices);
	}

	/**
	 * Service string to two-digit code, the service-level counterpart of deviceServiceMap plus
	 * marshalDeviceType. FEE7 gives "04" here even though it also sits in the "01", "02" and "06"
	 * lists. The heart-rate and ANCS services have no entry, so they give null.
	 */
	public static final Map unmarshalServiceUuid;
	static {
		Map serviceCodes = new HashMap();
		serviceCodes.put(WEIGHT_SCALE_SERVICE_UUID.toString(), "01");
		serviceCodes.put(BLOOD_PRESSURE_SERVICE_UUID.toString(), "08");
		serviceCodes.put(HEIGHT_SERVICE_UUID.toString(), "03");
		serviceCodes.put(PEDOMETER_SERVICE_UUID.toString(), "04");
		serviceCodes.put(PEDOMETER_SERVICE_UUID_A4.toString(), "04");
		serviceCodes.put(PEDOMETER_SERVICE_UUID_A5.toString(), "04");
		// One key holds one code, so FEE7 resolves only to "04". Asking marshalServiceUuid for
		// "04" and then checking membership does round-trip, but the other lists that contain FEE7
		// are not reached this way.
		serviceCodes.put(PEDOMETER_SERVICE_UUID_WECHAT.toString(), "04");
		serviceCodes.put(APOLLO_DEVICE_DFU_SERVICE_UUID.toString(), "04");//额度设备的dfu服务归类于计步器设备
		serviceCodes.put(DEVICE_DFU_SERVICE_UUID.toString(), "04");//额度设备的dfu服务归类于计步器设备
		serviceCodes.put(BLOOD_PRESSURE_A3_SERVICE_UUID.toString(), "08");
		serviceCodes.put(FAT_SCALE_A3_SERVICE_UUID.toString(), "02");
		serviceCodes.put(FAT_SCALE_A3_SALTER_SERVICE_UUID.toString(), "02");
		serviceCodes.put(KITCHEN_SCALE_SERVICE_UUID.toString(), "09");
		serviceCodes.put(BLOOD_PRESSURE_SERVICE_UUID_COMMAND_START.toString(), "08");
		serviceCodes.put(GENERIC_FAT_SCALE_SERVICE_UUID.toString(), "02");
		serviceCodes.put(FAT_SCALE_A3_PHILIPS_SERVICE_UUID.toString(), "02");
		serviceCodes.put(BLOOD_PRESSURE_A3_PHILIPS_SERVICE_UUID.toString(), "08");
		serviceCodes.put(BLOOD_PRESSURE_A3_3_SERVICE_UUID.toString(), "08");
		// Both A6 services get "01", which agrees with weightServiceList and deviceServiceMap but
		// not with their place in fatServiceList.
		serviceCodes.put(DEVICE_SERVICE_UUID_A6.toString(), "01");
		serviceCodes.put(DMD_A6_SCALE_SERVICE_UUID.toString(), "01");
		unmarshalServiceUuid = Collections.unmodifiableMap(serviceCodes);
	}

	/**
	 * Five-character model code to a model name. Unlike the other tables this field is not final,
	 * so it can be reassigned, although the map assigned here cannot be changed. Many codes share
	 * one name, for example "10180", "10181" and "10182" all give "TMB-1018-BT". The map can't be
	 * inverted without losing codes.
	 */
	public static Map marshalModelNumber;
	static {
		Map modelNumbers = new HashMap();

		// Lookup is an exact String match, so the caller must pass the code with the same case and
		// length as stored here.
		modelNumbers.put("406A0", "LS406-B");
		modelNumbers.put("402A0", "LS402-B");
		modelNumbers.put("402A1", "LS402-B");
		modelNumbers.put("401A0", "LS401-B");
		modelNumbers.put("405A0", "LS405-B");
		modelNumbers.put("1014B", "TMB-1014-BT");
		modelNumbers.put("810A0", "LS810-B/TENSIO");
		modelNumbers.put("802A0", "LS802-B");
		modelNumbers.put("805A0", "LS805-B");
		modelNumbers.put("1018B", "TMB-1018-BT");
		modelNumbers.put("808A0", "LS808-B");
		modelNumbers.put("13950", "BU 550 connect");
		modelNumbers.put("13930", "BU 575 connect");
		modelNumbers.put("13960", "BW 300 connect");
		modelNumbers.put("10140", "vs-4300-w");
		modelNumbers.put("810A1", "LS810-B");
		modelNumbers.put("802A1", "vs-4400");
		modelNumbers.put("805A1", "vs-4000");
		modelNumbers.put("10180", "TMB-1018-BT");
		modelNumbers.put("10141", "vs-4300-b");
		modelNumbers.put("802A2", "LS802-B");
		modelNumbers.put("10181", "TMB-1018-BT");
		modelNumbers.put("10142", "TMB-1014-BT");
		modelNumbers.put("802A3", "LS802-B");
		modelNumbers.put("10182", "TMB-1018-BT");
		modelNumbers.put("10143", "RWBPM01");

		modelNumbers.put("802A4", "TENSIO SCREEN");

		modelNumbers.put("10144", "TMB-1014-BT");
		modelNumbers.put("10145", "TMB-1014-BT");
		modelNumbers.put("10146", "BPW-9154");
		modelNumbers.put("10147", "TMB-1014-BT");
		modelNumbers.put("10148", "TMB-1014-BT");
		modelNumbers.put("10149", "TMB-1014-BT");
		modelNumbers.put("1014A", "TMB-1014-BT");
		modelNumbers.put("1014C", "TMB-1014-BT");
		modelNumbers.put("995A0", "TMB995(BT4.0)");

		// These keys end in a space, which is part of the key. A lookup must pass "102B " with the
		// trailing space, and "102B" finds nothing.
		modelNumbers.put("102B ", "LS102-B");
		modelNumbers.put("103B ", "LS103-B");
		modelNumbers.put("106A0", "BS-705-BT");
		modelNumbers.put("12660", "WEB COACH One");
		modelNumbers.put("102B1", "LS102-B");
		modelNumbers.put("12661", "WEB COACH One");
		modelNumbers.put("12662", "WEB COACH One");
		modelNumbers.put("101A0", "LS101-B");
		modelNumbers.put("12300", "A2");
		modelNumbers.put("12690", "B1");
		modelNumbers.put("922A0", "S1-B");

		// "202B " and "203B " are put again further down with the same values. HashMap keeps one
		// entry per key, so the repeat changes nothing.
		modelNumbers.put("202B ", "LS202-B");
		modelNumbers.put("203B ", "LS203-B");
		modelNumbers.put("102B0", "LS102-B");
		modelNumbers.put("12301", "A2");
		modelNumbers.put("106A1", "BS-705-B");
		modelNumbers.put("922A1", "S1-B");
		modelNumbers.put("1251B", "GBF-1251-B");
		modelNumbers.put("1255B", "BF-1255-B");
		modelNumbers.put("1256B", "BF-1256-B");
		modelNumbers.put("1257B", "GBF-1257-B");
		modelNumbers.put("12571", "GBF-1257-B");
		modelNumbers.put("1144B", "GBF-1144-B");
		modelNumbers.put("12670", "WEB COACH");
		modelNumbers.put("13190", "7222F");
		// Repeats the earlier put of this key with an identical value, so the map is unchanged.
		modelNumbers.put("202B ", "LS202-B");
		modelNumbers.put("203B ", "LS203-B");
		modelNumbers.put("202B5", "202");
		modelNumbers.put("203B0", "vs-3200-w");
		modelNumbers.put("12510", "GBF-1251-B");
		modelNumbers.put("12550", "vs-3100");
		modelNumbers.put("12560", "BF-1256-B");
		modelNumbers.put("12570", "GBF-1257-B");
		modelNumbers.put("12671", "WEB COACH");
		modelNumbers.put("13191", "7224FBOW");
		modelNumbers.put("202B6", "BS 440 connect");
		modelNumbers.put("203B1", "vs-3200-b");
		modelNumbers.put("13192", "SC-902");

		modelNumbers.put("203B2", "9154 BK3R");
		modelNumbers.put("203B3", "9154 WH3R");

		modelNumbers.put("203B4", "LS203-B");
		modelNumbers.put("202B0", "LS202-B");
		modelNumbers.put("1136B", "GKS-1136-BT");
		modelNumbers.put("305A0", "GKS-1136-BT");
		// Published unmodifiable. Reassigning the field is still possible because it is not final.
		marshalModelNumber = Collections.unmodifiableMap(modelNumbers);
	}

	/**
	 * Four-hex-digit short IDs, in uppercase, of seven device-information characteristics:
	 * manufacturer, model, serial, hardware, firmware, software and system ID. The PnP ID and 2A2A
	 * characteristics are not included. UUID.toString() is lowercase, so a match has to ignore
	 * case. For example, characters 4 to 8 of "00002a29-0000-1000-8000-00805f9b34fb" are "2a29",
	 * which equals "2A29" only after uppercasing.
	 */
	public static final List READ_DEVICE_INFO_CHARACTERISTIC;
	static {
		List deviceInfoCharacteristics = new ArrayList();
		// The order follows the constants declared at the top. A caller that walks the list reads
		// the characteristics in this order.
		deviceInfoCharacteristics.add("2A29");
		deviceInfoCharacteristics.add("2A24");
		deviceInfoCharacteristics.add("2A25");
		deviceInfoCharacteristics.add("2A27");
		deviceInfoCharacteristics.add("2A26");
		deviceInfoCharacteristics.add("2A28");
		deviceInfoCharacteristics.add("2A23");
		READ_DEVICE_INFO_CHARACTERISTIC = Collections.unmodifiableList(deviceInfoCharacteristics);
	}

	/**
	 * ProtocolType.toString() to a lowercase service UUID string. Only three protocols are
	 * present, and any other protocol gives null.
	 */
	static final public Map protocolServiceMap;
	static {
		Map protocolServices = new HashMap();
		// The A5 protocol uses the A5 pedometer service.
		protocolServices.put(ProtocolType.A5.toString(), PEDOMETER_SERVICE_UUID_A5.toString());
		// The two WeChat protocols map to different services: the pedometer protocol to FEE7 and
		// the call protocol to the ANCS service.
		protocolServices.put(ProtocolType.WECHAT_PEDOMETER.toString(), PEDOMETER_SERVICE_UUID_WECHAT.toString());
		protocolServices.put(ProtocolType.WECHAT_CALL_PEDOMETER.toString(), PEDOMETER_ANCS_SERVICE_UUID.toString());
		protocolServiceMap = Collections.unmodifiableMap(protocolServices);
	}

	
	

}
