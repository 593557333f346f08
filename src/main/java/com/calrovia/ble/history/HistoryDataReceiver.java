/*
 * Tracks history-data syncing per device MAC for A5 protocol devices and reports START, SYNCING
 * and END through ReceiveDataCallback. A PedometerInfo packet announces how many records follow.
 * handleHistoryData then adds each later packet's record count and turns the running total into a
 * percentage. A 2-second timer posted on the supplied Handler reports END if packets stop
 * arriving. notifyHistoryState keeps the per-device state so that a change is passed on only when
 * the order START, SYNCING, END allows it, and SyncTimeoutTask reads timeoutTasks directly and
 * calls back into it when it fires.
 */
package com.calrovia.ble.history;

import android.os.Handler;

import com.calrovia.ble.ReceiveDataCallback;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerHeartRateData;
import com.calrovia.ble.bean.PedometerInfo;
import com.calrovia.ble.bean.PedometerRunningCalorieData;
import com.calrovia.ble.bean.PedometerSleepData;
import com.calrovia.ble.bean.PedometerSportsCalorieData;
import com.calrovia.ble.bean.PedometerSportsHeartRateData;
import com.calrovia.ble.bean.PedometerSportsPace;
import com.calrovia.ble.bean.constant.DataSyncingState;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.core.log.LogDispatcher;
import com.calrovia.ble.event.type.LogLevel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HistoryDataReceiver {
    /**
     * Delay before a device with no new packets is reported as END; every accepted packet restarts
     * it.
     */
    private final long timeoutMillis = 2000L;
    /**
     * Last state reported per MAC; a missing entry means no sync has started since the last
     * PedometerInfo.
     */
    private Map stateMap;
    /**
     * Pending SyncTimeoutTask per MAC; package-private because SyncTimeoutTask removes its own
     * entry when it runs.
     */
    Map timeoutTasks;
    /**
     * Record count announced by PedometerInfo per MAC; having an entry here switches
     * handleHistoryData into counting mode.
     */
    private Map totalCountMap;
    private Map receivedCountMap;
    private Handler handler;

    public HistoryDataReceiver(Handler handler) {
        stateMap = new HashMap();
        timeoutTasks = new HashMap();
        totalCountMap = new HashMap();
        receivedCountMap = new HashMap();
        this.handler = handler;
    }

    // number of records a decoded packet counts for towards the announced total
    private int countRecords(Object obj, byte[] rawData) {
        if (obj instanceof PedometerSleepData) {
            return ((PedometerSleepData)obj).getSleeps().size();
        } else if (obj instanceof PedometerHeartRateData) {
            return ((PedometerHeartRateData)obj).getHeartRates().size();
        } else if (obj instanceof PedometerRunningCalorieData) {
            // Each calorie entry counts as two records, so a packet with 5 calories adds 10 to the
            // received count; pace entries below are doubled the same way.
            return ((PedometerRunningCalorieData)obj).getCalories().size() * 2;
        } else if (obj instanceof PedometerSportsCalorieData) {
            return ((PedometerSportsCalorieData)obj).getCalories().size() * 2;
        } else if (obj instanceof PedometerSportsHeartRateData) {
            return ((PedometerSportsHeartRateData)obj).getHeartRates().size();
        } else if (obj instanceof PedometerSportsPace) {
            return ((PedometerSportsPace)obj).getPaces().size() * 2;
        } else {
            // Any other decoded type counts one record per raw byte after the first, e.g. a 9-byte
            // packet adds 8; a null rawData throws here, which handleHistoryData catches and logs.
            return rawData.length - 1;
        }
    }

    /**
     * Passes START only when nothing is recorded for the MAC, and SYNCING or END only after START
     * or SYNCING. So once END is stored, an END from both a timeout and a completed count reaches
     * the callback once, and nothing more is sent until a PedometerInfo clears the state.
     */
    void notifyHistoryState(ReceiveDataCallback callback, String macAddress,
                                   DataSyncingState newState, int progress) {
        DataSyncingState current = (DataSyncingState)stateMap.get(macAddress);
        switch (newState) {
            case START:
                if (current == null) {
                    stateMap.put(macAddress, newState);
                    callback.onHistoryDataNotify(macAddress, newState, progress);
                    logWarning(macAddress, "callback sync history state " + newState);
                }
                break;
            case SYNCING:
                if (current != null && (current == DataSyncingState.START || current ==
                        DataSyncingState.SYNCING)) {
                    stateMap.put(macAddress, newState);
                    callback.onHistoryDataNotify(macAddress, newState, progress);
                }
                break;
            case END:
                if (current != null && (current == DataSyncingState.START || current ==
                        DataSyncingState.SYNCING)) {
                    stateMap.put(macAddress, newState);
                    callback.onHistoryDataNotify(macAddress, newState, progress);
                    logWarning(macAddress, "callback sync history state " + newState);
                }
        }
    }

    /**
     * Callers cancel the previous task first; overwriting the map entry alone would leave the old
     * Runnable posted on the Handler, still able to fire END.
     */
    private void scheduleTimeout(String macAddress, ReceiveDataCallback callback) {
        SyncTimeoutTask task = new SyncTimeoutTask(this, macAddress, callback);
        timeoutTasks.put(macAddress, task);
        handler.postDelayed(task, timeoutMillis);
    }

    private void logWarning(String mac, String msg) {
        logMessage(mac, msg, true);
    }

    private void logMessage(String mac, String msg, boolean isSuccess) {
        LogDispatcher.getInstance().dispatch(mac, LogLevel.Warning_Message, isSuccess, msg , null);
    }

    /**
     * Only sleep and heart-rate packets with five or more entries qualify; any other type, or
     * null, gives false.
     */
    private boolean hasSufficientData(Object obj) {
        boolean hasData = false;
        if (obj == null) {
            return false;
        } else {
            if (obj instanceof PedometerSleepData) {
                hasData = ((PedometerSleepData)obj).getSleeps().size() > 4;
            } else if (obj instanceof PedometerHeartRateData) {
                hasData = ((PedometerHeartRateData)obj).getHeartRates().size() > 4;
            }

            return hasData;
        }
    }

    private boolean isSyncEnded(String mac) {
        DataSyncingState state = (DataSyncingState)stateMap.get(mac);
        if (state != null) {
            return stateMap.get(mac) == DataSyncingState.END;
        } else {
            return false;
        }
    }

    // inserts ':' after every two characters, e.g. "AABBCC" -> "AA:BB:CC"
    private String formatMacAddress(String mac) {
        if (mac != null && !mac.equals("")) {
            StringBuilder sb = new StringBuilder(mac);

            // Each insertion lengthens the string by one, so stepping by 3 lands after the next
            // pair; for "AABBCC" colons go in at 2 and 5 and the loop stops at 8, the new length.
            for(int i = 2; i < sb.length(); i += 3) {
                sb.insert(i, ':');
            }

            return sb.toString();
        } else {
            return null;
        }
    }

    void cancelTimeout(String mac) {
        SyncTimeoutTask task = (SyncTimeoutTask)timeoutTasks.get(mac);
        if (task != null) {
            handler.removeCallbacks(task);
            timeoutTasks.remove(mac);
        }
    }

    /**
     * Unposts every pending task, then empties the map; recorded states and counts are left as
     * they are.
     */
    public void cancelAllTimeouts() {
        Iterator it = timeoutTasks.keySet().iterator();

        while (true) {
            while (it.hasNext()) {
                String key = (String) it.next();
                SyncTimeoutTask task = (SyncTimeoutTask) timeoutTasks.get(key);
                if (task != null) {
                    handler.removeCallbacks(task);
                }
            }

            timeoutTasks.clear();
            return;
        }
    }

    /**
     * Handles only A5 devices with non-null data and callback. A PedometerInfo restarts tracking
     * and later packets count toward its total. Without a total, a large sleep or heart-rate
     * packet starts a sync that can end only by timeout.
     */
    public void handleHistoryData(LsDeviceInfo deviceInfo, Object decodedData, ReceiveDataCallback callback, byte[] rawData) {
        try {
            if (deviceInfo == null || decodedData == null || callback == null || !ProtocolType.A5.toString()
                    .equalsIgnoreCase(deviceInfo.getProtocolType())) {
                return;
            }

            String macAddress = deviceInfo.getMacAddress();
            if (decodedData instanceof PedometerInfo) {
                // Clearing the state lets the START below pass notifyHistoryState even if an
                // earlier sync for this MAC had ended.
                if (stateMap.containsKey(macAddress)) {
                    stateMap.remove(macAddress);
                }
                receivedCountMap.remove(macAddress);
                totalCountMap.remove(macAddress);
                Integer recordCount = ((PedometerInfo)decodedData).getMeasurementDataSize();
                // A null or zero count sends no START and posts no timer, and since the total was
                // removed, later packets take the uncounted path below.
                if (recordCount != null && recordCount != 0) {
                    notifyHistoryState(callback, macAddress, DataSyncingState.START, 0);
                    totalCountMap.put(macAddress, recordCount);
                    cancelTimeout(macAddress);
                    scheduleTimeout(macAddress, callback);
                }
                return;
            }

            // Once the state is END, further packets are ignored until the next PedometerInfo.
            if (totalCountMap.get(macAddress) != null) {
                if (!isSyncEnded(macAddress)) {
                    int receivedCount = receivedCountMap.get(macAddress) == null ? 0 : (Integer)receivedCountMap.get(macAddress);
                    receivedCountMap.put(macAddress, receivedCount += countRecords(decodedData, rawData));
                    // The percentage is capped at 99 so that only END reports 100; e.g. a total of
                    // 40 with 30 received gives 75, and 39 received gives 97.
                    int progress = Math.min(receivedCount * 100 / (Integer) totalCountMap.get(macAddress), 99);
                    // Reaching or passing the total ends the sync at once; otherwise the timer
                    // restarts, so END follows 2 seconds after the last packet.
                    if ((Integer) totalCountMap.get(macAddress) - (Integer) receivedCountMap.get(macAddress) <= 0) {
                        cancelTimeout(macAddress);
                        notifyHistoryState(callback, macAddress, DataSyncingState.END, 100);
                    } else {
                        cancelTimeout(macAddress);
                        scheduleTimeout(macAddress, callback);
                        notifyHistoryState(callback, macAddress, DataSyncingState.SYNCING, progress);
                    }
                }
                return;
            }

            // With no announced total there is nothing to count against. START passes at most once
            // per sync, and each qualifying packet pushes the timeout back.
            if (decodedData instanceof PedometerSleepData || decodedData instanceof PedometerHeartRateData) {
                if (hasSufficientData(decodedData) && !isSyncEnded(macAddress)) {
                    notifyHistoryState(callback, macAddress, DataSyncingState.START, 0);
                    cancelTimeout(macAddress);
                    scheduleTimeout(macAddress, callback);
                }
            }
        } catch(Exception e) {
            String errMsg = "start receive historyData err, " + e.toString();
            logMessage(deviceInfo.getMacAddress(), errMsg, false);
        }
    }

    /**
     * broadcastId is the MAC without separators; only the pending timeout is cancelled, so no END
     * is sent and the state and counts remain.
     */
    public void stopReceiving(String broadcastId) {
        String mac = formatMacAddress(broadcastId);
        try {
            if (mac != null) {
                SyncTimeoutTask timeoutTask = (SyncTimeoutTask) timeoutTasks.get(mac);
                if (timeoutTask != null) {
                    handler.removeCallbacks(timeoutTask);
                    timeoutTasks.remove(mac);
                }
            } else {
                String warnMsg = "stop receive history data err, broadcastID=" + broadcastId;
                logWarning(mac, warnMsg);
            }
            return;
        } catch(Exception e) {
            String errMsg = "stop receive history data err," + e.toString();
            logMessage(mac, errMsg, false);
        }
    }
}
