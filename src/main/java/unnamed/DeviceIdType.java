/*
 * Lists the device ID types a value can be tagged with, including EMPTY.
 */
package unnamed;

/**
 * 设备ID类型
 */
public enum DeviceIdType {
    IMEI,

    UDID,

    SN,

    EMPTY
}
