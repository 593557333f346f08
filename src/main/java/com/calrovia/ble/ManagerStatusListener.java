/*
 * Passes status changes from the pairing and upgrade centres on to the LsBleManager given at
 * construction. A pairing-centre change also empties the shared scan results. A null centre or any
 * other centre is ignored.
 */
package com.calrovia.ble;

import com.calrovia.ble.core.DeviceEventListener;
import com.calrovia.ble.core.ManagerCentre;
import com.calrovia.ble.core.upgrade.UpgradeCentre;
import com.calrovia.ble.pairing.PairCentre;
import com.calrovia.ble.scan.ScanResultManager;
import com.calrovia.ble.bean.constant.ManagerStatus;

/**
 * 管理类状态监听回调
 */
class ManagerStatusListener extends DeviceEventListener {


    final LsBleManager lsBleManager;

    ManagerStatusListener(LsBleManager lsBleManager) {
        this.lsBleManager = lsBleManager;
    }

    @Override
    public void onStatusChanged(ManagerCentre managerCentre, ManagerStatus status) {
        if (managerCentre == null) return;
        if (managerCentre instanceof PairCentre) {
            lsBleManager.setManagerStatus(status,"on status change from pair centre");
            // Each pairing status change clears the cached scan results, so later lookups through
            // ScanResultManager start empty.
            ScanResultManager.getInstance().clear();
        } else if (managerCentre instanceof UpgradeCentre) {
            lsBleManager.setManagerStatus(status,"on status change from upgrade centre");
        }
    }

}
