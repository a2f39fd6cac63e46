package com.seltatra.gaia.client;

import com.seltatra.gaia.remote.BadgerInfo;

/** Told the badge counts of the guest packages. */
interface IBadgerListener {
    void onBadgerChanged(in List<BadgerInfo> infos);
}
