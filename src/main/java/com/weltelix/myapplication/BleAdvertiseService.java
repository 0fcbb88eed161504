package com.weltelix.myapplication;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * 把控制帧作为BLE广播发给飞机的2.4G接收器（地址 c1 c2 c3 c4 c5）。
 * 接收器在2402MHz（BLE广播信道37）收包，广播里的厂商数据按它的帧格式排好。
 */
public class BleAdvertiseService extends Service {
    /**
     * 3 sync bytes + 5 address bytes + 8-byte command frame + 2 CRC bytes = 18. payload() needs a
     * 5-byte address and an 8-byte frame, or the copy runs past the array.
     */
    private static final int BLE_PAYLOAD_LENGTH = 18;  // Length of BLE advert payload
    private static final int MANUFACTURER_ID = 0xFFFF;  // 测试用公司ID，接收器不读它
    /**
     * Channel number that seeds the whitening register in whiten().
     */
    private static final int ADVERTISE_CHANNEL = 37;
    // 厂商数据前面的广播字节: 2 header, 6 advertiser address, 3 flags, 1 length, 1 type, 2 company id
    private static final int BYTES_BEFORE_PAYLOAD = 15;

    /**
     * Sent in reverse order after the sync bytes. addressBind stores the caller's array itself,
     * not a copy.
     */
    private byte[] address = new byte[5];

    /**
     * No methods are overridden. The same instance is passed to both stop and start, so each
     * advert replaces the one before.
     */
    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
    };

    class BleAdvertiseBinder extends Binder {

        void addressBind(byte[] address) {
            BleAdvertiseService.this.address = address;
        }

        /**
         * Sends one frame as a lasting advert. Returns without sending when there is no adapter,
         * no LE advertiser, or Bluetooth is off.
         */
        void advertise(byte[] commandDatas) {
            BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
            BluetoothLeAdvertiser advertiser = adapter == null ? null : adapter.getBluetoothLeAdvertiser();
            if (advertiser == null || !adapter.isEnabled()) {  // 蓝牙未开启，不发送
                return;
            }
            // Timeout 0 keeps the advert on until the next frame stops it.
            AdvertiseSettings settings = new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setConnectable(true).setTimeout(0).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).build();
            AdvertiseData data = new AdvertiseData.Builder().setIncludeDeviceName(false).setIncludeTxPowerLevel(false)
                    .addManufacturerData(MANUFACTURER_ID, payload(address, commandDatas)).build();
            // Starting with a callback that is already advertising fails, so the running advert is
            // stopped first.
            advertiser.stopAdvertising(advertiseCallback);
            advertiser.startAdvertising(settings, data, advertiseCallback);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new BleAdvertiseBinder();
    }

    // 接收器的空中帧: 71 0f 55, 地址(倒序), 8字节控制帧, CRC16; 每字节高位在前
    private static byte[] payload(byte[] address, byte[] commandDatas) {
        byte[] payload = new byte[BLE_PAYLOAD_LENGTH];
        payload[0] = 0x71;
        payload[1] = 0x0F;
        payload[2] = 0x55;
        // With an 8-byte frame: bytes 0-2 sync, 3-7 address reversed, 8-15 frame, 16-17 CRC with
        // the high byte first.
        int n = 3;
        for (int i = address.length - 1; i >= 0; i--) {
            payload[n++] = address[i];
        }
        System.arraycopy(commandDatas, 0, payload, n, commandDatas.length);
        n += commandDatas.length;
        // The CRC covers the address and the frame (bytes 3 up to n), not the sync bytes.
        int crc = crc16(payload, 3, n);
        payload[n++] = (byte) (crc >> 8);
        payload[n] = (byte) crc;

        // BLE 每字节低位先发: 把位序反过来
        for (int i = 0; i < payload.length; i++) {
            // Integer.reverse moves bit 0 to bit 31, and >>> 24 brings the reversed byte back. For
            // example, 0x71 becomes 0x8E.
            payload[i] = (byte) (Integer.reverse(payload[i] & 0xFF) >>> 24);
        }
        // Whitening comes last so it applies to the bit-reversed bytes as they go on air.
        whiten(payload);
        return payload;
    }

    // CRC-16, 多项式0x1021, 初值0xFFFF
    private static int crc16(byte[] data, int from, int to) {
        int crc = 0xFFFF;
        for (int i = from; i < to; i++) {
            // Each byte enters at the top of the 16-bit register. The final mask drops bits
            // shifted past bit 15.
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    // 预先异或信道37的白化序列(x^7 + x^4 + 1)，手机自己白化时正好还原
    private static void whiten(byte[] data) {
        int lfsr = 1;  // 位0为1, 位1-6为信道号(高位在位1)
        // For channel 37 (100101), bits 1-6 become 1,0,0,1,0,1, so lfsr starts at 0x53.
        for (int k = 1; k <= 6; k++) {
            lfsr |= ((ADVERTISE_CHANNEL >> (6 - k)) & 1) << k;
        }
        // Starts 15 * 8 = 120 bits early so the sequence lines up with the payload. Those bits are
        // stepped but not applied.
        for (int i = -BYTES_BEFORE_PAYLOAD * 8; i < data.length * 8; i++) {
            int out = (lfsr >> 6) & 1;
            // The bit leaving bit 6 re-enters at bit 0 and also toggles bit 4.
            lfsr = ((lfsr << 1) & 0x7F) | out;
            if (out == 1) {
                lfsr ^= 0x10;
            }
            if (i >= 0) {
                // Applied low bit first within each byte, matching the reversed bit order above.
                data[i / 8] ^= out << (i % 8);
            }
        }
    }
}
