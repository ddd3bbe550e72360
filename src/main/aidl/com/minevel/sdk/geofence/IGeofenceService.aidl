package com.minevel.sdk.geofence;

import com.minevel.common.ICoreSdk;

interface IGeofenceService {
    void setCoreSdk(ICoreSdk sdk);
    boolean isPlayServiceAvailable();
    void loadGeofences();
    void updateGeofences(String geofences);
}
