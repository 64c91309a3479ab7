package bluetooth;

/**
 * Intent extra keys for a picked Bluetooth device: a device list returns the chosen device's MAC
 * address under EXTRA_DEVICE_ADDRESS.
 */
public abstract class BluetoothExtras {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
}
