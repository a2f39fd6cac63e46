package com.seltatra.gaia.remote;

parcelable BadgerInfo;
