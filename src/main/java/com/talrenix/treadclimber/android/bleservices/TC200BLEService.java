/*
 * Drives a fitness console over Bluetooth LE. It writes fixed-format command records to one
 * characteristic and parses the replies the console leaves in a data record characteristic. After
 * service discovery, processDiscoveredServices keeps the command, data, ACK and event
 * characteristics, turns on notifications, and reports a connection once four key characteristics
 * are counted. Each public request sets recordReadRequired and queues a write; the ACK
 * notification then queues a read of the data record, and the read result comes back through
 * processCharacteristicUpdate, which picks a parser by the command byte and hands decoded values
 * to clientDelegate. Writes, reads and descriptor writes run one at a time on the single-thread
 * WORKER, each waiting on its own ThreadLocker until its callback releases it.
 */
package com.talrenix.treadclimber.android.bleservices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;
import android.util.SparseArray;

import com.talrenix.treadclimber.android.ble.BLEDeviceType;
import com.talrenix.treadclimber.android.ble.ThreadLocker;
import com.talrenix.treadclimber.android.ble.tc200.TC200Commands;
import com.talrenix.treadclimber.android.ble.tc200.TC200ConnectionState;
import com.talrenix.treadclimber.android.ble.tc200.TC200Errors;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Utility services for the TreadClimber.
 */
public class TC200BLEService extends BaseBLEService {

    private final static String TAG = TC200BLEService.class.getSimpleName();
    /* Used to avoid blocking the UI for BLE synchronous operations */
    private static final ExecutorService WORKER = Executors.newFixedThreadPool(1);

    /**
     * Command records are sent unchanged; only index 4 comes from TC200Commands. Reply parsing
     * reads the command value back from index 4 of the data record to choose a parser.
     */
    private static final byte[] requestBLEAccessCmd = {(byte) 0x05, (byte) 0x01, (byte) 0xEF,
            (byte) 0x00, (byte)TC200Commands.REQUEST_BLE_ACCESS.getCmdVal()};
    private static final byte[] giveupBLEAccessCmd = {(byte) 0x05, (byte) 0x02, (byte) 0xED,
            (byte) 0x00, (byte)TC200Commands.GIVEUP_BLE_ACCESS.getCmdVal()};
    private static final byte[] getConsoleState = {(byte) 0x05, (byte) 0x09, (byte) 0xE9,
            (byte) 0x00, (byte)TC200Commands.GET_CONSOLE_STATE.getCmdVal()};
    private static final byte[] getStatusCmd = {(byte) 0x05, (byte) 0x03, (byte) 0xEB,
            (byte) 0x00, (byte)TC200Commands.GET_STATUS.getCmdVal()};
    private static final byte[] getProductDataCmd = {(byte) 0x05, (byte) 0x04, (byte) 0xE2,
            (byte) 0x00, (byte)TC200Commands.GET_PRODUCT_DATA.getCmdVal()};
    private static final byte[] getSystemDataCmd =  {(byte) 0x05, (byte) 0x05, (byte) 0xDF,
            (byte) 0x00, (byte)TC200Commands.GET_SYSTEM_DATA.getCmdVal()};
    /**
     * Not static or final because getUserData overwrites indexes 2 and 6 before each send, so the
     * array always holds the bytes of the most recent user data request.
     */
    private byte[] getUserDataCmd = {(byte) 0x07, (byte)0x06, (byte) 0xB3,
            (byte) 0x00, (byte)TC200Commands.GET_USER_DATA.getCmdVal(),(byte)0x28, (byte)0x00};
    /**
     * getWorkoutData overwrites indexes 1, 2, 6 and 8 before each send; until its first call,
     * indexes 1 and 2 hold zero.
     */
    private byte[] getUserWorkoutDataCmd = {(byte) 0x0a, (byte)0x00, (byte) 0x00,
            (byte) 0x00, (byte)TC200Commands.GET_WORKOUT_DATA.getCmdVal(),(byte) 0x28,
            (byte)0x00, (byte)0x32, (byte)0x00, (byte)0x00};

    /* Used to wait up to half a second while a read or write is occurring */
    private ThreadLocker mWriteLock = new ThreadLocker();
    /**
     * Released by onBLECharacteristicRead, so the worker that issued a data record read can move
     * on to its next queued task.
     */
    private ThreadLocker mReadLock = new ThreadLocker();
    /**
     * Released by onBLEDescriptorWrite; WriteDescriptorHandlerThread waits on it so that
     * notification setups for several characteristics run one after another rather than
     * overlapping.
     */
    private ThreadLocker mDescriptorWriteLock = new ThreadLocker();

    public boolean requestConsoleState;
    /**
     * Created only by TC200InitBLEService; while it is null both scan methods log and return false
     * without scanning.
     */
    private BLEScanManager mBLEScanManager = null;
    /**
     * Counts key characteristics seen since the last successful discovery; onBLEServicesDiscovered
     * resets it to zero before processDiscoveredServices runs.
     */
    private int mKeyCharacteristicCount = 0;
    // Set on the caller's thread and read on the callback thread.
    private volatile boolean recordReadRequired = false;
    /**
     * Set during discovery. The ACK handler reads this characteristic to fetch each reply; if
     * discovery never found it, an ACK is only logged.
     */
    private BluetoothGattCharacteristic dataRecordCharacteristic = null;
    /**
     * Written by WriteRequestHandlerThread; while this is null every queued command is dropped
     * with a warning and nothing is sent.
     */
    private BluetoothGattCharacteristic commandRecordCharacteristic = null;
    private BluetoothGattCharacteristic ackRecordCharacteristic = null;
    private BluetoothGattCharacteristic eventRecordCharacteristic = null;
    /**
     * Gatt handle saved at discovery and used only for the data record read that follows an ACK;
     * writes and notification setup go through the base class's mBluetoothGatt instead.
     */
    private BluetoothGatt tc200Gatt = null;

    public TC200BLEService () {
        /* Set the device type to TC200 from base class */
        super(BLEDeviceType.TC200);
    }

    /**
     * @brief Initialize the TC 200 service
     *
     * @return true if the service was initialized
     */
    public boolean TC200InitBLEService (BluetoothAdapter btAdaptor, TC200Callbacks tcCallbackMgr) {
        // Stores the adapter and callback object for later use: sendCommandToTC200 and
        // setupNotification refuse to act while mBluetoothAdapter is null, and every parser
        // reports through clientDelegate. A null argument leaves all fields unchanged and returns
        // false. This must run before startTC200Scan, which otherwise finds no scan manager.
        boolean retVal = false;

        if (btAdaptor == null || tcCallbackMgr == null) {
            Log.e(TAG, "Invalid BT adaptor or callback handler");
        }
        else {
            clientDelegate = tcCallbackMgr;
            mBluetoothAdapter = btAdaptor;
            mBLEScanManager = new BLEScanManager(mBluetoothAdapter, tcCallbackMgr);
            if(mBLEScanManager == null) {
                Log.e(TAG, "Failed to initialize the Scan Manager");
            }
            else {
                retVal = true;
            }
        }

        return(retVal);
    }

    private void checkForClientConnectNotification(){

        /* Discovery of 4 key characteristics will mean the device is connected */
        mKeyCharacteristicCount++;
        // Runs once per key characteristic found. With one each of the four, the fourth call
        // reports CONNECTED_NO_BLE. Because the test is >= rather than ==, any further key
        // characteristic found in the same discovery reports it again.
        if (mKeyCharacteristicCount >= 4 && clientDelegate != null) {
            clientDelegate.tc200ConnectionStateChange(TC200ConnectionState.CONNECTED_NO_BLE);
        }
    }

    /**
     * @brief Gets called when the internal service is created.
     *
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onBLEServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onBLEServicesDiscovered(gatt,status);
        // A failed discovery leaves earlier characteristic fields and the counter as they were.
        // Resetting the counter first means a repeated discovery must find all four key
        // characteristics again before CONNECTED_NO_BLE is reported.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            /* Discover the characteristics */
            mKeyCharacteristicCount = 0;
            processDiscoveredServices(gatt);
        }
    }

    @Override
    public void onBLECharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onBLECharacteristicRead(gatt, characteristic, status);
        // Unlocks before parsing so the worker waiting in ReadRequestHandlerThread is released
        // even when the read failed. Parsing then happens on this callback thread while the worker
        // starts its next task.
        mReadLock.unlockThread();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "Successful read");
            processCharacteristicUpdate(characteristic);
        }
        else{
            Log.d(TAG,"Failed characteristic read, status: "+status+ ", characteristic: "+characteristic);
        }
    }

    @Override
    public void onBLECharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onBLECharacteristicChanged(gatt, characteristic);
        // Notifications from the ACK, event and service characteristics arrive here and share the
        // parser used for read results. A record is therefore handled the same way whether it was
        // read or notified.
        processCharacteristicUpdate(characteristic);
    }

    @Override
    public void onBLEDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onBLEDescriptorWrite(gatt, descriptor, status);
        // Releases the worker whatever the status; a failed descriptor write is not reported
        // anywhere beyond the base class call.
        mDescriptorWriteLock.unlockThread();
    }

    @Override
    public void onBLECharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onBLECharacteristicWrite(gatt, characteristic, status);
        // Same release-first order as the read callback: the write task on the worker unblocks
        // whatever the status, and the outcome is only logged. The reply to the command still
        // depends on the later ACK notification.
        mWriteLock.unlockThread();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "Successful write");
        }
        else{
            Log.d(TAG,"Failed characteristic write, status: "+status+ ", characteristic: "+characteristic);
        }
    }

    /**
     * Walks every characteristic of every service and matches each by UUID string. The four key
     * characteristics are kept in fields and counted toward the connected report. The ACK, event
     * and service characteristics also get notifications, which queues one descriptor write per
     * characteristic on the worker. The standard device information UUIDs are only logged here.
     */
    private void processDiscoveredServices(BluetoothGatt gatt) {

        List<BluetoothGattService> gattServices = gatt.getServices();
        if (gattServices != null) {
            /* Save our gatt information since it will be used later */
            tc200Gatt = gatt;

            for (BluetoothGattService gattService : gattServices) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                int charaProp;

                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                    String uuid = gattCharacteristic.getUuid().toString();
                    charaProp = gattCharacteristic.getProperties();
                    // UUID.toString yields lower-case hex, so these lower-case labels match
                    // however the device formats its UUIDs.
                    switch (uuid) {
                        case "8332d1a0-7f04-11e4-aad6-0002a5d5c51b":
                            Log.d(TAG,"Found TC200 Service Characteristic");
                            /* Register for notification, characteristic changed will be invoked via callback */
                            if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                Log.d(TAG,"Setting up TC200 service notification");
                                // setupNotification returns at once; the descriptor write runs
                                // later on the worker, behind any task already queued.
                                setupNotification(gattCharacteristic);
                            }
                            break;

                        case "4ed124e0-9803-11e3-b14c-0002a5d5c51b":
                            Log.d(TAG,"Found TC200 Data Record Characteristic");
                            // The data record gets no notification here; its contents are fetched
                            // by an explicit read after each ACK.
                            dataRecordCharacteristic = gattCharacteristic;
                            checkForClientConnectNotification();

                            break;

                        case "1717b3c0-9803-11e3-90e1-0002a5d5c51b":
                            Log.d(TAG,"Found TC200 Command Record Characteristic");

                            // Commands are written to this characteristic; no notification is set
                            // up for it.
                            commandRecordCharacteristic = gattCharacteristic;
                            checkForClientConnectNotification();
                            break;

                        case "35ddd0a0-9803-11e3-9a8b-0002a5d5c51b":
                            Log.d(TAG,"Found TC200 ACK Record Characteristic");
                            ackRecordCharacteristic = gattCharacteristic;
                            if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                Log.d(TAG,"Setting up ACK record notification");
                                // The ACK notification is what triggers the data record read in
                                // processCharacteristicUpdate. Without it, a request's reply is
                                // never fetched.
                                setupNotification(gattCharacteristic);
                            }
                            checkForClientConnectNotification();
                            break;

                        case "5c7d82a0-9803-11e3-8a6c-0002a5d5c51b":
                            Log.d(TAG,"Found TC200 Event Record Characteristic");
                            // Event notifications carry console state changes, parsed in
                            // processCharacteristicUpdate separately from command replies.
                            eventRecordCharacteristic = gattCharacteristic;
                            if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                Log.d(TAG,"Setting up event record notification");
                                setupNotification(gattCharacteristic);
                            }
                            checkForClientConnectNotification();
                            break;

                        // Standard Bluetooth characteristics are only logged here. Their values
                        // are stored on mBLEDevice when a read or notification for them reaches
                        // processCharacteristicUpdate.
                        case "00002a00-0000-1000-8000-00805f9b34fb":
                            Log.d(TAG,"Found TC200 Device Name Characteristic");
                            break;

                        case "00002a24-0000-1000-8000-00805f9b34fb":
                            Log.d(TAG,"Found TC200 Model Num Characteristic");
                            break;

                        case "00002a26-0000-1000-8000-00805f9b34fb":
                            Log.d(TAG,"Found TC200 FW Rev Characteristic");
                            break;

                        case "00002a27-0000-1000-8000-00805f9b34fb":
                            Log.d(TAG,"Found TC200 HW Rev Characteristic");
                            break;

                        case "00002a29-0000-1000-8000-00805f9b34fb":
                            Log.d(TAG,"Found TC200 MFG Name Characteristic");
                            break;

                        default:
                            // We don't care about these characteristics
                            break;
                    }
                }
            }
        }
    }

    /**
     * Copies stringLen bytes starting at currentOffset using absolute gets, so the buffer position
     * is unchanged and the caller must advance its own offset. Bytes are decoded with the platform
     * default charset. A negative length throws NegativeArraySizeException, and a range past the
     * buffer throws IndexOutOfBoundsException; both are caught where the parsers are called.
     */
    private String extractString(ByteBuffer recordData, int currentOffset, int stringLen) {
        String extractedString;
        int i;
        byte[] tmpStr = new byte[stringLen];

        for (i = 0; i < stringLen; i++) {
            tmpStr[i] = recordData.get(currentOffset++);
        }
        extractedString = new String(tmpStr);
        return(extractedString);
    }

    /**
     * Reads two bytes little-endian, low byte first, and masks the result to 0..65535. For
     * example, bytes 0x34, 0x12 give 0x1234 = 4660, and 0xFF, 0xFF give 65535. The high byte is
     * sign-extended before the shift, and the final mask removes those bits. Uses absolute gets,
     * so the caller advances its offset by 2.
     */
    private int getShortVal(ByteBuffer theRecord, int currentIndex) {
        long workByte1, workByte2;

        workByte1 = theRecord.get(currentIndex++) & 0xFF;
        workByte2 = theRecord.get(currentIndex++);
        long shortVal = workByte1 | ( workByte2 << 8);
        shortVal = shortVal & 0xFFFF;
        return (int) shortVal;
    }

    private int getIntVal(int[] theRecord, int currentIndex) {
        long workByte1, workByte2, workByte3;
        long intVal;

        workByte1 = theRecord[currentIndex+3];
        workByte2 = theRecord[currentIndex+2];
        workByte3 = theRecord[currentIndex+1];
        intVal = ( workByte3 << 8) | (workByte2 << 16) | (workByte1 << 24);
        return (int) intVal;
    }

    /**
     * Parses a product data reply, starting at offset 5, as one-byte tags, each followed by a
     * value whose size depends on the tag. Tags 11 and 12 take two bytes, 13 and 14 take a length
     * byte plus that many characters, and 20 takes four bytes. Fields the record omits keep 0 or
     * "Unknown", and the result goes to the client as a SparseArray.
     */
    private void processProductData(ByteBuffer recordData) {
        int consumerVar = 0;
        int productVar = 0;
        String mfgName = new String("Unknown");
        String modelName = new String("Unknown");
        String fwVersion = new String("Unknown");

        // The loop limit is the record's first byte read as a signed byte. A value above 127 reads
        // as negative, so no tag is parsed and every field keeps its default.
        int lenOfRecordData = recordData.get(0);
        int currentOffset = 5;
        int stringLen;

        while (currentOffset < lenOfRecordData) {
            // Each pass consumes the tag byte; the case then consumes its value and moves
            // currentOffset past it.
            byte currentDataType = recordData.get(currentOffset++);
            switch (currentDataType) {
                case 11:
                    Log.d(TAG,"Got product consumer varient");
                    consumerVar = getShortVal(recordData, currentOffset);
                    currentOffset += 2;
                    break;
                case 12:
                    Log.d(TAG, "Got product HW Varient varient");
                    productVar = getShortVal(recordData, currentOffset);
                    currentOffset += 2;
                    break;
                case 13:
                    Log.d(TAG,"Got product MFG Name varient");
                    stringLen = recordData.get(currentOffset++);
                    mfgName = extractString(recordData, currentOffset, stringLen);
                    currentOffset += stringLen;
                    break;
                case 14:
                    Log.d(TAG,"Got product Model Name varient");
                    stringLen = recordData.get(currentOffset++);
                    modelName = extractString(recordData, currentOffset, stringLen);
                    currentOffset += stringLen;
                    break;
                case 20:
                    Log.d(TAG,"Got product FW Version varient");
                    // Bytes are used out of order: byte +1 is printed as a character, then +0, +3
                    // and +2 as two-digit numbers. For example, bytes 2, 0x56, 7, 1 give
                    // "V02.01.07".
                    fwVersion = String.format("%c%02d.%02d.%02d", recordData.get(currentOffset + 1), recordData.get(currentOffset),
                              recordData.get(currentOffset+3), recordData.get(currentOffset+2));
                    currentOffset += 4;
                    break;
                // An unknown tag advances past only its own tag byte, so any value bytes it
                // carries are then read as tags.
                default:
                    Log.d(TAG,"Unhandled type in process product data");
                    break;
            }
        }

        /* OK, send the client what the data record said */
        SparseArray productInfo = new SparseArray(5);
        // Keys 200 to 204 are appended in ascending order, which SparseArray.append handles as a
        // plain append. Boxed integers and strings share this untyped array, so the receiver must
        // know each key's type.
        productInfo.append(200, consumerVar);
        productInfo.append(201, productVar);
        productInfo.append(202, mfgName);
        productInfo.append(203, modelName);
        productInfo.append(204, fwVersion);
        if (clientDelegate != null) {
            clientDelegate.tc200ProductData(productInfo);
        }
    }

    /**
     * Uses the same tag walk as processProductData, but only tags 36 and 37 are known, each with a
     * one-byte value read as signed, so 0x80 and above give negative counts. An unknown tag skips
     * only its tag byte.
     */
    private void processSystemData(ByteBuffer recordData) {
        int maxUsers = 0;
        int numPrograms = 0;

        int lenOfRecordData = recordData.get(0);
        int currentOffset = 5;

        while (currentOffset < lenOfRecordData) {
            byte currentDataType = recordData.get(currentOffset++);
            switch (currentDataType) {
                case 36:
                    Log.d(TAG,"Got max users");
                    maxUsers = recordData.get(currentOffset++);
                    break;

                case 37:
                    Log.d(TAG,"Got number of programs");
                    numPrograms = recordData.get(currentOffset++);
                    break;
                default:
                    Log.d(TAG,"Unhandled type in process system data");
                    break;
            }
        }

        /* OK, send the client what the data record said */
        if (clientDelegate != null) {
            // Called even when neither tag was present, in which case both values are zero.
            clientDelegate.tc200SystemData(maxUsers,numPrograms);
        }
    }

    /**
     * Tag walk for a user data reply: tags 40, 42, 43 and 44 carry one byte, and 41 and 45 carry
     * two bytes read little-endian. Any field the record omits is reported as zero.
     */
    private void processUserData(ByteBuffer recordData) {
        int userUnits = 0;
        int userWeight = 0;
        int userWorkouts = 0;
        int userIndex = 0;
        int userAge = 0;
        int userGender = 0;

        // The byte order only affects the getShort reads below. The buffer is a fresh copy for
        // each update, so this change does not carry over to another record.
        recordData.order(ByteOrder.LITTLE_ENDIAN);
        int lenOfRecordData = recordData.get(0);
        int currentOffset = 5;

        while (currentOffset < lenOfRecordData) {
            int currentDataType = recordData.get(currentOffset++);
            switch (currentDataType) {
                case 40:
                    userIndex = recordData.get(currentOffset++);
                    break;
                case 41:
                    // getShort returns a signed value and is not masked here, so a stored 0x8000
                    // or more comes back negative; the same holds for weight.
                    userWorkouts = recordData.getShort(currentOffset);
                    currentOffset += 2;
                    break;
                case 42:
                    userAge = recordData.get(currentOffset++);
                    break;
                case 43:
                    userGender = recordData.get(currentOffset++);
                    break;
                case 44:
                    userUnits = recordData.get(currentOffset++);
                    break;
                case 45:
                    // weight is 2 bytes //
                    userWeight = recordData.getShort(currentOffset);
                    currentOffset += 2;
                    break;
                default:
                    Log.d(TAG,"Unhandled type in process user data");
                    // Unlike the product and system parsers, an unknown tag here skips its tag
                    // byte and one more. The walk stays aligned only when the unknown field's
                    // value is a single byte.
                    currentOffset++;
                    break;
            }
        }

        /* Prepare the structure to send it to the client */
        SparseArray userInfo = new SparseArray(6);
        // Keys run 205 to 210 in ascending order; the workout parser reuses 205 for its user
        // index.
        userInfo.append(205, userIndex);
        userInfo.append(206, userAge);
        userInfo.append(207, userGender);
        userInfo.append(208, userUnits);
        userInfo.append(209, userWeight);
        userInfo.append(210, userWorkouts);

        if (clientDelegate != null) {
            clientDelegate.tc200UserData(userInfo);
        }
    }

    /**
     * Tag walk for a workout data reply, little-endian, starting at offset 5. Most one-byte and
     * two-byte fields are masked to unsigned ranges; the user index, date and time bytes, and year
     * are not masked. Fields the record omits stay zero, and all values, including the six
     * personal-record bits split out of tag 67, go to the client in one SparseArray.
     */
    private void processWorkoutData(ByteBuffer recordData) {
        int userIndex = 0;
        int recordID = 0;
        int programID = 0;
        int dateDay = 0 ;
        int dateMonth = 0;
        int dateYear = 0;
        int dateHour = 0;
        int dateMin = 0;
        int dateSec = 0;
        int elapsedTime = 0;
        int calories = 0;
        int maxHR = 0;
        int distance = 0;
        int avgHR = 0;
        int avgHRTime = 0;
        int avgHRZone = 0;
        int avgBurnRate = 0;
        int avgSpeed = 0;
        int fitnessScore = 0;
        int fitnessScoreQual = 0;
        int goalsAchieved = 0;
        int prFastest1Mile = 0;
        int prFastest3Mile = 0;
        int prFastest1KM = 0;
        int prFastest3KM = 0;
        int prLongestWorkout = 0;
        int prHighestBurnRate = 0;

        /* Format the workout data */
        recordData.order(ByteOrder.LITTLE_ENDIAN);
        int lenOfRecordData = recordData.get(0);
        int currentOffset = 5;

        while (currentOffset < lenOfRecordData) {
            int currentDataType = recordData.get(currentOffset++);
            switch (currentDataType) {
                case 81:
                    // Max HR is 1 byte //
                    maxHR = recordData.get(currentOffset++);
                    // The mask turns the signed byte into 0..255, so a stored 0xB4 becomes 180
                    // rather than -76.
                    maxHR &= 0xff;
                    break;
                case 70:
                    // Avg HR is 1 byte //
                    avgHR = recordData.get(currentOffset++) & 0xff;
                    break;
                case 71:
                    // Avg HR time is 2 bytes //
                    avgHRTime = recordData.getShort(currentOffset) & 0xffff;
                    currentOffset += 2;
                    break;
                case 73:
                    // Avg HR zone is 1 byte //
                    avgHRZone = recordData.get(currentOffset++) & 0xff;
                    break;
                case 74:
                    // Avg burn rate is 2 bytes //
                    avgBurnRate = recordData.getShort(currentOffset) & 0xffff;
                    currentOffset += 2;
                    break;
                case 77:
                    // Avg speed is 2 bytes //
                    avgSpeed = recordData.getShort(currentOffset) & 0xffff;
                    currentOffset += 2;
                    break;
                case 63:
                    // One byte program score //
                    fitnessScore =  recordData.get(currentOffset++);
                    fitnessScore &= 0xff;
                    break;
                case 64:
                    // One byte qual score //
                    fitnessScoreQual =  recordData.get(currentOffset++);
                    fitnessScoreQual &= 0xff;
                    break;
                case 66:
                    // One byte goals achieved //
                    goalsAchieved =  recordData.get(currentOffset++);
                    goalsAchieved &= 0xff;
                    break;
                case 67:
                    // 2 byte Personal records // (bitmapped)
                    int personalRecords =  recordData.getShort(currentOffset) & 0xffff;
                    currentOffset += 2;
                    prFastest1Mile = personalRecords & 0x01;
                    prFastest3Mile = personalRecords & 0x02;
                    prFastest1KM = personalRecords & 0x04;
                    prFastest3KM = personalRecords & 0x08;
                    prLongestWorkout = personalRecords & 0x10;
                    prHighestBurnRate = personalRecords & 0x20;
                    break;
                case 61:
                    // 2 byte calories //
                    calories =  recordData.getShort(currentOffset) & 0xffff;
                    currentOffset += 2;
                    break;
                case 62:
                    // 2 byte distance //
                    distance =  recordData.getShort(currentOffset) & 0xffff;
                    currentOffset += 2;
                    break;
                case 51:
                    // 2 byte record ID //
                    recordID = recordData.getShort(currentOffset) & 0xffff;
                    currentOffset += 2;
                    break;
                case 60:
                    // 2 byte elapsed time //
                    elapsedTime =  recordData.getShort(currentOffset) & 0xffff;
                    currentOffset += 2;
                    break;

                case 53:
                    // 1 Byte User index //
                    userIndex = recordData.get(currentOffset++);
                    break;

                case 52:
                    // 4 bytes, day, month, year(2) //
                    dateDay = recordData.get(currentOffset++);
                    dateMonth = recordData.get(currentOffset++);
                    // Year is read as a signed little-endian short without masking.
                    dateYear =  recordData.getShort(currentOffset);
                    programID &= 0xff;
                    currentOffset += 2;
                    break;

                case 54:
                    // one skipped byte, then sec, min, hour //
                    currentOffset++;
                    // Seconds, minutes and hour are single signed bytes taken in that order after
                    // the skipped byte.
                    dateSec = recordData.get(currentOffset++);
                    dateMin = recordData.get(currentOffset++);
                    dateHour = recordData.get(currentOffset++);
                    break;

                case 25:
                    programID = recordData.get(currentOffset++);
                    programID &= 0xff;
                    break;

                default:
                    Log.d(TAG,"Unhandled type in process system data");
                    // As in processUserData, an unknown tag skips its tag byte plus one value
                    // byte.
                    currentOffset++;
                    break;
            }
        }

        /* Prepare the structure to send it to the client */
        SparseArray userInfo = new SparseArray(22);
        // Key 230 is appended after larger keys; SparseArray.append then falls back to an ordered
        // insert, so lookups by key still work.
        userInfo.append(205, userIndex);
        userInfo.append(211, recordID);
        userInfo.append(230, programID);
        userInfo.append(212, dateDay);
        userInfo.append(213, dateMonth);
        userInfo.append(214, dateYear);
        userInfo.append(215, dateHour);
        userInfo.append(216, dateMin);
        userInfo.append(217, dateSec);
        userInfo.append(218, elapsedTime);
        userInfo.append(219, calories);
        userInfo.append(220, distance);
        userInfo.append(221, avgHR);
        userInfo.append(222, avgHRTime);
        userInfo.append(223, maxHR);
        userInfo.append(224, avgHRZone);
        userInfo.append(225, avgBurnRate);
        userInfo.append(226, avgSpeed);
        userInfo.append(227, fitnessScore);
        userInfo.append(228, fitnessScoreQual);
        userInfo.append(229, goalsAchieved);
        userInfo.append(231, prFastest1Mile);
        userInfo.append(232, prFastest3Mile);
        userInfo.append(233, prFastest1KM);
        userInfo.append(234, prFastest3KM);
        userInfo.append(235, prLongestWorkout);
        userInfo.append(236, prHighestBurnRate);

        if (clientDelegate != null) {
            clientDelegate.tc200UserWorkoutData(userInfo);
        }
    }

    /**
     * Dispatches on the characteristic's UUID. An ACK may trigger a data record read. A data
     * record is checked for a status error, then parsed by its command byte. An event record
     * reports console state, and standard device information strings are stored on mBLEDevice. Any
     * other UUID is ignored.
     */
    private void processCharacteristicUpdate(BluetoothGattCharacteristic characteristic) {
        if (UUID.fromString("35ddd0a0-9803-11e3-9a8b-0002a5d5c51b").equals(characteristic.getUuid())) {
            Log.d(TAG,"TC200 ACK "+characteristic.getValue());
            // Each request sets the flag before queuing its write, so one ACK triggers one read
            // and clears it; ACKs arriving with the flag clear are only logged. Two requests sent
            // before the first ACK leave a single flag, so only the first ACK causes a read.
            if (recordReadRequired) {
                if (dataRecordCharacteristic != null) {
                    readCharacteristic(tc200Gatt,dataRecordCharacteristic);
                }
                else {
                    Log.d(TAG,"Data characteristic is null on ACK");
                }
                recordReadRequired = false;
            }
        }
        else if (UUID.fromString("4ed124e0-9803-11e3-b14c-0002a5d5c51b").equals(characteristic.getUuid())) {
            Log.d(TAG,"Data record updated: "+characteristic);
            // The value is copied into a zero-filled 120-byte buffer and cut off at 120 bytes.
            // Reads past a short value return 0 instead of throwing, while reads past 120 throw
            // and are caught around each parser below.
            ByteBuffer recordData = ByteBuffer.allocate(120);
            byte[] recordValue = characteristic.getValue();
            recordData.put(recordValue, 0, Math.min(recordValue.length, recordData.capacity()));

            // Byte 4 holds the command the reply answers and byte 3 its status. A value shorter
            // than five bytes leaves both at zero, which is not an error and matches only a
            // command whose value is zero.
            byte cmdCode = recordData.get(4);
            byte statusCode = recordData.get(3);

            // Check for errors first //
            if (statusCode > 0) {
                switch (statusCode) {
                    // A busy status maps to a different client error depending on which command
                    // failed: requesting access, giving it up, or anything else.
                    case 1:
                        Log.d(TAG,"ERROR:  Console is busy");
                        if (cmdCode == TC200Commands.REQUEST_BLE_ACCESS.getCmdVal()) {
                            clientDelegate.tc200Error(TC200Errors.UNABLE_TO_GET_BLE);
                        }
                        else if (cmdCode == TC200Commands.GIVEUP_BLE_ACCESS.getCmdVal()) {
                            clientDelegate.tc200Error(TC200Errors.UNABLE_TO_RELEASE_BLE);
                        }
                        else{
                            clientDelegate.tc200Error(TC200Errors.CONSOLE_BUSY);
                        }
                        break;

                    case 4:
                        Log.d(TAG,"ERROR:  User index is not valid");
                        clientDelegate.tc200Error(TC200Errors.USER_INDEX_INVALID);
                        break;

                    case 9:
                        Log.d(TAG,"ERROR:  Parameter was invalid");
                        clientDelegate.tc200Error(TC200Errors.PARAMETER_INVALID);
                        break;

                    // Unknown-command, checksum and unlisted statuses are only logged; the client
                    // hears nothing and no state changes.
                    case 10:
                        Log.d(TAG,"ERROR:  Command unknown");
                        break;

                    case 8:
                        Log.d(TAG,"ERROR:  Checksum was not correct");
                        // Do not send these to the app. //
                        break;

                    case 2:
                        Log.d(TAG,"ERROR:  No workout record");
                        clientDelegate.tc200Error(TC200Errors.NO_WORKOUT_RECORD);
                        break;

                    default:
                        Log.d(TAG,"ERROR: Unhandled error code");
                        break;
                }
            }
            else{
                // No errors occurred if this point is reached. //

                // BLE access //
                if (cmdCode == TC200Commands.REQUEST_BLE_ACCESS.getCmdVal()) {
                    // Reports CONNECTED_WITH_BLE and sets haveBLE on mBLEDevice. Until then,
                    // getStatus, getProductData, getSystemData, getUserData, getWorkoutData and
                    // startPairingProcess all return false without sending.
                    if (clientDelegate != null) {
                        clientDelegate.tc200ConnectionStateChange(TC200ConnectionState.CONNECTED_WITH_BLE);
                    }
                    mBLEDevice.setHaveBLE(true);
                }

                // Status query //
                if (cmdCode == TC200Commands.GET_STATUS.getCmdVal()) {
                    Log.d(TAG,"Get status returned a value");
                    // Parse the struture //
                    byte userIndex = recordData.get(6);
                    byte programID = recordData.get(8);

                    if (clientDelegate != null) {
                        clientDelegate.tc200Status(userIndex,programID);
                    }
                }

                // System data //
                if (cmdCode == TC200Commands.GET_SYSTEM_DATA.getCmdVal()) {
                    Log.d(TAG,"Get system data returned a value");
                    // Parse the struture //
                    try {
                        processSystemData(recordData);
                    }
                    catch (IndexOutOfBoundsException | NegativeArraySizeException e) {
                        Log.d(TAG,"Malformed system data record");
                    }
                }

                // Product configuration data //
                if (cmdCode == TC200Commands.GET_PRODUCT_DATA.getCmdVal()) {
                    Log.d(TAG,"Get product data returned a value");
                    try {
                        processProductData(recordData);
                    }
                    catch (IndexOutOfBoundsException | NegativeArraySizeException e) {
                        Log.d(TAG,"Malformed product data record");
                    }
                }
                if (cmdCode == TC200Commands.GET_USER_DATA.getCmdVal()) {
                    Log.d(TAG,"Get user data returned a value");
                    // Parse the struture //
                    try {
                        processUserData(recordData);
                    }
                    catch (IndexOutOfBoundsException | NegativeArraySizeException e) {
                        Log.d(TAG,"Malformed user data record");
                    }
                }
                if (cmdCode == TC200Commands.GET_WORKOUT_DATA.getCmdVal()) {
                    Log.d(TAG,"Get workout data returned a value");
                    // Parse the struture //
                    try {
                        processWorkoutData(recordData);
                    }
                    catch (IndexOutOfBoundsException | NegativeArraySizeException e) {
                        Log.d(TAG,"Malformed workout data record");
                    }
                }

                // Give up our BLE //

                if (cmdCode == TC200Commands.GIVEUP_BLE_ACCESS.getCmdVal()) {
                    // Clears haveBLE before notifying the client, so data requests made from the
                    // callback already return false.
                    mBLEDevice.setHaveBLE(false);
                    Log.d(TAG,"BLE Successfully given up");
                    if (clientDelegate != null) {
                        clientDelegate.tc200ConnectionStateChange(TC200ConnectionState.CONNECTED_NO_BLE);
                    }
                }

                // User has selected a user number //
                if (cmdCode == TC200Commands.GET_CONSOLE_STATE.getCmdVal()){
                    // The console state reply has the user index at byte 6 and the state at byte
                    // 8, the same positions as the status reply.
                    byte userIndex = recordData.get(6);
                    byte currentState = recordData.get(8);
                    // The user index is forwarded only while pairing is in progress, as set by
                    // startPairingProcess and cleared by endPairingProcess; otherwise it is just
                    // logged.
                    if(mBLEDevice.isParingInProcess()){
                        Log.d(TAG,"Current user number selected: "+userIndex);
                        if (clientDelegate != null) {
                            clientDelegate.tc200UserNumberSelected(userIndex);
                        }
                    }
                    else{
                        Log.d(TAG,"Current user selected is: "+userIndex+" with state: "+currentState);
                    }

                }
            }
        }
        else if (UUID.fromString("5c7d82a0-9803-11e3-8a6c-0002a5d5c51b").equals(characteristic.getUuid())) {
            Log.d(TAG,"Event record updated: "+characteristic);
            // Event records use a 20-byte buffer and their own layout: command at byte 1, user
            // index at 2, state at 3. Pairing is handled as for a console state reply.
            ByteBuffer recordData = ByteBuffer.allocate(20);
            byte[] recordValue = characteristic.getValue();
            recordData.put(recordValue, 0, Math.min(recordValue.length, recordData.capacity()));

            byte eventCmdCode = recordData.get(1);
            if (eventCmdCode == TC200Commands.GET_CONSOLE_STATE.getCmdVal()){
                byte userIndex = recordData.get(2);
                byte currentState = recordData.get(3);
                if(mBLEDevice.isParingInProcess()){
                    Log.d(TAG,"Current user number selected: "+userIndex);
                    if (clientDelegate != null) {
                        clientDelegate.tc200UserNumberSelected(userIndex);
                    }
                }
                else{
                    Log.d(TAG,"Current user selected is: "+userIndex+" with state: "+currentState);
                }
            }
        }
        else if (UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
            // getStringValue(0) decodes the value from offset 0 as a string; it is stored on
            // mBLEDevice and not sent to the client.
            String deviceName = characteristic.getStringValue(0);
            mBLEDevice.setDeviceName(deviceName);
            Log.d(TAG,"TC200_DEVICE_NAME "+deviceName);
        }

        else if (UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
            String modelNumber = characteristic.getStringValue(0);
            mBLEDevice.setModelNumber(modelNumber);
            Log.d(TAG,"TC200_MODEL_NUMBER "+modelNumber);
        }

        else if (UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
            String fwRev = characteristic.getStringValue(0);
            mBLEDevice.setFirmwareRev(fwRev);
            Log.d(TAG,"TC200_FIRMWARE_REV "+fwRev);
        }

        else if (UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
            String hwRev = characteristic.getStringValue(0);
            mBLEDevice.setHardwareRev(hwRev);
            Log.d(TAG,"TC200_HARDWARE_REV "+hwRev);
        }

        else if (UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb").equals(characteristic.getUuid())) {
           String manufacturerName = characteristic.getStringValue(0);
           mBLEDevice.setManufacturerName(manufacturerName);
            Log.d(TAG,"TC200_MANUFACTURER_NAME "+manufacturerName);
        }
    }

    /**
     * Guards on mBluetoothAdapter, set by TC200InitBLEService. setCharacteristicNotification only
     * enables local delivery; the device also needs its configuration descriptor written, which is
     * queued on the worker.
     */
    private void setupNotification(BluetoothGattCharacteristic characteristic) {
        boolean success;

        if (mBluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
        }
        else{
            success= mBluetoothGatt.setCharacteristicNotification(characteristic, true);
            if (success) {
                WORKER.submit(new WriteDescriptorHandlerThread(characteristic));
            }
            else{
                Log.d(TAG,"Failed to set notification");
            }
        }
    }

    /***
     * Public level interface to start a BLE scan specifically for the TC200
     * @return boolean as to whether this was successful
     */
    public boolean startTC200Scan(){
        // Returns true as soon as startScan is called on the scan manager; scan results go to the
        // callback object given to TC200InitBLEService.
        boolean retVal = false;
        Log.d(TAG,"START SCAN CALLED");
        if (mBLEScanManager != null) {
            mBLEScanManager.startScan();
            retVal = true;
        }
        else{
            Log.d(TAG,"Do not have a connection manager to start scan");
        }
        return (retVal);
    }

    /***
     * Public level interface to stop a BLE scan specifically for the TC200
     * @return boolean as to whether this was successful
     */
    public boolean stopTC200Scan(){
        // Returns true once stopScan is called; false only when TC200InitBLEService has not
        // created a scan manager.
        boolean retVal = false;
        Log.d(TAG,"STOP SCAN CALLED");
        if (mBLEScanManager != null) {
            mBLEScanManager.stopScan();
            retVal = true;
        }
        else{
            Log.d(TAG,"Do not have a connection manager to start scan");
        }
        return (retVal);
    }

    /***
     * Public level connect TC200 interface
     * @return boolean as to whether the connection attempt was started
     */
    public boolean connectToTC200(BluetoothDevice tc200Object) {
        // The result is whatever connectToBLEDevice returns; discovery and the connected report
        // follow later through onBLEServicesDiscovered.
        boolean retVal = false;
        Log.d(TAG,"CONNECT CALLED");
        // Assume the client did a scan first and call the superclass to connect //
        if (tc200Object == null) {
            Log.d(TAG,"TC200 OBJECT IS NULL");
        }
        else {
            retVal = connectToBLEDevice(tc200Object);
        }
        return(retVal);
    }

    /**
     * @brief Disconnect from the TC 200 device
     *
     */
    public void disconnectTC200() {
        // Delegates to the base class; the characteristic fields and haveBLE flag are left as they
        // were.
        Log.d(TAG,"DISCONNECT CALLED");
        disconnectFromBLEDevice();
    }

    /*
     * Send a command record to the TC200
     */
    private boolean sendCommandToTC200(byte[] cmdRecord) {
        // true means only that the write was queued, not that the device accepted it. The outcome
        // shows in onBLECharacteristicWrite and in the later reply or error.
        boolean result = false;

        // Check to see if BluetoothAdapter is not initialized
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
        }
        else{
            WORKER.submit(new WriteRequestHandlerThread(cmdRecord));
            result = true;
        }
        return(result);
    }

    /*
     * interface to ask TC200 for BLE Access
     */
    public boolean getBLE() {
        boolean success;

        // Set before the write is queued, so the flag is already true when the ACK arrives on the
        // callback thread.
        recordReadRequired = true;
        success = sendCommandToTC200(requestBLEAccessCmd);
        return (success);
    }

    /*
     * interface to release our BLE access to the TC200
     */
    public boolean releaseBLE() {
        boolean success;

        // Unlike the data requests, this does not check haveBLE first, so it can be sent at any
        // time after init.
        recordReadRequired = true;
        success = sendCommandToTC200(giveupBLEAccessCmd);
        return (success);
    }

    /*
     * Interface to get status from the TC200
     */
    public boolean getStatus() {
        boolean success;

        // Without BLE access the request is refused locally and recordReadRequired is left as it
        // was.
        if (mBLEDevice.isHaveBLE() == false) {
            success = false;
        }
        else{
            recordReadRequired = true;
            success = sendCommandToTC200(getStatusCmd);
        }
        return (success);
    }

    /*
     * get the product specific data from the device
     */
    public boolean getProductData() {
        boolean success;

        if (mBLEDevice.isHaveBLE() == false) {
            success = false;
        }
        else{
            recordReadRequired = true;
            success = sendCommandToTC200(getProductDataCmd);
        }
        return(success);
    }

    /*
     * get the systme specific data from the device
     */
    public boolean getSystemData() {
        boolean success;

        if (mBLEDevice.isHaveBLE() == false) {
            success = false;
        }
        else{
            recordReadRequired = true;
            success = sendCommandToTC200(getSystemDataCmd);
        }
        return(success);
    }

    /*
     * get the user data for the passed in user index
     */
    public boolean getUserData(int userIndex) {
        boolean success;

        if (mBLEDevice.isHaveBLE() == false) {
            success = false;
        }
        else{
            // have to update the checksum since the user index is now set. //
            int chkSum = 0;
            // For user index 0 this gives -77, which as a byte is 0xB3, the initial value at index
            // 2; user index 2 gives -79, or 0xB1.
            chkSum = -77 - userIndex;
            getUserDataCmd[2] = (byte) chkSum;
            // The queued task keeps its own copy of these bytes, so a later request cannot change them.
            getUserDataCmd[6] = (byte) userIndex;
            recordReadRequired = true;
            success = sendCommandToTC200(getUserDataCmd);
        }
        return(success);
    }

    /*
     * get the user workout data for the passed in user index
     */
    public boolean getWorkoutData(int userIndex, int recordIndex) {
        boolean success;

        if (mBLEDevice.isHaveBLE() == false) {
            success = false;
        }
        else{
            // have to update the size and checksum since the user index is now set. //
            byte chkSum;
            // Example: userIndex 1 and recordIndex 0 give 146; as a byte that is -110, and ~ then
            // ++ negate it to 110 (0x6E), the same as 256 - 146.
            chkSum = (byte)((userIndex + 125 + recordIndex + 20) % 256);
            chkSum = ( byte) ~chkSum;
            chkSum++;
            getUserWorkoutDataCmd[2] = (byte)chkSum;
            // Index 1 is set to 0x14 (20) on every call, the same 20 added into the sum above; the
            // initial array has zero there.
            getUserWorkoutDataCmd[1] = 0x14;
            getUserWorkoutDataCmd[6] = (byte)userIndex;
            getUserWorkoutDataCmd[8] = (byte)recordIndex;

            recordReadRequired = true;
            success = sendCommandToTC200(getUserWorkoutDataCmd);
        }
        return(success);
    }

    /*
     * start pairing by requesting the console state
     */
    public boolean startPairingProcess() {
        boolean success;

        if (mBLEDevice.isHaveBLE() == false) {
            success = false;
        }
        else{
            recordReadRequired = true;
            success = sendCommandToTC200(getConsoleState);
            // The pairing flag is set only when the command was queued, so a refused request
            // leaves pairing off.
            if (success) {
                mBLEDevice.setParingInProcess(true);
            }
        }
        return(success);
    }

    /*
     * end the pairing process
     */
    public boolean endPairingProcess() {
        boolean success = true;
        // Sends nothing to the device; it only stops console state replies and events from being
        // forwarded as user selections.
        mBLEDevice.setParingInProcess(false);
        return(success);
    }


    /* Tell the device to read the characteristic */
    private void readCharacteristic(BluetoothGatt bluetoothGatt,
                                    BluetoothGattCharacteristic characteristic){

        // Runs on the same single-thread WORKER as writes, so this read starts only after earlier
        // queued tasks finish or time out.
        WORKER.execute(new ReadRequestHandlerThread(bluetoothGatt, characteristic));
    }

    /**
     * Extends Thread but is handed to WORKER as a task, so run executes on the pool's single
     * thread.
     */
    class WriteRequestHandlerThread extends Thread {

        private byte[] mCmdRecord;

        public WriteRequestHandlerThread(byte[] cmdRecord){
            mCmdRecord = cmdRecord.clone();
        }

        @Override
        public void run(){
            try {
                boolean success;

                if (commandRecordCharacteristic != null) {
                    // Prepare the data to be written to the TC200
                    success = commandRecordCharacteristic.setValue(mCmdRecord);
                    if (success) {
                        boolean writeCheck = mBluetoothGatt.writeCharacteristic(commandRecordCharacteristic);
                        if (writeCheck) {
                            // Blocks the worker until onBLECharacteristicWrite unlocks or 500 ms
                            // pass. When writeCharacteristic returns false the wait is skipped and
                            // the failure is only logged.
                            mWriteLock.lockThread(500L);
                        }
                        else {
                            Log.d(TAG,"Write command characteristic failed");
                        }
                    }
                    else {
                        Log.w(TAG,"Set command value failed");
                    }
                }
                else{
                    Log.w(TAG,"Command Characteristic is null!!!!");
                }
            }
            catch(InterruptedException e){
                Log.e(TAG, "Error processing command characteristic write");
                e.printStackTrace();
                mWriteLock.unlockThread();
            }
        }
    }

    /**
     * Read task for the data record, queued by readCharacteristic after an ACK; it waits on
     * mReadLock until onBLECharacteristicRead releases it.
     */
    class ReadRequestHandlerThread extends Thread {

        private BluetoothGatt mGatt;
        private BluetoothGattCharacteristic mCharacteristic;

        public ReadRequestHandlerThread(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic){
            mGatt = gatt;
            mCharacteristic = characteristic;
        }

        @Override
        public void run(){

            // A null gatt, as when discovery never saved tc200Gatt, makes the task do nothing.
            if (mGatt != null) {
                // The return of readCharacteristic is not checked, so the worker waits up to the
                // full 500 ms even if the read was not started.
                try {
                    // Try reading the characteristic.
                    mGatt.readCharacteristic(mCharacteristic);

                    // wait for update
                    mReadLock.lockThread(500L);
                }
                catch(InterruptedException e) {
                    Log.e(TAG, "Read thread interrupted");
                    e.printStackTrace();
                    mReadLock.unlockThread();
                }
            }
        }
    }

    /**
     * Descriptor task queued by setupNotification. It waits on mDescriptorWriteLock, so each
     * characteristic's notification setup finishes or times out before the next queued task runs.
     */
    class WriteDescriptorHandlerThread extends Thread {

        private BluetoothGattCharacteristic mCharacteristic;

        public WriteDescriptorHandlerThread(BluetoothGattCharacteristic characteristic){
            mCharacteristic = characteristic;
        }

        @Override
        public void run(){
            boolean success = false;
            // 0x2902 is the standard Client Characteristic Configuration descriptor. Writing
            // ENABLE_NOTIFICATION_VALUE to it asks the device to send notifications; a
            // characteristic without it is skipped silently.
            BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

            if (descriptor != null) {
                try {
                    success = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (success) {
                        if (mBluetoothGatt.writeDescriptor(descriptor) == true) {
                            mDescriptorWriteLock.lockThread(500L);
                        }
                        else {
                            Log.d(TAG,"Could not write descriptor for characteristic");
                        }
                    }
                }
                catch (InterruptedException e) {
                    Log.e(TAG, "Write descriptor thread interrupted");
                    e.printStackTrace();
                    mDescriptorWriteLock.unlockThread();
                }
            }
        }
    }
}
