package com.seltatra.gaia.remote;

parcelable PendingResultData;
