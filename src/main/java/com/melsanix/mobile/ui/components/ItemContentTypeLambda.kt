package com.melsanix.mobile.ui.components
