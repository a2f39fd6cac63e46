package com.seltatra.gaia.remote;

parcelable AppProceedInfo;
