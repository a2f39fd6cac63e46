package com.seltatra.gaia.remote;

parcelable GInstallProgress;
