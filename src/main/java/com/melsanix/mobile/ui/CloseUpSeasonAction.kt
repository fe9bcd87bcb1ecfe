package com.melsanix.mobile.ui
