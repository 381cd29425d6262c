/*
 * Builds the console's GATT service afresh on each connection the app opens to its device, and
 * wraps the app's own callback. Each write to the command characteristic is answered by putting a
 * reply record in the data characteristic and then notifying the ack characteristic. A command
 * whose bytes do not sum to zero modulo 256 gets the checksum status. The console user that
 * chooseUser sets appears in the advertisement and in the replies to commands 0x09 and 0x0D. Each
 * user slot starts at age 40 and weight 180.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.joda.time.DateTime;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the machine's console, a Bluetooth LE device that cannot be had here.
 * It runs under Robolectric's Bluetooth shadows: it advertises twice a second in the format
 * BLEScanManager reads, offers the console's characteristics to the app's GATT connection, and
 * answers every command record from its own state (user slots 1 to 4 with their workouts, a busy
 * flag, the user chosen on the console). Choosing a user on it sends the console-state event.
 * Read values, acknowledgements and events reach the app through the main looper.
 */
public class TreadClimberConsole {

    private static final UUID SERVICE = UUID.fromString("8332d1a0-7f04-11e4-aad6-0002a5d5c51b");
    private static final UUID DATA = UUID.fromString("4ed124e0-9803-11e3-b14c-0002a5d5c51b");
    private static final UUID COMMAND = UUID.fromString("1717b3c0-9803-11e3-90e1-0002a5d5c51b");
    private static final UUID ACK = UUID.fromString("35ddd0a0-9803-11e3-9a8b-0002a5d5c51b");
    private static final UUID EVENT = UUID.fromString("5c7d82a0-9803-11e3-8a6c-0002a5d5c51b");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int ADVERTISING_INTERVAL_MS = 500;
    private static final int STATUS_BUSY = 1;
    private static final int STATUS_NO_RECORD = 2;
    private static final int STATUS_USER_INVALID = 4;
    private static final int STATUS_CHECKSUM = 8;
    private static final int STATUS_UNKNOWN_COMMAND = 10;

    /** One workout as the console stores it. */
    public static class Record {
        int recordId;
        DateTime date;
        int program;
        int seconds;
        int calories;
        int distance;
    }

    private static class Slot {
        int age = 40;
        int weight = 180;
        int units;
        final List<Record> records = new ArrayList<Record>();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter mAdapter;
    private final BluetoothDevice mDevice;
    private final String mName;
    private final byte[] mUniqueId;
    private final int mRssi;
    private final Map<Integer, Slot> mSlots = new HashMap<Integer, Slot>();
    private volatile boolean mBusy;
    private volatile int mConsoleUser;
    private volatile boolean mAdvertising;

    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;
    private BluetoothGattCharacteristic mData;
    private BluetoothGattCharacteristic mAck;
    private BluetoothGattCharacteristic mEvent;

    private final Runnable mAdvertise = new Runnable() {
        @Override
        public void run() {
            if (mAdvertising) {
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(mAdapter).getLeScanCallbacks())) {
                    callback.onLeScan(mDevice, mRssi, advertisement());
                }
                mHandler.postDelayed(this, ADVERTISING_INTERVAL_MS);
            }
        }
    };

    /** A console at the address, with the id's last three bytes and a signal of rssi dBm. */
    public TreadClimberConsole(String address, String name, int id, int rssi) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        // The phone's Bluetooth is on.
        shadowOf(mAdapter).setEnabled(true);
        mDevice = mAdapter.getRemoteDevice(address);
        mName = name;
        mUniqueId = new byte[]{0x4E, 0x54, 0x43, (byte) (id >> 16), (byte) (id >> 8), (byte) id};
        mRssi = rssi;
        for (int user = 1; user <= 4; user++) {
            mSlots.put(user, new Slot());
        }
        shadowOf(mDevice).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public synchronized void addWorkout(int user, DateTime date, int program, int seconds, int calories, int distance) {
        List<Record> records = mSlots.get(user).records;
        Record record = new Record();
        // Each user's records are numbered from 1.
        record.recordId = records.size() + 1;
        record.date = date;
        record.program = program;
        record.seconds = seconds;
        record.calories = calories;
        record.distance = distance;
        records.add(record);
    }

    public void setBusy(boolean busy) {
        mBusy = busy;
    }

    public void startAdvertising() {
        mAdvertising = true;
        mHandler.post(mAdvertise);
    }

    public void stopAdvertising() {
        mAdvertising = false;
    }

    /** The user picks a user number on the console. */
    public void chooseUser(int user) {
        mConsoleUser = user;
        if (mAppCallback != null) {
            notifyApp(mEvent, new byte[]{4, 0x09, (byte) user, 0});
        }
    }

    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] name = mName.getBytes();
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        out.write(11);
        out.write(0xFF);
        out.write('T');
        out.write('C');
        out.write(mUniqueId, 0, mUniqueId.length);
        out.write(mBusy ? 1 : 0);
        out.write(mConsoleUser);
        out.write(0);
        return out.toByteArray();
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        mGatt = gatt;
        mAppCallback = shadowGatt.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic serviceCharacteristic = notifying(SERVICE);
        mData = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        final BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        mAck = notifying(ACK);
        mEvent = notifying(EVENT);
        for (BluetoothGattCharacteristic characteristic : new BluetoothGattCharacteristic[]{serviceCharacteristic, mData,
                command, mAck, mEvent}) {
            service.addCharacteristic(characteristic);
        }
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(serviceCharacteristic);
        shadowGatt.allowCharacteristicNotification(mAck);
        shadowGatt.allowCharacteristicNotification(mEvent);
        // Every GATT callback still reaches the app; a write to the command record is answered.
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                mAppCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                mAppCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
                // As over the air, the value arrives after the read request has returned.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAppCallback.onCharacteristicRead(g, characteristic, status);
                    }
                });
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                mAppCallback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                mAppCallback.onCharacteristicWrite(g, characteristic, status);
                if (characteristic.getUuid().equals(COMMAND)) {
                    mData.setValue(answer(characteristic.getValue()));
                    notifyApp(mAck, new byte[]{1});
                }
            }
        });
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                shadowGatt.notifyConnection(mDevice.getAddress());
            }
        });
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    private void notifyApp(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                characteristic.setValue(value);
                mAppCallback.onCharacteristicChanged(mGatt, characteristic);
            }
        });
    }

    /** The reply record to a command record. */
    private synchronized byte[] answer(byte[] command) {
        int sum = 0;
        for (byte b : command) {
            sum += b;
        }
        int id = command[1];
        int code = command[4];
        if ((sum & 0xFF) != 0) {
            return reply(id, STATUS_CHECKSUM, code, new ByteArrayOutputStream());
        }
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        switch (code) {
            case 0x0B:
                return reply(id, mBusy ? STATUS_BUSY : 0, code, payload);
            case 0x0C:
                return reply(id, 0, code, payload);
            case 0x09:
                payload.write(new byte[]{0x28, (byte) mConsoleUser, 0, 0}, 0, 4);
                return reply(id, 0, code, payload);
            case 0x0D:
                payload.write(new byte[]{0x28, (byte) mConsoleUser, 0x19, 0}, 0, 4);
                return reply(id, 0, code, payload);
            case 0x15:
                writeTag(payload, 0x0B, 1, 2);
                writeTag(payload, 0x0C, 2, 2);
                writeText(payload, 0x0D, "Machine maker");
                writeText(payload, 0x0E, mName);
                payload.write(new byte[]{0x14, 1, 'A', 3, 2}, 0, 5);
                return reply(id, 0, code, payload);
            case 0x17:
                payload.write(new byte[]{0x24, 4, 0x25, 5}, 0, 4);
                return reply(id, 0, code, payload);
            case 0x18:
                return userData(id, code, command[6], payload);
            case 0x19:
                return workoutData(id, code, command[6], command[8] & 0xFF, payload);
            default:
                return reply(id, STATUS_UNKNOWN_COMMAND, code, payload);
        }
    }

    private byte[] userData(int id, int code, int user, ByteArrayOutputStream payload) {
        Slot slot = mSlots.get(user);
        if (slot == null) {
            return reply(id, STATUS_USER_INVALID, code, payload);
        }
        writeTag(payload, 0x28, user, 1);
        writeTag(payload, 0x29, slot.records.size(), 2);
        writeTag(payload, 0x2A, slot.age, 1);
        writeTag(payload, 0x2B, 0, 1);
        writeTag(payload, 0x2C, slot.units, 1);
        writeTag(payload, 0x2D, slot.weight, 2);
        return reply(id, 0, code, payload);
    }

    /** Record index 0 is the newest workout. */
    private byte[] workoutData(int id, int code, int user, int index, ByteArrayOutputStream payload) {
        Slot slot = mSlots.get(user);
        if (slot == null) {
            return reply(id, STATUS_USER_INVALID, code, payload);
        }
        if (index >= slot.records.size()) {
            return reply(id, STATUS_NO_RECORD, code, payload);
        }
        Record record = slot.records.get(slot.records.size() - 1 - index);
        writeTag(payload, 0x33, record.recordId, 2);
        writeTag(payload, 0x35, user, 1);
        payload.write(new byte[]{0x34, (byte) record.date.getDayOfMonth(), (byte) record.date.getMonthOfYear(),
                (byte) record.date.getYear(), (byte) (record.date.getYear() >> 8)}, 0, 5);
        payload.write(new byte[]{0x36, 0, (byte) record.date.getSecondOfMinute(), (byte) record.date.getMinuteOfHour(),
                (byte) record.date.getHourOfDay()}, 0, 5);
        writeTag(payload, 0x19, record.program, 1);
        writeTag(payload, 0x3C, record.seconds, 2);
        writeTag(payload, 0x3D, record.calories, 2);
        writeTag(payload, 0x3E, record.distance, 2);
        // Derived values: burn rate in tenths of cal/min, speed in tenths of mph.
        writeTag(payload, 0x4A, record.seconds == 0 ? 0 : record.calories * 600 / record.seconds, 2);
        writeTag(payload, 0x4D, record.seconds == 0 ? 0 : record.distance * 360 / record.seconds, 2);
        return reply(id, 0, code, payload);
    }

    private static void writeTag(ByteArrayOutputStream out, int tag, int value, int size) {
        out.write(tag);
        for (int i = 0; i < size; i++) {
            out.write(value >> (8 * i));
        }
    }

    private static void writeText(ByteArrayOutputStream out, int tag, String text) {
        byte[] bytes = text.getBytes();
        out.write(tag);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    /** Length, echoed id, checksum (all bytes sum to 0), status, command, then the tags. */
    private static byte[] reply(int id, int status, int code, ByteArrayOutputStream payload) {
        byte[] tags = payload.toByteArray();
        byte[] record = new byte[5 + tags.length];
        record[0] = (byte) record.length;
        record[1] = (byte) id;
        record[3] = (byte) status;
        record[4] = (byte) code;
        System.arraycopy(tags, 0, record, 5, tags.length);
        int sum = 0;
        for (byte b : record) {
            sum += b;
        }
        record[2] = (byte) -sum;
        return record;
    }
}
